/*
 * Inserts design rows for data structure sTSTDS of TST001 under system T13, runs GenDS over the
 * name pattern TST*, and checks and compiles the generated sTSTDS.java; T13 rows are deleted
 * before and after.
 */
package tools.generator.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tools.GenJobs;

/** GenDS: a data-structure class from the design table TCAR2J. */
public class GenDSTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Connection db;

	@Before
	public void setUp() throws Exception {
		db = GenJobs.designTables();
		clean();
		String row = "insert into CASJDTA.TCAR2J (DHSYID, DHFILE, DHVNAM, DHDTAT, DHDEFT, DHLEN, DHCNT, DHDEC)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?)";
		GenJobs.exec(db, row, "T13", "TST001", "sTSTDS", 32, 3, 27, 0, 0);
		GenJobs.exec(db, row, "T13", "TST001", "TSTDS", 3, 0, 27, 0, 0);
		GenJobs.exec(db, row, "T13", "TST001", "TSQTY", 1, 0, 5, 0, 0);
		GenJobs.exec(db, row, "T13", "TST001", "TSNAME", 3, 0, 15, 5, 0);
		// TSPRIC has length 7, DHCNT 20 and 2 decimals; these must appear as getDouble(7,2,20) in
		// the output.
		GenJobs.exec(db, row, "T13", "TST001", "TSPRIC", 4, 0, 7, 20, 2);
	}

	@After
	public void tearDown() throws Exception {
		clean();
		db.close();
	}

	private void clean() throws Exception {
		GenJobs.exec(db, "delete from CASJDTA.TCAR2J where DHSYID = ?", "T13");
	}

	@Test
	public void generatesDataStructure() throws Exception {
		File out = tmp.newFolder("gen");
		GenJobs.run(tmp.getRoot(), "tools.generator.ds.GenDS", "-d", GenJobs.DSN, "-l", "CASJDTA",
				"-s", "T13", "-o", out.getAbsolutePath(), "TST*");
		File src = new File(out, "sTSTDS.java");
		String text = GenJobs.read(src);
		assertTrue(text, text.contains("TSPRIC = TSTDS.getDouble(7,2,20);"));
		assertEquals("", GenJobs.compile(src));
	}
}
