/*
 * Describes a 28-field table with one logical file, "00", keyed on its first three fields, which
 * the constructor passes to GenericDef.init.
 */
package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table CSFOUT: output destinations of print files. Its record class is
 * mvx.db.dta.CSFOUT.
 */
public class dCSFOUT extends GenericDef {

	private static final long D = (long) TYPE_DECIMAL << 40;

	/**
	 * Entry i gives the length of field names[i]; D marks the six decimal fields, for example D |
	 * 3 for OUSEQN and OUCOPY.
	 */
	public static long[][] fields = { { 18, 10, D | 3, 10, 10, 10, D | 3, 10, 10, D | 1, D | 6, 30, 30, 120, 120, 120, 120, 120, 250, 60, 60, 10, 10, 10, 10, 120, D | 8, D | 6 } };

	public static String[][] names = { { "OUBJNO", "OUPRTF", "OUSEQN", "OUMEDC", "OUDEV", "OUOUTP", "OUCOPY", "OUTRAY", "OUBINX", "OUARCH", "OUFAXT", "OUTFNO", "OUTFT1", "OUTOMA", "OUCCMA", "OUFRMA", "OUMARI", "OUSUBJ", "OUNOTE", "OUFDES", "OUFLRN", "OUFMTP", "OUFOVR", "OUFSUX", "OULAYC", "OUUDTA", "OURGDT", "OURGTM" } };

	/**
	 * Key order is OUBJNO, OUPRTF, OUSEQN.
	 */
	public static int[][] keys = { { 0, 1, 2 } };

	public static int[] pos = { 0 };

	public static String[] lfNames = { "00" };

	public dCSFOUT() {
		init(fields, names, null, keys, null, pos, lfNames, null, null, false, false);
		fileDescription = "Output destinations of print files";
	}
}
