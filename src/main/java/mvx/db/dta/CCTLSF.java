/*
 * Maps one record of table CCTLSF to eighteen Java fields and back. setContents copies a record
 * into the shared buffer records[0] and unpacks it column by column. getContents packs the fields
 * into that same buffer and returns it, and getKeyRec builds its key from the packed buffer.
 * Reading and writing follow one column order and one digit width per number, and the two must
 * stay in step.
 */
package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record class of table CCTLSF: control of print stream files (described by mvx.db.def.dCCTLSF).
 */
public class CCTLSF extends GenericMDB {

	/**
	 * The single buffer that every setContents and getContents call reuses; a record returned by
	 * getContents changes on the next call.
	 */
	private MvxRecord[] records = { new MvxRecord(622) };

	private MvxString BJNO = new MvxString(18);

	private MvxString PRTF = new MvxString(10);

	private MvxString SSTA = new MvxString(4);

	private MvxString HOLD = new MvxString(4);

	private MvxString SAVE = new MvxString(4);

	private MvxString SVRA = new MvxString(60);

	/**
	 * Held as five digits in the record, through getInt(5) and set(PORT, 5).
	 */
	private int PORT;

	private MvxString MSID = new MvxString(7);

	private MvxString MSGD = new MvxString(120);

	private MvxString MVIF = new MvxString(10);

	private MvxString FMTP = new MvxString(10);

	private MvxString RESP = new MvxString(10);

	private MvxString CJNO = new MvxString(18);

	private MvxString JNA = new MvxString(10);

	private MvxString PGNM = new MvxString(10);

	private MvxString USID = new MvxString(10);

	private int RGDT;

	private int RGTM;

	public CCTLSF() {
		// init gets one table, one lf "00" and record format 0 for it, with records as its buffer.
		init(new String[] { "CCTLSF" }, new String[] { "00" }, new int[] { 0 }, records,
			getDefinition().getPool(), false);
		// Runs after init, so super.clear() acts on an initialized object and every field starts
		// blank or zero.
		clear();
	}

	public MvxString getBJNO() {
		return BJNO;
	}

	/**
	 * Gives back the live field itself; text written into it is what the next getContents packs.
	 */
	public MvxString setBJNO() {
		return BJNO;
	}

	public MvxString getPRTF() {
		return PRTF;
	}

	public MvxString setPRTF() {
		return PRTF;
	}

	public MvxString getSSTA() {
		return SSTA;
	}

	public MvxString setSSTA() {
		return SSTA;
	}

	public MvxString getHOLD() {
		return HOLD;
	}

	public MvxString setHOLD() {
		return HOLD;
	}

	public MvxString getSAVE() {
		return SAVE;
	}

	public MvxString setSAVE() {
		return SAVE;
	}

	public MvxString getSVRA() {
		return SVRA;
	}

	public MvxString setSVRA() {
		return SVRA;
	}

	public int getPORT() {
		return PORT;
	}

	public void setPORT(int value) {
		PORT = value;
	}

	public MvxString getMSID() {
		return MSID;
	}

	public MvxString setMSID() {
		return MSID;
	}

	public MvxString getMSGD() {
		return MSGD;
	}

	public MvxString setMSGD() {
		return MSGD;
	}

	public MvxString getMVIF() {
		return MVIF;
	}

	public MvxString setMVIF() {
		return MVIF;
	}

	public MvxString getFMTP() {
		return FMTP;
	}

	public MvxString setFMTP() {
		return FMTP;
	}

	public MvxString getRESP() {
		return RESP;
	}

	public MvxString setRESP() {
		return RESP;
	}

	public MvxString getCJNO() {
		return CJNO;
	}

	public MvxString setCJNO() {
		return CJNO;
	}

	public MvxString getJNA() {
		return JNA;
	}

	public MvxString setJNA() {
		return JNA;
	}

	public MvxString getPGNM() {
		return PGNM;
	}

	public MvxString setPGNM() {
		return PGNM;
	}

	public MvxString getUSID() {
		return USID;
	}

	public MvxString setUSID() {
		return USID;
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
		// Skips the copy when mr is the buffer itself; otherwise copies at most the buffer's
		// length, and when mr is shorter the tail keeps its earlier bytes.
		if (mr != r)
			System.arraycopy(mr.buffer, 0, r.buffer, 0, Math.min(mr.length(), r.buffer.length));
		// The reads below take no offsets and follow one another, so the cursor is reset first.
		r.reset();
		r.getString(BJNO);
		r.getString(PRTF);
		r.getString(SSTA);
		r.getString(HOLD);
		r.getString(SAVE);
		r.getString(SVRA);
		// Width 5 here must equal set(PORT, 5) in getContents, or every later column is read from
		// a shifted place.
		PORT = r.getInt(5);
		r.getString(MSID);
		r.getString(MSGD);
		r.getString(MVIF);
		r.getString(FMTP);
		r.getString(RESP);
		r.getString(CJNO);
		r.getString(JNA);
		r.getString(PGNM);
		r.getString(USID);
		RGDT = r.getInt(8);
		RGTM = r.getInt(6);
	}

	public MvxRecord getContents(int lfn) {
		MvxRecord r = records[0];
		r.reset();
		r.set(BJNO);
		r.set(PRTF);
		r.set(SSTA);
		r.set(HOLD);
		r.set(SAVE);
		r.set(SVRA);
		r.set(PORT, 5);
		r.set(MSID);
		r.set(MSGD);
		r.set(MVIF);
		r.set(FMTP);
		r.set(RESP);
		r.set(CJNO);
		r.set(JNA);
		r.set(PGNM);
		r.set(USID);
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
		// getContents packs the current fields first, so records[0] is overwritten before the key
		// bytes are taken from it.
		def.getUniqueKeyFromRec(getContents(lfn).buffer, lfn, key.buffer);
		return key;
	}

	public void clear() {
		super.clear();
		BJNO.clear();
		PRTF.clear();
		SSTA.clear();
		HOLD.clear();
		SAVE.clear();
		SVRA.clear();
		PORT = 0;
		MSID.clear();
		MSGD.clear();
		MVIF.clear();
		FMTP.clear();
		RESP.clear();
		CJNO.clear();
		JNA.clear();
		PGNM.clear();
		USID.clear();
		RGDT = 0;
		RGTM = 0;
	}
}
