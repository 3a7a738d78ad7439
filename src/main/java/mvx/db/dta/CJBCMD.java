package mvx.db.dta;

import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record class of table CJBCMD (commands of a CL batch job, keyed by BJNO). Stands where the
 * class made by the generator (tools.generator.db) goes, with only the members its callers use;
 * setXXXX() gives the field to fill in place.
 */
public class CJBCMD extends GenericMDB {

	public MvxString setBJNO() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getQCMD() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString setQCMD() {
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
