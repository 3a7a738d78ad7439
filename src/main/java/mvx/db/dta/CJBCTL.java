package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record class of table CJBCTL: control of batch jobs (described by mvx.db.def.dCJBCTL).
 * <p>
 * The shape the generator (tools.generator.db.GenMDB) gives every record class: a record buffer
 * per record format; a Java field per column, named as the column without its 2-char prefix (char
 * for one character, MvxString for more, int up to 9 digits, long up to 18, double with
 * decimals), with getXXXX() and setXXXX(), where setXXXX() of a MvxString gives the field to fill
 * in place; a no-arg constructor that calls init with the table of each lf, the lf names, the
 * record format of each lf, the buffers and the pool of the definition (record level access
 * opens its files through it), then blanks the fields; setContents unpacks a record into the
 * fields, getContents packs the fields into the buffer and returns it, getKeyRec builds a key of
 * an lf from the fields and clear blanks them.
 */
public class CJBCTL extends GenericMDB {

	private MvxRecord[] records = { new MvxRecord(59) };

	private MvxString BJNO = new MvxString(18);

	private MvxString STAT = new MvxString(2);

	private int HIST;

	private int LMDT;

	private int LMTM;

	private int RGDT;

	private int RGTM;

	public CJBCTL() {
		init(new String[] { "CJBCTL" }, new String[] { "30" }, new int[] { 0 }, records,
			getDefinition().getPool(), false);
		clear();
	}

	public MvxString getBJNO() {
		return BJNO;
	}

	public MvxString setBJNO() {
		return BJNO;
	}

	public MvxString getSTAT() {
		return STAT;
	}

	public MvxString setSTAT() {
		return STAT;
	}

	public int getHIST() {
		return HIST;
	}

	public void setHIST(int value) {
		HIST = value;
	}

	public int getLMDT() {
		return LMDT;
	}

	public void setLMDT(int value) {
		LMDT = value;
	}

	public int getLMTM() {
		return LMTM;
	}

	public void setLMTM(int value) {
		LMTM = value;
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
		r.getString(BJNO);
		r.getString(STAT);
		HIST = r.getInt(1);
		LMDT = r.getInt(8);
		LMTM = r.getInt(6);
		RGDT = r.getInt(8);
		RGTM = r.getInt(6);
	}

	public MvxRecord getContents(int lfn) {
		MvxRecord r = records[0];
		r.reset();
		r.set(BJNO);
		r.set(STAT);
		r.set(HIST, 1);
		r.set(LMDT, 8);
		r.set(LMTM, 6);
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
		BJNO.clear();
		STAT.clear();
		HIST = 0;
		LMDT = 0;
		LMTM = 0;
		RGDT = 0;
		RGTM = 0;
	}
}
