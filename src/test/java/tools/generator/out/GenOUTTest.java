/*
 * Runs GenOUT twice. First it runs for printer file TST001 from TORFLD, TORECF and TFINAM rows
 * (system T13, version 12, status WORK). Then it runs for TST013PF from TSTMFD rows through data
 * source CASJDTA. Each time the generated OUT class is checked for text traced from the rows and
 * then compiled. clean empties all four tables, TSTMFD included, though only the second test fills
 * it.
 */
package tools.generator.out;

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
import tools.generator.db.GenMDBTest;

/** GenOUT: a printer-file class from the design tables TORFLD, TORECF and TFINAM, or TSTMFD. */
public class GenOUTTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Connection db;

	@Before
	public void setUp() throws Exception {
		db = GenJobs.designTables();
		clean();
		String field = "insert into CASJDTA.TORFLD (OVPGNM, OVSYID, OVVERS, OVFSTS, OVRFMT, OVFLDI, OVFLDT, OVFLDL,"
				+ " OVFLDP, OVRFIL, OVOFLD, OVVIND, OVIIND) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// ITNO carries IN91 in OVVIND and IN92 in OVIIND; the expected !(PB.IN92) comes from this
		// row.
		GenJobs.exec(db, field, "TST001", "T13", 12, "WORK", "TST00101", "ITNO", "A", 15, 0, "", "", "IN91", "IN92");
		GenJobs.exec(db, field, "TST001", "T13", 12, "WORK", "TST00101", "QTY", "P", 7, 2, "", "", "", "");
		// RGDT refers to CSYNBR field NBRGDT; TFINAM gives CSYNBR the prefix NB, and the output is
		// expected to call CSYNBR_dir.getRGDT().
		GenJobs.exec(db, field, "TST001", "T13", 12, "WORK", "TST00101", "RGDT", "P", 8, 0, "CSYNBR", "NBRGDT", "", "");
		// DOSMNM TST001PF is the name the output is expected to pass to init.
		GenJobs.exec(db, "insert into CASJDTA.TORECF (DOPGNM, DOSYID, DOVERS, DOFSTS, DORFMT, DOSMNM, DORFTP)"
				+ " values (?, ?, ?, ?, ?, ?, ?)", "TST001", "T13", 12, "WORK", "TST00101", "TST001PF", "H");
		GenJobs.exec(db, "insert into CASJDTA.TFINAM (FISYID, FIVERS, FIFILE, FIPRFX) values (?, ?, ?, ?)",
				"T13", 12, "CSYNBR", "NB");
	}

	@After
	public void tearDown() throws Exception {
		clean();
		db.close();
	}

	private void clean() throws Exception {
		GenJobs.exec(db, "delete from CASJDTA.TORFLD where OVSYID = ?", "T13");
		GenJobs.exec(db, "delete from CASJDTA.TORECF where DOSYID = ?", "T13");
		GenJobs.exec(db, "delete from CASJDTA.TFINAM where FISYID = ?", "T13");
		GenJobs.exec(db, "delete from CASJDTA.TSTMFD where DSSYID = ?", "T13");
	}

	@Test
	public void generatesPrinterFileClass() throws Exception {
		GenJobs.run(tmp.getRoot(), "tools.generator.out.GenOUT", "-o", "GEN", "-s", "T13",
				"-v", "12", "-f", "WORK", "-l", "CASJDTA.", GenJobs.DSN, "TST001");
		File src = new File(tmp.getRoot(), "GEN/TST001OUT.java");
		String text = GenJobs.read(src);
		assertTrue(text, text.contains("init(caller, \"TST001PF\", explicitOpen);")
				&& text.contains("CSYNBR_dir.getRGDT()") && text.contains("!(PB.IN92)"));
		assertEquals("", GenJobs.compile(src));
	}

	/**
	 * The CASE form (TSTMFD), read through data source CASJDTA: a field's indicator code in
	 * DSFLIN becomes its condition, "9110" !IN91 and "N920" IN92.
	 */
	@Test
	public void caseFormTurnsIndicatorCodesIntoConditions() throws Exception {
		String row = "insert into CASJDTA.TSTMFD (DSSYID, DSFILE, DSRFMT, DSFLDI, DSSEQN, DSDATP, DSFLEN, DSNDEC, DSFLIN)"
				+ " values ('T13', 'TST013PF', 'HEAD', ?, ?, ?, ?, ?, ?)";
		GenJobs.exec(db, row, "ITNO", 1, "A", 15, "", "9110");
		GenJobs.exec(db, row, "QTY", 2, "P", 7, "2", "N920");
		GenJobs.run(tmp.getRoot(), GenMDBTest.casjdta("tools.generator.out.GenOUT", "-o", "GEN", "-s", "T13", "-v", "12",
				"-d", "CASE", "CASJDTA", "TST013PF"));
		// TST013PF yields the class TST013OUT.
		File src = new File(tmp.getRoot(), "GEN/TST013OUT.java");
		String text = GenJobs.read(src);
		assertTrue(text, text.contains("!PB.IN91") && text.contains("PB.IN92"));
		assertEquals("", GenJobs.compile(src));
	}
}
