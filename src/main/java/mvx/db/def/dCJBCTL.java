package mvx.db.def;

import mvx.db.common.GenericDef;

/**
 * Definition of table CJBCTL: control of batch jobs. Its record class is
 * mvx.db.dta.CJBCTL.
 * <p>
 * The shape the generator (tools.generator.db.GenMDB) gives every definition: public static
 * arrays in the order of GenericDef.init's arguments (see its class comment), read by reflection
 * too ("names"), and a no-arg constructor that hands them to init and sets the file description.
 * fields[rf][f] is the length of a char field, D | length of a decimal field (D | decimals
 * &lt;&lt; 32 | length with decimals); keys[lf] lists the field index of each key field; pos[lf]
 * is the record format of lf. Field headings, record sizes (computed), select/omit criteria,
 * RR and dynamic join are left out (null or false) where the table has none.
 */
public class dCJBCTL extends GenericDef {

	private static final long D = (long) TYPE_DECIMAL << 40;

	public static long[][] fields = { { 18, 2, D | 1, D | 8, D | 6, D | 8, D | 6 } };

	public static String[][] names = { { "CTBJNO", "CTSTAT", "CTHIST", "CTLMDT", "CTLMTM", "CTRGDT", "CTRGTM" } };

	public static int[][] keys = { { 0 } };

	public static int[] pos = { 0 };

	public static String[] lfNames = { "30" };

	public dCJBCTL() {
		init(fields, names, null, keys, null, pos, lfNames, null, null, false, false);
		fileDescription = "Control of batch jobs";
	}
}
