/*
 * Maps a record of table CSFOUT, twenty-eight columns, to Java fields and back through the buffer
 * records[0]. Text columns are MvxString fields filled in place through their no-argument setters.
 * SEQN, COPY, ARCH and FAXT are ints packed with fixed digit counts, as are RGDT and RGTM.
 * setContents unpacks the columns in order, getContents packs them in the same order into the same
 * buffer and returns it, and getKeyRec cuts its key out of that packed buffer.
 */
package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record class of table CSFOUT: output destinations of print files (described by mvx.db.def.dCSFOUT).
 */
public class CSFOUT extends GenericMDB {

	/**
	 * Shared by unpack and pack; a caller keeping the result of getContents sees it change on the
	 * next pack or unpack.
	 */
	private MvxRecord[] records = { new MvxRecord(2554) };

	private MvxString BJNO = new MvxString(18);

	private MvxString PRTF = new MvxString(10);

	/**
	 * Three digits in the record, so at most 999.
	 */
	private int SEQN;

	private MvxString MEDC = new MvxString(10);

	private MvxString DEV = new MvxString(10);

	private MvxString OUTP = new MvxString(10);

	/**
	 * Also three digits, at most 999, per getInt(3) and set(COPY, 3).
	 */
	private int COPY;

	private MvxString TRAY = new MvxString(10);

	private MvxString BINX = new MvxString(10);

	/**
	 * A single digit in the record.
	 */
	private int ARCH;

	/**
	 * Six digits wide, like RGTM.
	 */
	private int FAXT;

	private MvxString TFNO = new MvxString(30);

	private MvxString TFT1 = new MvxString(30);

	private MvxString TOMA = new MvxString(120);

	private MvxString CCMA = new MvxString(120);

	private MvxString FRMA = new MvxString(120);

	private MvxString MARI = new MvxString(120);

	private MvxString SUBJ = new MvxString(120);

	private MvxString NOTE = new MvxString(250);

	private MvxString FDES = new MvxString(60);

	private MvxString FLRN = new MvxString(60);

	private MvxString FMTP = new MvxString(10);

	private MvxString FOVR = new MvxString(10);

	private MvxString FSUX = new MvxString(10);

	private MvxString LAYC = new MvxString(10);

	private MvxString UDTA = new MvxString(120);

	private int RGDT;

	private int RGTM;

	public CSFOUT() {
		// One table, one lf "00" and record format 0 for that lf.
		init(new String[] { "CSFOUT" }, new String[] { "00" }, new int[] { 0 }, records,
			getDefinition().getPool(), false);
		clear();
	}

	public MvxString getBJNO() {
		return BJNO;
	}

	/**
	 * Returns the live field; text written into it is what the next getContents packs.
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

	public int getSEQN() {
		return SEQN;
	}

	public void setSEQN(int value) {
		SEQN = value;
	}

	public MvxString getMEDC() {
		return MEDC;
	}

	public MvxString setMEDC() {
		return MEDC;
	}

	public MvxString getDEV() {
		return DEV;
	}

	public MvxString setDEV() {
		return DEV;
	}

	public MvxString getOUTP() {
		return OUTP;
	}

	public MvxString setOUTP() {
		return OUTP;
	}

	public int getCOPY() {
		return COPY;
	}

	public void setCOPY(int value) {
		COPY = value;
	}

	public MvxString getTRAY() {
		return TRAY;
	}

	public MvxString setTRAY() {
		return TRAY;
	}

	public MvxString getBINX() {
		return BINX;
	}

	public MvxString setBINX() {
		return BINX;
	}

	public int getARCH() {
		return ARCH;
	}

	public void setARCH(int value) {
		ARCH = value;
	}

	public int getFAXT() {
		return FAXT;
	}

	public void setFAXT(int value) {
		FAXT = value;
	}

	public MvxString getTFNO() {
		return TFNO;
	}

	public MvxString setTFNO() {
		return TFNO;
	}

	public MvxString getTFT1() {
		return TFT1;
	}

	public MvxString setTFT1() {
		return TFT1;
	}

	public MvxString getTOMA() {
		return TOMA;
	}

	public MvxString setTOMA() {
		return TOMA;
	}

	public MvxString getCCMA() {
		return CCMA;
	}

	public MvxString setCCMA() {
		return CCMA;
	}

	public MvxString getFRMA() {
		return FRMA;
	}

	public MvxString setFRMA() {
		return FRMA;
	}

	public MvxString getMARI() {
		return MARI;
	}

	public MvxString setMARI() {
		return MARI;
	}

	public MvxString getSUBJ() {
		return SUBJ;
	}

	public MvxString setSUBJ() {
		return SUBJ;
	}

	public MvxString getNOTE() {
		return NOTE;
	}

	public MvxString setNOTE() {
		return NOTE;
	}

	public MvxString getFDES() {
		return FDES;
	}

	public MvxString setFDES() {
		return FDES;
	}

	public MvxString getFLRN() {
		return FLRN;
	}

	public MvxString setFLRN() {
		return FLRN;
	}

	public MvxString getFMTP() {
		return FMTP;
	}

	public MvxString setFMTP() {
		return FMTP;
	}

	public MvxString getFOVR() {
		return FOVR;
	}

	public MvxString setFOVR() {
		return FOVR;
	}

	public MvxString getFSUX() {
		return FSUX;
	}

	public MvxString setFSUX() {
		return FSUX;
	}

	public MvxString getLAYC() {
		return LAYC;
	}

	public MvxString setLAYC() {
		return LAYC;
	}

	public MvxString getUDTA() {
		return UDTA;
	}

	public MvxString setUDTA() {
		return UDTA;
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
		// The copy is skipped when the caller passes records[0] back in; otherwise at most the
		// buffer's length is copied, and a shorter source leaves the tail bytes untouched.
		if (mr != r)
			System.arraycopy(mr.buffer, 0, r.buffer, 0, Math.min(mr.length(), r.buffer.length));
		// The reads have no offsets, so each column starts where the previous one ended; reset
		// puts the cursor back at the start.
		r.reset();
		r.getString(BJNO);
		r.getString(PRTF);
		// A new column has to go in at the same place here, in getContents and in clear, with
		// equal widths.
		SEQN = r.getInt(3);
		r.getString(MEDC);
		r.getString(DEV);
		r.getString(OUTP);
		COPY = r.getInt(3);
		r.getString(TRAY);
		r.getString(BINX);
		ARCH = r.getInt(1);
		FAXT = r.getInt(6);
		r.getString(TFNO);
		r.getString(TFT1);
		r.getString(TOMA);
		r.getString(CCMA);
		r.getString(FRMA);
		r.getString(MARI);
		r.getString(SUBJ);
		r.getString(NOTE);
		r.getString(FDES);
		r.getString(FLRN);
		r.getString(FMTP);
		r.getString(FOVR);
		r.getString(FSUX);
		r.getString(LAYC);
		r.getString(UDTA);
		RGDT = r.getInt(8);
		RGTM = r.getInt(6);
	}

	public MvxRecord getContents(int lfn) {
		MvxRecord r = records[0];
		// Same order and widths as setContents, so unpack and pack agree on where each column
		// sits.
		r.reset();
		r.set(BJNO);
		r.set(PRTF);
		r.set(SEQN, 3);
		r.set(MEDC);
		r.set(DEV);
		r.set(OUTP);
		r.set(COPY, 3);
		r.set(TRAY);
		r.set(BINX);
		r.set(ARCH, 1);
		r.set(FAXT, 6);
		r.set(TFNO);
		r.set(TFT1);
		r.set(TOMA);
		r.set(CCMA);
		r.set(FRMA);
		r.set(MARI);
		r.set(SUBJ);
		r.set(NOTE);
		r.set(FDES);
		r.set(FLRN);
		r.set(FMTP);
		r.set(FOVR);
		r.set(FSUX);
		r.set(LAYC);
		r.set(UDTA);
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
		// Because getContents runs here, asking for a key also overwrites records[0] with the
		// current fields.
		def.getUniqueKeyFromRec(getContents(lfn).buffer, lfn, key.buffer);
		return key;
	}

	public void clear() {
		// super.clear() runs first, then each field: strings are blanked and numbers set to 0.
		super.clear();
		BJNO.clear();
		PRTF.clear();
		SEQN = 0;
		MEDC.clear();
		DEV.clear();
		OUTP.clear();
		COPY = 0;
		TRAY.clear();
		BINX.clear();
		ARCH = 0;
		FAXT = 0;
		TFNO.clear();
		TFT1.clear();
		TOMA.clear();
		CCMA.clear();
		FRMA.clear();
		MARI.clear();
		SUBJ.clear();
		NOTE.clear();
		FDES.clear();
		FLRN.clear();
		FMTP.clear();
		FOVR.clear();
		FSUX.clear();
		LAYC.clear();
		UDTA.clear();
		RGDT = 0;
		RGTM = 0;
	}
}
