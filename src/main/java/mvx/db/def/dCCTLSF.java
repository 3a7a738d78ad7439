/*
 * Describes a table of one record format and one logical file, "00", which the constructor passes
 * to GenericDef.init with its description.
 */
package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table CCTLSF: control of print stream files. Its record class is
 * mvx.db.dta.CCTLSF.
 */
public class dCCTLSF extends GenericDef {

	private static final long D = (long) TYPE_DECIMAL << 40;

	/**
	 * Eighteen entries match names by index; D | 5 puts the decimal type above bit 40 and the
	 * length 5 below it.
	 */
	public static long[][] fields = { { 18, 10, 4, 4, 4, 60, D | 5, 7, 120, 10, 10, 10, 18, 10, 10, 10, D | 8, D | 6 } };

	public static String[][] names = { { "C4BJNO", "C4PRTF", "C4SSTA", "C4HOLD", "C4SAVE", "C4SVRA", "C4PORT", "C4MSID", "C4MSGD", "C4MVIF", "C4FMTP", "C4RESP", "C4CJNO", "C4JNA", "C4PGNM", "C4USID", "C4RGDT", "C4RGTM" } };

	public static int[][] keys = { { 0, 1 } };

	public static int[] pos = { 0 };

	public static String[] lfNames = { "00" };

	public dCCTLSF() {
		init(fields, names, null, keys, null, pos, lfNames, null, null, false, false);
		fileDescription = "Control of print stream files";
	}
}
