/*
 * Inserts design rows for system T13 and program TST100, runs GenParm in a temporary folder, and
 * checks that the generated cTST100.java holds text taken from those rows and compiles. Setup and
 * teardown both delete every T13 row of the two tables, so rows left by a run that died early
 * can't double up.
 */
package tools.generator;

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

/** GenParm: a parameter-list class from the design tables TCAR2J and TFRFLA00. */
public class GenParmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Connection db;

	@Before
	public void setUp() throws Exception {
		db = GenJobs.designTables();
		clean();
		String row = "insert into CASJDTA.TCAR2J (DHSYID, DHFILE, DHMAST, DHVNAM, DHDTAT, DHDEFT, DHLEN, DHCNT)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?)";
		// The program's own row, named call(RUN); the expected public boolean RUN() method comes
		// from it.
		GenJobs.exec(db, row, "T13", "TST100", "TST100", "call(RUN)", 32, 0, 0, 0);
		GenJobs.exec(db, row, "T13", "", "TST100", "XXQTY", 1, 0, 5, 0);
		// XXNAME has length 30 and count 4, which the output is expected to show as
		// newMvxStrings(4, 30).
		GenJobs.exec(db, row, "T13", "", "TST100", "XXNAME", 3, 6, 30, 4);
		GenJobs.exec(db, "insert into CASJDTA.TFRFLA00 (FLSYID, FLLANC, FLFLDI, FLFTXT) values (?, ?, ?, ?)",
				"T13", "GB", "QTY", "Quantity");
	}

	@After
	public void tearDown() throws Exception {
		clean();
		db.close();
	}

	private void clean() throws Exception {
		GenJobs.exec(db, "delete from CASJDTA.TCAR2J where DHSYID = ?", "T13");
		GenJobs.exec(db, "delete from CASJDTA.TFRFLA00 where FLSYID = ?", "T13");
	}

	@Test
	public void generatesParameterList() throws Exception {
		tmp.newFolder("GEN");
		GenJobs.run(tmp.getRoot(), "tools.generator.GenParm", "-o", "GEN", "-s", "T13",
				GenJobs.DSN, "TST100");
		File src = new File(tmp.getRoot(), "GEN/cTST100.java");
		String text = GenJobs.read(src);
		assertTrue(text, text.contains("/** Quantity */") && text.contains("public boolean RUN()")
				&& text.contains("MvxLang.newMvxStrings(4, 30)"));
		// An empty message text means the generated source compiled.
		assertEquals("", GenJobs.compile(src));
	}
}
