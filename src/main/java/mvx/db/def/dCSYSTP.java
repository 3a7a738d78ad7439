/*
 * Hands GenericDef, from the constructor, the layout of table CSYSTP: one record format of five
 * columns and one lf "00" keyed on the first three columns.
 */
package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table CSYSTP: system table parameters. Its record class is
 * mvx.db.dta.CSYSTP.
 */
public class dCSYSTP extends GenericDef {

	/**
	 * Moves the decimal type code above bit 40, so D | 3 carries that type and keeps length 3 in
	 * the low bits.
	 */
	private static final long D = (long) TYPE_DECIMAL << 40;

	public static long[][] fields = { { D | 3, 3, 10, D | 8, D | 6 } };

	public static String[][] names = { { "SPCONO", "SPDIVI", "SPSTCO", "SPRGDT", "SPRGTM" } };

	public static int[][] keys = { { 0, 1, 2 } };

	public static int[] pos = { 0 };

	public static String[] lfNames = { "00" };

	public dCSYSTP() {
		init(fields, names, null, keys, null, pos, lfNames, null, null, false, false);
		fileDescription = "System table parameters";
	}
}
