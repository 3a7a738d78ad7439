/*
 * Describes a five-field table with one logical file, "00", keyed on CACONO, CADIVI and CAYMD8,
 * for GenericDef.init.
 */
package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table CSYCAL: calendar. Its record class is
 * mvx.db.dta.CSYCAL.
 */
public class dCSYCAL extends GenericDef {

	private static final long D = (long) TYPE_DECIMAL << 40;

	/**
	 * CACONO, CAYMD8, CARGDT and CARGTM carry D; CADIVI is a char field of length 3.
	 */
	public static long[][] fields = { { D | 3, 3, D | 8, D | 8, D | 6 } };

	public static String[][] names = { { "CACONO", "CADIVI", "CAYMD8", "CARGDT", "CARGTM" } };

	public static int[][] keys = { { 0, 1, 2 } };

	public static int[] pos = { 0 };

	public static String[] lfNames = { "00" };

	public dCSYCAL() {
		init(fields, names, null, keys, null, pos, lfNames, null, null, false, false);
		fileDescription = "Calendar";
	}
}
