/*
 * Describes a five-field table with one logical file, "00", keyed on NBCONO and NBNBTY, for
 * GenericDef.init.
 */
package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table CSYNBR: number series. Its record class is
 * mvx.db.dta.CSYNBR.
 */
public class dCSYNBR extends GenericDef {

	private static final long D = (long) TYPE_DECIMAL << 40;

	/**
	 * Only NBNBTY lacks D, a char field of length 2; NBNBNR is decimal with length 10.
	 */
	public static long[][] fields = { { D | 3, 2, D | 10, D | 8, D | 6 } };

	public static String[][] names = { { "NBCONO", "NBNBTY", "NBNBNR", "NBRGDT", "NBRGTM" } };

	public static int[][] keys = { { 0, 1 } };

	public static int[] pos = { 0 };

	public static String[] lfNames = { "00" };

	public dCSYNBR() {
		init(fields, names, null, keys, null, pos, lfNames, null, null, false, false);
		fileDescription = "Number series";
	}
}
