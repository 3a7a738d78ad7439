package mvx.db.common;

import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Test record file SOTST (company, item, status) with the description in it: logical file "00"
 * by company and item, and "20" by the same keys over the records that are not of status 90 and
 * are of company 1 (an omit group, then a select group).
 */
public class SOTST extends GenericMDB {

	public static class Def extends GenericDef {
		public Def() {
			long dec = (long) TYPE_DECIMAL << 40;
			init(new long[][] { { dec | 3, 5, 2 } }, new String[][] { { "SOCONO", "SOITNO", "SOSTAT" } }, null,
				new int[][] { { 0, 1 }, { 0, 1 } }, null, new int[] { 0, 0 }, new String[] { "00", "20" },
				new int[][] { null, { 2 << 16 | SO_EQ << 2 | SO_OMIT, 0 << 16 | SO_EQ << 2 | SO_SELECT } },
				new String[][] { null, { "90", "1" } }, false, false);
		}
	}

	private MvxRecord[] records = { new MvxRecord(16) };

	public SOTST() {
		setDef(new Def());
		init(new String[] { "SOTST", "SOTST" }, new String[] { "00", "20" }, new int[] { 0, 0 }, records,
			getDefinition().getPool(), false);
	}

	/** Sets the fields for a write. */
	void set(int cono, String itno, String stat) {
		set(0, cono, 0);
		set(1, new MvxString(5, itno), 0);
		set(2, new MvxString(2, stat), 0);
	}

	String item() {
		return getFieldAsMvxString(1, 0).toStringRTrim();
	}

	public MvxRecord getKeyRec(String lf, int noKeys) {
		return getKeyRec(getLFNumber(lf), noKeys);
	}

	public MvxRecord getKeyRec(int lfn, int noKeys) {
		GenericDef def = getDefinition();
		MvxRecord key = new MvxRecord(def.getKeyNrOfBytes(lfn, noKeys == 0 ? def.getNrOfKeysInLF(lfn) : noKeys));
		def.getUniqueKeyFromRec(records[0].buffer, lfn, key.buffer);
		return key;
	}

	public void setContents(MvxRecord mr, int lfn) {
		if (mr != records[0])
			System.arraycopy(mr.buffer, 0, records[0].buffer, 0, records[0].buffer.length);
	}

	public MvxRecord getContents(int lfn) {
		return records[0];
	}

	public int getRGDT() {
		return 0;
	}

	public int getRGTM() {
		return 0;
	}
}
