package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table FPWAUT: mI authority of users. Its record class is
 * mvx.db.dta.FPWAUT.
 */
public class dFPWAUT extends GenericDef {

	private static final long D = (long) TYPE_DECIMAL << 40;

	public static long[][] fields = { { 10, 10, 15, D | 8, D | 6 } };

	public static String[][] names = { { "PWUSID", "PWPGNM", "PWTRNM", "PWRGDT", "PWRGTM" } };

	public static int[][] keys = { { 0, 1, 2 } };

	public static int[] pos = { 0 };

	public static String[] lfNames = { "00" };

	public dFPWAUT() {
		init(fields, names, null, keys, null, pos, lfNames, null, null, false, false);
		fileDescription = "MI authority of users";
	}
}
