package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table CMIFLD: field layouts of MI transactions. Its record class is
 * mvx.db.dta.CMIFLD.
 */
public class dCMIFLD extends GenericDef {

	private static final long D = (long) TYPE_DECIMAL << 40;

	public static long[][] fields = { { 10, 15, 1, 6, D | 5, D | 5, D | 8, D | 6 } };

	public static String[][] names = { { "MFMINM", "MFTRNM", "MFTRTP", "MFFLNM", "MFFRPO", "MFLENG", "MFRGDT", "MFRGTM" } };

	public static int[][] keys = { { 0, 1, 2, 4 } };

	public static int[] pos = { 0 };

	public static String[] lfNames = { "10" };

	public dCMIFLD() {
		init(fields, names, null, keys, null, pos, lfNames, null, null, false, false);
		fileDescription = "Field layouts of MI transactions";
	}
}
