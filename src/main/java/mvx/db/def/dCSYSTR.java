/*
 * Hands GenericDef the layout of table CSYSTR: five columns in one record format, with lf "00"
 * keyed on STCONO, STDIVI and STSTCO.
 */
package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table CSYSTR: system tables. Its record class is
 * mvx.db.dta.CSYSTR.
 */
public class dCSYSTR extends GenericDef {

	private static final long D = (long) TYPE_DECIMAL << 40;

	public static long[][] fields = { { D | 3, 3, 10, D | 8, D | 6 } };

	public static String[][] names = { { "STCONO", "STDIVI", "STSTCO", "STRGDT", "STRGTM" } };

	/**
	 * Column indexes into names[0], so 0, 1 and 2 are STCONO, STDIVI and STSTCO.
	 */
	public static int[][] keys = { { 0, 1, 2 } };

	public static int[] pos = { 0 };

	public static String[] lfNames = { "00" };

	public dCSYSTR() {
		init(fields, names, null, keys, null, pos, lfNames, null, null, false, false);
		fileDescription = "System tables";
	}
}
