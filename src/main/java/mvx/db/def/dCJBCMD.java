package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table CJBCMD: commands of batch jobs. Its record class is
 * mvx.db.dta.CJBCMD.
 */
public class dCJBCMD extends GenericDef {

	private static final long D = (long) TYPE_DECIMAL << 40;

	public static long[][] fields = { { 18, 250, D | 8, D | 6 } };

	public static String[][] names = { { "CMBJNO", "CMQCMD", "CMRGDT", "CMRGTM" } };

	public static int[][] keys = { { 0 } };

	public static int[] pos = { 0 };

	public static String[] lfNames = { "00" };

	public dCJBCMD() {
		init(fields, names, null, keys, null, pos, lfNames, null, null, false, false);
		fileDescription = "Commands of batch jobs";
	}
}
