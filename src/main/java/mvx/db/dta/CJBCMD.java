/*
 * Maps a record of table CJBCMD to four fields, BJNO, QCMD, RGDT and RGTM, through one shared
 * buffer. setContents unpacks in column order, getContents packs in the same order, and getKeyRec
 * takes the key from the packed buffer.
 */
package mvx.db.dta;

import mvx.db.common.GenericDef;
import mvx.db.common.GenericMDB;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Record class of table CJBCMD: commands of batch jobs (described by mvx.db.def.dCJBCMD).
 */
public class CJBCMD extends GenericMDB {

	/**
	 * Reused by every pack and unpack; getContents returns this very object.
	 */
	private MvxRecord[] records = { new MvxRecord(545) };

	private MvxString BJNO = new MvxString(18);

	private MvxString QCMD = new MvxString(250);

	private int RGDT;

	private int RGTM;

	public CJBCMD() {
		init(new String[] { "CJBCMD" }, new String[] { "00" }, new int[] { 0 }, records,
			getDefinition().getPool(), false);
		clear();
	}

	public MvxString getBJNO() {
		return BJNO;
	}

	public MvxString setBJNO() {
		return BJNO;
	}

	public MvxString getQCMD() {
		return QCMD;
	}

	public MvxString setQCMD() {
		return QCMD;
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
		r.getString(QCMD);
		// The 8 and 6 here pair with set(RGDT, 8) and set(RGTM, 6) in getContents.
		RGDT = r.getInt(8);
		RGTM = r.getInt(6);
	}

	public MvxRecord getContents(int lfn) {
		MvxRecord r = records[0];
		r.reset();
		r.set(BJNO);
		r.set(QCMD);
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
		// getContents repacks records[0] from the fields before the key is cut out.
		def.getUniqueKeyFromRec(getContents(lfn).buffer, lfn, key.buffer);
		return key;
	}

	public void clear() {
		super.clear();
		BJNO.clear();
		QCMD.clear();
		RGDT = 0;
		RGTM = 0;
	}
}
