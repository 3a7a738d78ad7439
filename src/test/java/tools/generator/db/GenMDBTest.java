/*
 * Tests GenMDB for table TSTITM from two inputs. The first is design rows under system T14 in the
 * CASJDTA tables; the classes generated from them are compiled onto the test class path and used
 * through a session to write and read a real MVXJDTA.TSTITM table. The second is an XML file built
 * from the same FIELDS and KEYS arrays, whose output is checked as text, with the -OLD option
 * tested on top of it. tearDown removes the design rows, the table and the compiled classes, so no
 * run sees another's leftovers.
 */
package tools.generator.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mvx.db.common.GenericMDB;
import mvx.runtime.MvxSession;
import mvx.runtime.Sessions;
import mvx.util.MvxString;
import tools.GenJobs;

/**
 * GenMDB: the record and definition classes of table TSTITM, from the design tables (CASE form)
 * and from an XML file. Fields: CONO (3 digits), ITNO (15 chars), STAT (1 char), NBNR (10
 * digits), QTY (15 digits, 2 decimals); lf 00 keyed on CONO, ITNO (the primary key), lf 10 on
 * CONO and NBNR descending, omitting STAT X.
 */
public class GenMDBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Connection db;

	/**
	 * Per field: name, type code, byte length, digits and decimals, bound to DHFLDI, DHFLDT,
	 * DHFLDB, DHFLDD and DHFLDP and to the XML attributes of the same names; array order gives
	 * DHFOBO 1 to 5.
	 */
	private static final Object[][] FIELDS = { { "BTCONO", "P", 2, 3, 0 }, { "BTITNO", "A", 15, 0, 0 },
		{ "BTSTAT", "A", 1, 0, 0 }, { "BTNBNR", "P", 6, 10, 0 }, { "BTQTY", "P", 8, 15, 2 } };

	/**
	 * Per key field: logical file, field, A or D order, unique flag and key position, bound in
	 * this order to APFILE, APKEYF, APKSEQ, APUNIQ and APKEYN.
	 */
	private static final Object[][] KEYS = { { "TSTITM00", "BTCONO", "A", "Y", 1 }, { "TSTITM00", "BTITNO", "A", "Y", 2 },
		{ "TSTITM10", "BTCONO", "A", "N", 1 }, { "TSTITM10", "BTNBNR", "D", "N", 2 } };

	@Before
	public void setUp() throws Exception {
		db = GenJobs.designTables();
		clean();
		GenJobs.exec(db, "insert into CASJDTA.TFDACP (APSYID, APFILE, APFTYP, APNSCO) values (?, ?, ?, ?)", "T14",
				"TSTITM", "P", 1);
		for (int i = 0; i < KEYS.length; i++)
			GenJobs.exec(db, "insert into CASJDTA.TFDACP (APSYID, APFTYP, APFILE, APKEYF, APKSEQ, APUNIQ, APKEYN)"
					+ " values ('T14', 'L', ?, ?, ?, ?, ?)", KEYS[i]);
		GenJobs.exec(db, "insert into CASJDTA.TFDBAS (ATSYID, ATFILE, ATNOMB) values (?, ?, ?)", "T14", "TSTITM", 1);
		GenJobs.exec(db, "insert into CASJDTA.TABDTA (XXSYID, XXVERS, XXTABN, XXTABS, XXTABT) values (?, ?, ?, ?, ?)",
				"T14", 11, "TSTITM", "TS14", "MVXJDTA");
		// TABSPC is tied to TABDTA by the space name TS14, not by system id, which is why clean
		// deletes it by XXTABS.
		GenJobs.exec(db, "insert into CASJDTA.TABSPC (XXTABS, XXINDF, XXTABF) values (?, ?, ?)", "TS14", 10, 10);
		for (int i = 0; i < FIELDS.length; i++)
			GenJobs.exec(db, "insert into CASJDTA.TDOCHL (DHSYID, DHFILE, DHFTYP, DHFOBO, DHFLDI, DHFLDT, DHFLDB,"
					+ " DHFLDD, DHFLDP) values ('T14', 'TSTITM', 'F', " + (i + 1) + ", ?, ?, ?, ?, ?)", FIELDS[i]);
		// The omit rule of lf 10: rows whose BTSTAT equals 'X' are left out, which the read loop
		// below relies on.
		GenJobs.exec(db, "insert into CASJDTA.TFDSEL (SOSYID, SOFILE, SOPJVL, SORULE, SOCOMP, SOVALU, SOFLD)"
				+ " values (?, ?, ?, ?, ?, ?, ?)", "T14", "TSTITM10", 1, "O", "EQ", "'X'", "BTSTAT");
		GenJobs.exec(db, "insert into CASJDTA.TSRCMA (TSSYID, TSSRCM, TSSRCT, TSTX40) values (?, ?, ?, ?)", "T14",
				"TSTITM", "TABLE", "MFTest items");
	}

	@After
	public void tearDown() throws Exception {
		clean();
		db.createStatement().execute("DROP TABLE IF EXISTS MVXJDTA.TSTITM");
		db.close();
		new File("target/test-classes/mvx/db/dta/TSTITM.class").delete();
		new File("target/test-classes/mvx/db/def/dTSTITM.class").delete();
	}

	private void clean() throws Exception {
		String[] tables = { "TFDACP APSYID", "TFDBAS ATSYID", "TABDTA XXSYID", "TABSPC XXTABS", "TDOCHL DHSYID",
			"TFDSEL SOSYID", "TSRCMA TSSYID" };
		for (int i = 0; i < tables.length; i++) {
			String[] t = tables[i].split(" ");
			// Index 3 is TABSPC, whose key column holds the space name TS14; every other table
			// here is keyed by system T14.
			GenJobs.exec(db, "delete from CASJDTA." + t[0] + " where " + t[1] + " = ?", i == 3 ? "TS14" : "T14");
		}
	}

	@Test
	public void generatesFromDesignRowsClassesThatReadAndWriteTheTable() throws Exception {
		// The output folder is passed as gen but the files are read from GEN, so the generator is
		// expected to upper-case it.
		GenJobs.run(tmp.getRoot(), casjdta("tools.generator.db.GenMDB", "-o", "gen", "-s", "T14", "CASJDTA", "TSTITM"));
		File dta = new File(tmp.getRoot(), "GEN/dta/TSTITM.java");
		File def = new File(tmp.getRoot(), "GEN/def/dTSTITM.java");
		// Onto the test class path, where the record layer loads them by name.
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		// The compiler's messages go into msg, so a failed compile shows them in the assertion
		// text.
		assertEquals(msg.toString(), 0, ToolProvider.getSystemJavaCompiler().run(null, msg, msg, "-d",
				"target/test-classes", "-cp", "target/classes", "--release", "8", "-nowarn", dta.getPath(), def.getPath()));
		Statement s = db.createStatement();
		// No table comes from the generator; it is created here with the column types FIELDS
		// describes, so the generated classes have a table to write to.
		s.execute("CREATE TABLE MVXJDTA.TSTITM (BTCONO DECIMAL(3, 0), BTITNO CHAR(15), BTSTAT CHAR(1),"
				+ " BTNBNR DECIMAL(10, 0), BTQTY DECIMAL(15, 2), PRIMARY KEY (BTCONO, BTITNO))");
		s.close();
		final StringBuffer read = new StringBuffer();
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession session) throws Exception {
				GenericMDB t = session.getMDB("TSTITM");
				// Writes ITEM1 to ITEM3 through lf 00 with NBNR 1000000000 × i and QTY 1.25 × i;
				// only ITEM2 gets STAT X. 3000000000 still fits the 10 digits of NBNR but needs a
				// long.
				for (int i = 1; i <= 3; i++) {
					t.clear();
					call(t, "setCONO", 1);
					((MvxString) call(t, "setITNO")).moveLeftPad("ITEM" + i);
					call(t, "setSTAT", i == 2 ? 'X' : 'A');
					call(t, "setNBNR", 1000000000L * i);
					call(t, "setQTY", 1.25 * i);
					t.WRITE("00");
				}
				t.clear();
				call(t, "setCONO", 1);
				// Positions lf 10 at company 1, then reads while its first key field, CONO, keeps
				// that value.
				t.SETLL("10", t.getKey("10", 1));
				while (t.READE("10", t.getKey("10", 1)))
					read.append(call(t, "getITNO") + " " + call(t, "getNBNR") + " " + call(t, "getQTY") + ";");
				((MvxString) call(t, "setITNO")).moveLeftPad("ITEM2");
				// ITEM2 is fetched by primary key through lf 00: omitted from lf 10, it must still
				// exist, with STAT X.
				read.append(t.CHAIN("00", t.getKey("00")) + " " + call(t, "getSTAT"));
			}
		});
		// lf 10 sorts NBNR descending and drops ITEM2, hence ITEM3 (3000000000, 3.75) before ITEM1
		// (1000000000, 1.25); collapsing the spaces removes the padding of the 15-char ITNO.
		assertEquals("ITEM3 3000000000 3.75;ITEM1 1000000000 1.25;true X", read.toString().replaceAll(" +", " "));
	}

	/**
	 * The XML form, with a varchar field added: the Java type and record layout of each field
	 * type, the keys of each lf (the primary key copied as lf RR, descending NBNR), the unique lf
	 * and the select/omit criterion of lf 10.
	 */
	@Test
	public void generatesFromAnXMLFile() throws Exception {
		writeXml();
		GenJobs.run(tmp.getRoot(), "tools.generator.db.GenMDB", "-xml", "-o", "out", "XML", "TSTITM");
		File def = new File(tmp.getRoot(), "OUT/def/dTSTITM.java");
		File dta = new File(tmp.getRoot(), "OUT/dta/TSTITM.java");
		// Both files are joined into one text, so each expected string may sit in either.
		String text = GenJobs.read(def) + GenJobs.read(dta);
		// Key entries are 0-based field numbers: RR and 00 hold CONO (0) and ITNO (1), lf 10 holds
		// CONO (0) and NBNR (3) descending. The select/omit entry names STAT as field 2, and TEXT
		// is the 104-byte varchar that only writeXml adds.
		String[] expected = { "fields = { { D | 3, 15, 1, D | 10, D | 2L << 32 | 15, B | 104 } }",
			"keys = { { 0, 1 }, { 0, 1 }, { 0, 3 | KEY_DESCENDING } }", "lfNames = { \"RR\", \"00\", \"10\" }",
			"unique = new boolean[] { false, true, false }", "selectOmits = { null, null, { 2 << 16 | SO_EQ << 2 | SO_OMIT } }",
			"selectOmitValues = { null, null, { \"X\" } }", "fileDescription = \"Test items\"", "new MvxRecord(152)",
			"int CONO;", "MvxString ITNO = new MvxString(15);", "char STAT;", "long NBNR;", "double QTY;",
			"byte[] TEXT = new byte[104];", "QTY = r.getDouble(15, 2);", "r.set(NBNR, 10);" };
		for (int i = 0; i < expected.length; i++)
			assertTrue(expected[i] + " in\n" + text, text.indexOf(expected[i]) >= 0);
		assertEquals("", GenJobs.compile(def));
		assertEquals("", GenJobs.compile(dta));
	}

	/**
	 * -OLD source-folder out-folder: the def file found in the source folder is written again, as
	 * package mvx.dbo.def, into the out folder, which is created. A source folder without it
	 * leaves just the dta and def files.
	 */
	@Test
	public void rewritesTheOldDefFileIntoANewFolder() throws Exception {
		writeXml();
		GenJobs.run(tmp.getRoot(), "tools.generator.db.GenMDB", "-xml", "-o", "out", "XML", "TSTITM");
		File old = new File(tmp.getRoot(), "OLDSRC/dTSTITM.java");
		old.getParentFile().mkdirs();
		// The def file from the first run becomes the old source that -OLD reads.
		Files.copy(new File(tmp.getRoot(), "OUT/def/dTSTITM.java").toPath(), old.toPath());
		GenJobs.run(tmp.getRoot(), "tools.generator.db.GenMDB", "-xml", "-OLD", "OLDSRC", "OLDOUT", "-o", "out", "XML",
				"TSTITM");
		String text = GenJobs.read(new File(tmp.getRoot(), "OLDOUT/dTSTITM.java"));
		assertTrue(text, text.contains("package mvx.dbo.def;"));

		new File(tmp.getRoot(), "EMPTY").mkdir();
		GenJobs.run(tmp.getRoot(), "tools.generator.db.GenMDB", "-xml", "-OLD", "EMPTY", "OLDOUT2", "-o", "out2", "XML",
				"TSTITM");
		assertTrue(new File(tmp.getRoot(), "OUT2/dta/TSTITM.java").exists());
		assertTrue(new File(tmp.getRoot(), "OUT2/def/dTSTITM.java").exists());
	}

	/** XML/TSTITM.xml: the fields, keys and select/omit criterion above, and a varchar field. */
	private void writeXml() throws Exception {
		// Written under the temporary root as XML/TSTITM.xml; the runs name that folder as XML.
		File xml = new File(tmp.getRoot(), "XML/TSTITM.xml");
		xml.getParentFile().mkdirs();
		FileWriter w = new FileWriter(xml);
		w.write("<Table FileType=\"MF\" FileDescription=\"Test items\">\n");
		for (int i = 0; i < FIELDS.length; i++)
			w.write("<Field DHFILE=\"TSTITM\" DHFLDI=\"" + FIELDS[i][0] + "\" DHFLDT=\"" + FIELDS[i][1] + "\" DHFLDB=\""
					+ FIELDS[i][2] + "\" DHFLDD=\"" + FIELDS[i][3] + "\" DHFLDP=\"" + FIELDS[i][4] + "\" DHFOBO=\"" + (i + 1)
					+ "\"/>\n");
		// BTTEXT, type V with 104 bytes, exists only in the XML form; it is why fields ends with B
		// | 104 and the record gets a TEXT array.
		w.write("<Field DHFILE=\"TSTITM\" DHFLDI=\"BTTEXT\" DHFLDT=\"V\" DHFLDB=\"104\" DHFLDD=\"0\" DHFLDP=\"0\" DHFOBO=\"6\"/>\n");
		for (int i = 0; i < KEYS.length; i++)
			w.write("<View APFILE=\"" + KEYS[i][0] + "\" APKEYF=\"" + KEYS[i][1] + "\" APKSEQ=\"" + KEYS[i][2]
					+ "\" APUNIQ=\"" + KEYS[i][3] + "\" APKEYN=\"" + KEYS[i][4] + "\" APJOIN=\"N\" APNSCO=\"1\"/>\n");
		w.write("<SelectOmit SOFILE=\"TSTITM10\" SOPJVL=\"1\" SORULE=\"O\" SOCOMP=\"EQ\" SOVALU=\"'X'\" SOFLD=\"BTSTAT\"/>\n");
		w.write("</Table>\n");
		w.close();
	}

	/**
	 * The options of the ODBC data source CASJDTA (the server's database, library CASJDTA, where
	 * the unqualified design tables of the CASE form are), then command.
	 */
	public static String[] casjdta(String... command) throws Exception {
		Properties settings = new Properties();
		// The database settings come from MOVEX.properties on the class path.
		InputStream in = GenMDBTest.class.getResourceAsStream("/mvx/res/MOVEX.properties");
		settings.load(in);
		in.close();
		String[] args = new String[command.length + 3];
		// Only the first /MVXJDTA in the URL becomes /CASJDTA; a URL without it is passed on
		// unchanged.
		args[0] = "-Dodbc.CASJDTA=" + settings.getProperty("db.con.url").replaceFirst("/MVXJDTA", "/CASJDTA");
		args[1] = "-Dodbc.CASJDTA.user=" + settings.getProperty("db.con.user");
		args[2] = "-Dodbc.CASJDTA.password=" + settings.getProperty("db.con.password");
		// The command follows the three options unchanged, from index 3.
		System.arraycopy(command, 0, args, 3, command.length);
		return args;
	}

	/**
	 * The generated classes don't exist when this test compiles, so their methods are reached by
	 * reflection. The first public method with this name and argument count is invoked, whatever
	 * its parameter types. The no-argument setITNO returns the field's MvxString, which callers
	 * then fill.
	 */
	static Object call(Object o, String name, Object... args) throws Exception {
		Method[] m = o.getClass().getMethods();
		for (int i = 0; i < m.length; i++)
			if (m[i].getName().equals(name) && m[i].getParameterTypes().length == args.length)
				return m[i].invoke(o, args);
		throw new NoSuchMethodException(name);
	}
}
