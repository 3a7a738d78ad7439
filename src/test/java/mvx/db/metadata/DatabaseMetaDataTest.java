/*
 * Checks the database metadata reader against the shipped table MITMAS. The first test requires
 * that main's own comparison of two readings reports equality. The second requires that the
 * primary index is found with its two ascending keys.
 */
package mvx.db.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The metadata of the shipped table MVX____R.MITMAS (src/main/resources/mvx/sql/MVX.sql). */
public class DatabaseMetaDataTest {

	@Test(timeout = 60000)
	public void mainComparesBothTableReadings() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out goes to an autoflushing buffer so that main's printout can be asserted; the
		// finally block restores the real stream even if main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			DatabaseMetaData.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The buffer's text is the assertion message, so a failure shows everything main printed.
		assertTrue(buffer.toString(), buffer.toString().startsWith("Equals: true"));
	}

	@Test(timeout = 60000)
	public void indexesAreFoundInTheSchemaOfTheTable() {
		DatabaseMetaData md = DatabaseMetaData.getInstance();
		assertTrue(md.indexExists("MVX____R", "MITMAS", "MVX____R", "PRIMARY"));
		IndexView iv = md.getIndexMetaData("MVX____R", "MITMAS", "MVX____R", "PRIMARY");
		assertEquals("IndexView schema=MVX____R, name=PRIMARY, keys=[Key name=MMCONO, Ascending, Key name=MMITNO, Ascending] ",
				iv.toString());
	}
}
