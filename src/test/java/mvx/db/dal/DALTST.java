package mvx.db.dal;

import mvx.db.common.GenericDef;

/**
 * Test definition of table DALTST: company (3 digits), item (10 chars), description (20 chars),
 * quantity (9 digits, 2 decimals), a blob of 8 bytes; logical file "00" keyed by company and
 * item.
 */
public class DALTST extends GenericDef {

	public DALTST() {
		long dec = (long) TYPE_DECIMAL << 40;
		init(new long[][] { { dec | 3, 10, 20, dec | 2L << 32 | 9, (long) TYPE_BLOB << 40 | 8 } },
			new String[][] { { "DTCONO", "DTITNO", "DTITDS", "DTQTY", "DTBLOB" } }, null,
			new int[][] { { 0, 1 } }, null, new int[] { 0 }, new String[] { "00" }, null, null, false, false);
	}
}
