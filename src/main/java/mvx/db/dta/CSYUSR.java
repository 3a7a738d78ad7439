/*
 * Holds one row of the table in typed fields and moves it to and from one fixed-size MvxRecord
 * that the constructor hands to GenericMDB through init. setContents copies an incoming record
 * into that buffer and parses it field by field in record order. getContents writes the fields
 * back in the same order and returns the shared buffer, which getKeyRec then reduces to key bytes.
 * DIVI and RESP are changed in place through the MvxString that setDIVI and setRESP return.
 */
package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record class of table CSYUSR: responsible users of companies and divisions (described by mvx.db.def.dCSYUSR).
 */
public class CSYUSR extends GenericMDB {

	/**
	 * The one buffer used by setContents, getContents and getKeyRec; getContents returns it
	 * itself, so its bytes change on the next call.
	 */
	private MvxRecord[] records = { new MvxRecord(37) };

	private int CONO;

	private MvxString DIVI = new MvxString(3);

	private MvxString RESP = new MvxString(10);

	private int RGDT;

	private int RGTM;

	public CSYUSR() {
		init(new String[] { "CSYUSR" }, new String[] { "00" }, new int[] { 0 }, records,
			getDefinition().getPool(), false);
		clear();
	}

	public int getCONO() {
		return CONO;
	}

	public void setCONO(int value) {
		CONO = value;
	}

	public MvxString getDIVI() {
		return DIVI;
	}

	public MvxString setDIVI() {
		return DIVI;
	}

	public MvxString getRESP() {
		return RESP;
	}

	public MvxString setRESP() {
		return RESP;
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
		// The copy is skipped when mr is the buffer itself, and cut to the shorter length, so a
		// shorter record leaves the tail of the previous row in place.
		if (mr != r)
			System.arraycopy(mr.buffer, 0, r.buffer, 0, Math.min(mr.length(), r.buffer.length));
		r.reset();
		// Read order must match getContents: CONO as 3 digits, DIVI and RESP by their lengths,
		// RGDT as 8 digits, RGTM as 6.
		CONO = r.getInt(3);
		r.getString(DIVI);
		r.getString(RESP);
		RGDT = r.getInt(8);
		RGTM = r.getInt(6);
	}

	public MvxRecord getContents(int lfn) {
		MvxRecord r = records[0];
		r.reset();
		r.set(CONO, 3);
		r.set(DIVI);
		r.set(RESP);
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
		def.getUniqueKeyFromRec(getContents(lfn).buffer, lfn, key.buffer);
		return key;
	}

	public void clear() {
		super.clear();
		CONO = 0;
		DIVI.clear();
		RESP.clear();
		RGDT = 0;
		RGTM = 0;
	}
}
