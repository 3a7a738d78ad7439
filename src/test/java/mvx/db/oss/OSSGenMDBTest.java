/*
 * Builds an eight-field OSS definition by hand and sets the key fields of a GenericMDB made on it.
 * It then compares the key that the MDB returns with a record built field by field to the same
 * lengths.
 */
package mvx.db.oss;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import mvx.db.common.GenericDef;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * An OSS file works through GenericMDB with the definition it was made with.
 */
public class OSSGenMDBTest {

	@Test
	public void theKeyOfAnOssFileComesFromItsDefinition() {
		// Each definition word holds the type shifted to bit 40 and the field length in the low
		// bits. For example, dec | 3 is field 0, which the expected record sets as 1 with length
		// 3.
		long dec = (long) GenericDef.TYPE_DECIMAL << 40;
		int[][] keys = new int[OSSGenDef.NR_OF_LFs][];
		// Every key set lists fields 0 to 6, so UCSAAM, the eighth field, is in no key.
		for (int i = 0; i < keys.length; i++)
			keys[i] = new int[] { 0, 1, 2, 3, 4, 5, 6 };
		OSSGenDef def = new OSSGenDef(new long[][] { { dec | 3, 3, 2, 2, dec | 1, dec | 4, dec | 3, dec | 2L << 32 | 15 } },
			new String[][] { { "UCCONO", "UCDIVI", "UCSSTT", "UCBVER", "UCLEVL", "UCYEA4", "UCPERI", "UCSAAM" } }, null,
			keys, null, new int[] { OSSGenDef.INTEGER, OSSGenDef.STRING, OSSGenDef.STRING, OSSGenDef.STRING,
				OSSGenDef.INTEGER, OSSGenDef.INTEGER, OSSGenDef.INTEGER, OSSGenDef.DOUBLE }, 0, 1, null, null, null, 0,
			null, null);
		OSSGenMDB mdb = new OSSGenMDB(def, new String[] { "OSSTST", "OSSTST", "OSSTST", "OSSTST", "OSSTST", "OSSTST", "OSSTST", "OSSTST" });
		mdb.setField(1, 0, 0);
		mdb.setField(1, 0).moveLeftPad("AAA");
		mdb.setField(2, 0).moveLeftPad("01");
		mdb.setField(3, 0).moveLeftPad("B1");
		mdb.setField(2, 4, 0);
		mdb.setField(2024, 5, 0);
		mdb.setField(12, 6, 0);
		MvxRecord expected = new MvxRecord(def.getFullKeyLength(0));
		expected.set(1, 3);
		expected.set(new MvxString(3, "AAA"));
		expected.set(new MvxString(2, "01"));
		expected.set(new MvxString(2, "B1"));
		expected.set(2, 1);
		expected.set(2024, 4);
		expected.set(12, 3);
		// Key set "1" must match byte for byte the seven key fields laid out in order, with the
		// strings padded to 3, 2 and 2 characters.
		assertArrayEquals(expected.buffer, mdb.getKey("1").trim());
	}
}
