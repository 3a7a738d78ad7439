package mvx.db.dta;

import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;

/**
 * Record class of table CSYSTP. Stands where the class made by the generator
 * (tools.generator.db) goes, with only the members its callers use.
 */
public class CSYSTP extends GenericMDB {

	public MvxRecord getKeyRec(String lf, int noKeys) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxRecord getKeyRec(int lfn, int noKeys) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void setContents(MvxRecord mr, int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxRecord getContents(int lfn) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public int getRGDT() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public int getRGTM() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
