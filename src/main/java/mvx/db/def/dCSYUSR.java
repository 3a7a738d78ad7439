package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table CSYUSR: responsible users of companies and divisions. Its record class is
 * mvx.db.dta.CSYUSR.
 */
public class dCSYUSR extends GenericDef {

	private static final long D = (long) TYPE_DECIMAL << 40;

	public static long[][] fields = { { D | 3, 3, 10, D | 8, D | 6 } };

	public static String[][] names = { { "CRCONO", "CRDIVI", "CRRESP", "CRRGDT", "CRRGTM" } };

	public static int[][] keys = { { 0, 1, 2 } };

	public static int[] pos = { 0 };

	public static String[] lfNames = { "00" };

	public dCSYUSR() {
		init(fields, names, null, keys, null, pos, lfNames, null, null, false, false);
		fileDescription = "Responsible users of companies and divisions";
	}
}
