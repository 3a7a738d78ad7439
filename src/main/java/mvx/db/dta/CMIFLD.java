/*
 * Maps a record of table CMIFLD, whose single lf is named "10", to eight fields and back through
 * one shared buffer. setContents unpacks in column order, getContents packs in that order, and
 * getKeyRec extracts a key from the freshly packed buffer.
 */
package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record class of table CMIFLD: field layouts of MI transactions (described by mvx.db.def.dCMIFLD).
 */
public class CMIFLD extends GenericMDB {

	private MvxRecord[] records = { new MvxRecord(79) };

	private MvxString MINM = new MvxString(10);

	private MvxString TRNM = new MvxString(15);

	/**
	 * A single character, read with getChar and set to ' ' by clear rather than zeroed.
	 */
	private char TRTP;

	private MvxString FLNM = new MvxString(6);

	private int FRPO;

	private int LENG;

	private int RGDT;

	private int RGTM;

	public CMIFLD() {
		// The only lf name here is "10", not "00"; getKeyRec(String) hands its name to
		// getLFNumber.
		init(new String[] { "CMIFLD" }, new String[] { "10" }, new int[] { 0 }, records,
			getDefinition().getPool(), false);
		clear();
	}

	public MvxString getMINM() {
		return MINM;
	}

	public MvxString setMINM() {
		return MINM;
	}

	public MvxString getTRNM() {
		return TRNM;
	}

	public MvxString setTRNM() {
		return TRNM;
	}

	public char getTRTP() {
		return TRTP;
	}

	public void setTRTP(char value) {
		TRTP = value;
	}

	public MvxString getFLNM() {
		return FLNM;
	}

	public MvxString setFLNM() {
		return FLNM;
	}

	public int getFRPO() {
		return FRPO;
	}

	public void setFRPO(int value) {
		FRPO = value;
	}

	public int getLENG() {
		return LENG;
	}

	public void setLENG(int value) {
		LENG = value;
	}

	public int getRGDT() {
		return RGDT;
	}

	public void setRGDT(int value) {
		RGDT = value;
	}

	public int getRGTM() {
		return RGTM;
	}

	public void setRGTM(int value) {
		RGTM = value;
	}

	public void setContents(MvxRecord mr, int lfn) {
		MvxRecord r = records[0];
		if (mr != r)
			System.arraycopy(mr.buffer, 0, r.buffer, 0, Math.min(mr.length(), r.buffer.length));
		r.reset();
		r.getString(MINM);
		r.getString(TRNM);
		TRTP = r.getChar();
		r.getString(FLNM);
		// FRPO and LENG each take 5 digits, the same widths getContents writes.
		FRPO = r.getInt(5);
		LENG = r.getInt(5);
		RGDT = r.getInt(8);
		RGTM = r.getInt(6);
	}

	public MvxRecord getContents(int lfn) {
		MvxRecord r = records[0];
		r.reset();
		r.set(MINM);
		r.set(TRNM);
		r.set(TRTP);
		r.set(FLNM);
		r.set(FRPO, 5);
		r.set(LENG, 5);
		r.set(RGDT, 8);
		r.set(RGTM, 6);
		return r;
	}

	public MvxRecord getKeyRec(String lf, int noKeys) {
		return getKeyRec(getLFNumber(lf), noKeys);
	}

	/** The first noKeys key fields of lf (all when 0). */
	public MvxRecord getKeyRec(int lfn, int noKeys) {
		GenericDef def = getDefinition();
		if (noKeys == 0)
			noKeys = def.getNrOfKeysInLF(lfn);
		MvxRecord key = new MvxRecord(def.getKeyNrOfBytes(lfn, noKeys));
		// Example: noKeys 2 asks getKeyNrOfBytes for the size of the first two key fields of lf 0
		// and allocates that many bytes before the key is cut out.
		def.getUniqueKeyFromRec(getContents(lfn).buffer, lfn, key.buffer);
		return key;
	}

	public void clear() {
		super.clear();
		MINM.clear();
		TRNM.clear();
		TRTP = ' ';
		FLNM.clear();
		FRPO = 0;
		LENG = 0;
		RGDT = 0;
		RGTM = 0;
	}
}
