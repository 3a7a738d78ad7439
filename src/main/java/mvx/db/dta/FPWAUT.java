/*
 * Maps one table row between typed fields and a single shared MvxRecord registered with GenericMDB
 * by init. setContents copies a record in and reads USID, PGNM, TRNM, RGDT and RGTM in that order.
 * getContents writes them back in that same order. getKeyRec cuts the key bytes out of the
 * refreshed buffer. The text fields have no value setters: callers fill the MvxString that
 * setUSID, setPGNM or setTRNM returns.
 */
package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record class of table FPWAUT: mI authority of users (described by mvx.db.def.dFPWAUT).
 */
public class FPWAUT extends GenericMDB {

	private MvxRecord[] records = { new MvxRecord(79) };

	private MvxString USID = new MvxString(10);

	private MvxString PGNM = new MvxString(10);

	private MvxString TRNM = new MvxString(15);

	private int RGDT;

	private int RGTM;

	public FPWAUT() {
		init(new String[] { "FPWAUT" }, new String[] { "00" }, new int[] { 0 }, records,
			getDefinition().getPool(), false);
		clear();
	}

	public MvxString getUSID() {
		return USID;
	}

	public MvxString setUSID() {
		return USID;
	}

	public MvxString getPGNM() {
		return PGNM;
	}

	public MvxString setPGNM() {
		return PGNM;
	}

	public MvxString getTRNM() {
		return TRNM;
	}

	public MvxString setTRNM() {
		return TRNM;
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
		r.getString(USID);
		r.getString(PGNM);
		r.getString(TRNM);
		RGDT = r.getInt(8);
		RGTM = r.getInt(6);
	}

	public MvxRecord getContents(int lfn) {
		MvxRecord r = records[0];
		// reset puts the write position at the start, so each field lands at the same offset
		// setContents reads it from.
		r.reset();
		r.set(USID);
		r.set(PGNM);
		r.set(TRNM);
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
		// With noKeys 0 the key holds every key field of the logical file.
		if (noKeys == 0)
			noKeys = def.getNrOfKeysInLF(lfn);
		MvxRecord key = new MvxRecord(def.getKeyNrOfBytes(lfn, noKeys));
		// Because getContents refreshes the buffer first, the key reflects the current field
		// values, not the last record read.
		def.getUniqueKeyFromRec(getContents(lfn).buffer, lfn, key.buffer);
		return key;
	}

	public void clear() {
		super.clear();
		USID.clear();
		PGNM.clear();
		TRNM.clear();
		RGDT = 0;
		RGTM = 0;
	}
}
