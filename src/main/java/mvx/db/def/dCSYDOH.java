/*
 * Describes a five-field table with one logical file, "00", keyed on DHCONO and DHDOID, for
 * GenericDef.init.
 */
package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table CSYDOH: document headers. Its record class is
 * mvx.db.dta.CSYDOH.
 */
public class dCSYDOH extends GenericDef {

	private static final long D = (long) TYPE_DECIMAL << 40;

	/**
	 * DHDOID and DHLNRE lack D, so they are char fields of length 10 and 2; the rest are decimal.
	 */
	public static long[][] fields = { { D | 3, 10, 2, D | 8, D | 6 } };

	public static String[][] names = { { "DHCONO", "DHDOID", "DHLNRE", "DHRGDT", "DHRGTM" } };

	public static int[][] keys = { { 0, 1 } };

	public static int[] pos = { 0 };

	public static String[] lfNames = { "00" };

	public dCSYDOH() {
		init(fields, names, null, keys, null, pos, lfNames, null, null, false, false);
		fileDescription = "Document headers";
	}
}
