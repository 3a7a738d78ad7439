package mvx.db.dta;

import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record class of table CSFOUT (output destinations of a printer file (BJNO+PRTF), numbered by
 * SEQN). Stands where the class made by the generator (tools.generator.db) goes, with only the
 * members its callers use; setXXXX() gives the field to fill in place.
 */
public class CSFOUT extends GenericMDB {

	public MvxString setBJNO() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString setPRTF() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public int getSEQN() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public int getFAXT() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public int getCOPY() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public int getARCH() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getMEDC() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getTFNO() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getOUTP() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getUDTA() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getTFT1() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getFDES() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getFSUX() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getDEV() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getFOVR() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getTRAY() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getFMTP() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getBINX() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getTOMA() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getFRMA() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getCCMA() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getSUBJ() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getNOTE() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getFLRN() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getLAYC() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public MvxString getMARI() {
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
