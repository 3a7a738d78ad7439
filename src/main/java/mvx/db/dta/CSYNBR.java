/*
 * Maps a record of table CSYNBR to CONO, NBTY, NBNR, RGDT and RGTM through the shared buffer
 * records[0]. setContents and getContents walk the columns in the same order and widths, and
 * getKeyRec extracts its key after repacking.
 */
package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record class of table CSYNBR: number series (described by mvx.db.def.dCSYNBR).
 */
public class CSYNBR extends GenericMDB {

	private MvxRecord[] records = { new MvxRecord(21) };

	private int CONO;

	private MvxString NBTY = new MvxString(2);

	/**
	 * Ten digits reach 9,999,999,999, past the int maximum of 2,147,483,647, so this is a long
	 * read with getLong(10).
	 */
	private long NBNR;

	private int RGDT;

	private int RGTM;

	public CSYNBR() {
		init(new String[] { "CSYNBR" }, new String[] { "00" }, new int[] { 0 }, records,
			getDefinition().getPool(), false);
		clear();
	}

	public int getCONO() {
		return CONO;
	}

	public void setCONO(int value) {
		CONO = value;
	}

	public MvxString getNBTY() {
		return NBTY;
	}

	public MvxString setNBTY() {
		return NBTY;
	}

	public long getNBNR() {
		return NBNR;
	}

	public void setNBNR(long value) {
		NBNR = value;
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
		CONO = r.getInt(3);
		r.getString(NBTY);
		// Width 10 must equal set(NBNR, 10) in getContents.
		NBNR = r.getLong(10);
		RGDT = r.getInt(8);
		RGTM = r.getInt(6);
	}

	public MvxRecord getContents(int lfn) {
		MvxRecord r = records[0];
		r.reset();
		r.set(CONO, 3);
		r.set(NBTY);
		r.set(NBNR, 10);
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
		// Key bytes come from the buffer just packed from the fields, so the key fields have to be
		// set before calling.
		def.getUniqueKeyFromRec(getContents(lfn).buffer, lfn, key.buffer);
		return key;
	}

	public void clear() {
		super.clear();
		CONO = 0;
		NBTY.clear();
		NBNR = 0;
		RGDT = 0;
		RGTM = 0;
	}
}
