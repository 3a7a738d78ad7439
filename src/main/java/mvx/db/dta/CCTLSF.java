package mvx.db.dta;

import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record class of table CCTLSF (stream file control: one record per printer file of a job
 * (BJNO+PRTF), with its status, server and options). Stands where the class made by the generator
 * (tools.generator.db) goes, with only the members its callers use; setXXXX() gives the field to
 * fill in place.
 */
public class CCTLSF extends GenericMDB {

	public MvxString setBJNO() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString setPRTF() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString setSSTA() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString setMSID() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString setMSGD() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getSSTA() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getSVRA() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public int getPORT() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getHOLD() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getSAVE() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getBJNO() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getPRTF() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getMVIF() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getRESP() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getFMTP() {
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
