package mvx.db.dta;

import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record class of table FPWAUT (MI authorisation: the programs and transactions each user may
 * run). Stands where the class made by the generator (tools.generator.db) goes, with only the
 * members its callers use; setXXXX() gives the field to fill in place.
 */
public class FPWAUT extends GenericMDB {

	public MvxString setUSID() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString setPGNM() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString setTRNM() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getTRNM() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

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
