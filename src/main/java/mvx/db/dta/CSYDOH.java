/*
 * Maps a record of table CSYDOH to five fields, CONO, DOID, LNRE, RGDT and RGTM, through one
 * shared buffer. setContents unpacks in column order, getContents packs the same order back and
 * returns that buffer, and getKeyRec cuts the key from it.
 */
package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record class of table CSYDOH: document headers (described by mvx.db.def.dCSYDOH).
 */
public class CSYDOH extends GenericMDB {

	private MvxRecord[] records = { new MvxRecord(35) };

	/**
	 * Three digits wide in the record, through getInt(3) and set(CONO, 3).
	 */
	private int CONO;

	private MvxString DOID = new MvxString(10);

	private MvxString LNRE = new MvxString(2);

	private int RGDT;

	private int RGTM;

	public CSYDOH() {
		// init comes first, then clear, so every field starts blank or zero.
		init(new String[] { "CSYDOH" }, new String[] { "00" }, new int[] { 0 }, records,
			getDefinition().getPool(), false);
		clear();
	}

	public int getCONO() {
		return CONO;
	}

	public void setCONO(int value) {
		CONO = value;
	}

	public MvxString getDOID() {
		return DOID;
	}

	public MvxString setDOID() {
		return DOID;
	}

	public MvxString getLNRE() {
		return LNRE;
	}

	public MvxString setLNRE() {
		return LNRE;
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
		// Reset before the offset-free reads so that CONO is read from the start of the record.
		r.reset();
		CONO = r.getInt(3);
		r.getString(DOID);
		r.getString(LNRE);
		RGDT = r.getInt(8);
		RGTM = r.getInt(6);
	}

	public MvxRecord getContents(int lfn) {
		MvxRecord r = records[0];
		r.reset();
		r.set(CONO, 3);
		r.set(DOID);
		r.set(LNRE);
		r.set(RGDT, 8);
		r.set(RGTM, 6);
		return r;
	}

	public MvxRecord getKeyRec(String lf, int noKeys) {
		// Turns the lf name into its number and defers to the int version.
		return getKeyRec(getLFNumber(lf), noKeys);
	}

	/** The first noKeys key fields of lf (all when 0). */
	public MvxRecord getKeyRec(int lfn, int noKeys) {
		GenericDef def = getDefinition();
		if (noKeys == 0)
			noKeys = def.getNrOfKeysInLF(lfn);
		MvxRecord key = new MvxRecord(def.getKeyNrOfBytes(lfn, noKeys));
		def.getUniqueKeyFromRec(getContents(lfn).buffer, lfn, key.buffer);
		return key;
	}

	public void clear() {
		super.clear();
		CONO = 0;
		DOID.clear();
		LNRE.clear();
		RGDT = 0;
		RGTM = 0;
	}
}
