/*
 * Builds display metadata for program BTS140 under system D14 and runs DSPGen on it. The metadata
 * covers formats, panel fields, subfile line parts and the fields of the referred file CSYNBR; the
 * output is checked against EXPECTED and compiled. A second test loads the compiled class in both
 * char modes and round-trips values between its fields and the MvxRecord that its load and unload
 * use. A third test generates from a view definition XML instead, with an earlier BTS140DSP class
 * on the test class path to give the message ids; both forms must yield the same EXPECTED text.
 */
package tools.generator.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mvx.dsp.common.GenericDSP;
import mvx.util.MvxRecord;
import mvx.util.MvxString;
import tools.GenJobs;
import tools.generator.db.GenMDBTest;

/**
 * DSPGen: the display class of program BTS140, from the display metadata rows and from a view
 * definition XML file; it compiles against GenericDSP. Panel 01: WWCONO, WWITNO, NBNBNR
 * (referring to CSYNBR, message id XNB0001) and the array QT of WWQT01, WWQT02; control format 10
 * of subfile 11, whose line S1LINE holds W1ITNO and W1TX25 (line type 1) or W1NBTY (referring to
 * CSYNBR) and W1TX38 (line type 2), when IN81.
 */
public class DSPGenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Connection db;

	/** What both forms give. */
	private static final String[] EXPECTED = { "public class BTS140DSP extends GenericDSP implements ISETxxWHERE",
		"return \"BTA140\";", "super(WW,formats,new String[]{\"11\"},new String[]{\"10\"},pool,",
		"public CSYNBR CSYNBR_dir;", "CSYNBR_dir = (CSYNBR)WW.getMDB(\"CSYNBR\");",
		"DATA_TYPE_NUMERIC|FIELD_TYPE_MDB|0L<<32|10L<<8", "DATA_TYPE_NUMERIC|FIELD_TYPE_ARRAY|1L<<44|0L<<32|5L<<8",
		"\"XNB0001\"", "formatBuffer.setZoned(CSYNBR_dir.getNBNR(),10);", "formatBuffer.setAlfa(WWITNO);",
		"W1NBTY.moveLeft(CSYNBR_dir.getNBTY());", "if (W1GULT==2){", "S1LINE.setStringAt(2,W1TX38);" };

	@Before
	public void setUp() throws Exception {
		db = GenJobs.designTables();
		clean();
		GenJobs.exec(db, "insert into CASJDTA.TFWWRP (L1SYID, L1VERS, L1FILE, L1FWID) values ('D14', 11, ?, ?)",
				"BTS140", "BTS140");
		// Per format: name, row type field and subfile. Control format BTA14010 owns subfile
		// BTA14011, whose W1GULT picks the line layout.
		Object[][] formats = { { "BTA14001", "", "" }, { "BTA14010", "", "BTA14011" }, { "BTA14011", "W1GULT", "" } };
		for (int i = 0; i < formats.length; i++)
			GenJobs.exec(db, "insert into CASJDTA.TVRECF (DWSYID, DWVERS, DWPGNM, DWRFMT, DWFLDI, DWSFIL)"
					+ " values ('D14', 11, 'BTS140', ?, ?, ?)", formats[i]);
		// Per field: format, name, type, length, digits, position, usage, ref file, ref field,
		// message id, array name and array index. WWQT01 and WWQT02 form array QT at indexes 0 and
		// 1, and W1GULT has usage H, which the second test expects as HIDDEN.
		Object[][] fields = { { "BTA14001", "WWCONO", "S", 3, 3, 1, "B", "", "", "", "", "" },
			{ "BTA14001", "WWITNO", "A", 15, 0, 4, "B", "", "", "", "", "" },
			{ "BTA14001", "NBNBNR", "S", 10, 10, 19, "O", "CSYNBR", "NBNBNR", "XNB0001", "", "" },
			{ "BTA14001", "WWQT01", "S", 5, 5, 29, "B", "", "", "", "QT", "0" },
			{ "BTA14001", "WWQT02", "S", 5, 5, 34, "B", "", "", "", "QT", "1" },
			{ "BTA14010", "WWSTAT", "A", 1, 0, 1, "B", "", "", "", "", "" },
			{ "BTA14011", "S1OPT", "A", 2, 0, 1, "I", "", "", "", "", "" },
			{ "BTA14011", "S1LINE", "A", 40, 0, 3, "O", "", "", "", "", "" },
			{ "BTA14011", "W1GULT", "S", 1, 1, 43, "H", "", "", "", "", "" } };
		for (int i = 0; i < fields.length; i++)
			GenJobs.exec(db, "insert into CASJDTA.TVDFLD (DVSYID, DVVERS, DVPGNM, DVRFMT, DVFLDI, DVFLDT, DVFLDB, DVFLDD,"
					+ " DVPOS1, DVFIOB, DVRFIL, DVRFLD, DVMSID, DVARRN, DVARRI) values ('D14', 11, 'BTS140', ?, ?, ?, ?, ?,"
					+ " ?, ?, ?, ?, ?, ?, ?)", fields[i]);
		// Parts of S1LINE: name, length, start, line type, ref file and ref field. The type 1
		// parts fill 15 + 25 = 40 bytes and the type 2 parts 2 + 38 = 40, the length of S1LINE.
		Object[][] lines = { { "W1ITNO", 15, 0, 1, "", "" }, { "W1TX25", 25, 15, 1, "", "" },
			{ "W1NBTY", 2, 0, 2, "CSYNBR", "NBNBTY" }, { "W1TX38", 38, 2, 2, "", "" } };
		for (int i = 0; i < lines.length; i++)
			GenJobs.exec(db, "insert into CASJDTA.TVSFLD (DSSYID, DSVERS, DSPGNM, DSRFMT, DSFLDQ, DSFLIN, DSFLDT, DSFLDI,"
					+ " DSFLDB, DSPOS1, DSGULT, DSRFIL, DSRFLD) values ('D14', 11, 'BTS140', 'BTA14011', 'S1LINE', '81', 'A',"
					+ " ?, ?, ?, ?, ?, ?)", lines[i]);
		// The referred file CSYNBR: its fields.
		GenJobs.exec(db, "insert into CASJDTA.TFDBAS (ATSYID, ATFILE, ATNOMB) values ('D14', 'CSYNBR', 1)");
		// CSYNBR's fields, with position, type, byte length and digits, so that the NBNBNR and
		// NBNBTY references can be resolved.
		Object[][] refs = { { 1, "NBCONO", "P", 2, 3 }, { 2, "NBNBTY", "A", 2, 0 }, { 3, "NBNBNR", "P", 6, 10 } };
		for (int i = 0; i < refs.length; i++)
			GenJobs.exec(db, "insert into CASJDTA.TDOCHL (DHSYID, DHFILE, DHFTYP, DHFOBO, DHFLDI, DHFLDT, DHFLDB, DHFLDD)"
					+ " values ('D14', 'CSYNBR', 'F', ?, ?, ?, ?, ?)", refs[i]);
	}

	@After
	public void tearDown() throws Exception {
		clean();
		db.close();
		// Removes the earlier class that generatesFromAViewDefinition compiles into
		// target/test-classes.
		new File("target/test-classes/mvx/dsp/obj/BTS140DSP.class").delete();
	}

	private void clean() throws Exception {
		String[] tables = { "TFWWRP L1", "TVRECF DW", "TVDFLD DV", "TVSFLD DS", "TFDBAS AT", "TDOCHL DH" };
		for (int i = 0; i < tables.length; i++) {
			String[] t = tables[i].split(" ");
			// Each table's system-id column is its two-letter prefix followed by SYID.
			GenJobs.exec(db, "delete from CASJDTA." + t[0] + " where " + t[1] + "SYID = ?", "D14");
		}
	}

	@Test
	public void generatesFromDisplayMetadataRows() throws Exception {
		assertGenerated(generateFromRows());
	}

	private File generateFromRows() throws Exception {
		File gen = tmp.newFolder("gen");
		GenJobs.run(tmp.getRoot(), GenMDBTest.casjdta("tools.generator.dsp.DSPGen", "-o", "gen", "-s", "D14", "CASJDTA",
				"BTS140"));
		return new File(gen, "BTS140DSP.java");
	}

	/**
	 * The generated class in both char modes: its fields found by name, values set through the
	 * metadata where its own unload reads them, and read where its own load wrote them.
	 */
	@Test
	public void metadataAccessorsFollowTheGeneratedLayout() throws Exception {
		File src = generateFromRows();
		assertEquals("", GenJobs.compile(src));
		// The loader reads the classes folder beside the source and falls back to the test's own
		// loader for GenericDSP and the runtime.
		URLClassLoader classes = new URLClassLoader(new URL[] { new File(src.getParentFile(), "classes").toURI().toURL() },
				getClass().getClassLoader());
		// charMode is static, shared by every GenericDSP, so it is saved here and restored in
		// finally.
		int mode = GenericDSP.charMode;
		try {
			for (GenericDSP.charMode = 0; GenericDSP.charMode <= 1; GenericDSP.charMode++) {
				GenericDSP dsp = (GenericDSP) classes.loadClass("mvx.dsp.obj.BTS140DSP").newInstance();
				// The subfile of control format 10 resolves to the format index of BTA14011.
				int sfl = dsp.getRecFormatIndex(dsp.getSubFileExt("10"));
				int opt = dsp.getIndexForFieldInFormat(sfl, "S1OPT"), gult = dsp.getIndexForFieldInFormat(sfl, "W1GULT");
				assertEquals("S1OPT", dsp.getFieldName(dsp.getFieldIndex(sfl, opt)));
				assertEquals((int) GenericDSP.HIDDEN, dsp.getDisplayFieldType(sfl, gult));
				assertEquals(2, dsp.getJavaDataType(sfl, gult));
				// Set on the public fields, then packed by load into a record at the positions the
				// metadata gives.
				dsp.getClass().getField("W1GULT").setInt(dsp, 2);
				((MvxString) dsp.getClass().getField("S1LINE").get(dsp)).moveLeftPad("LINE");
				MvxRecord rec = (MvxRecord) dsp.getClass().getMethod("load", int.class).invoke(dsp, sfl);
				assertEquals(2, dsp.getInt(rec, sfl, gult));
				MvxString line = new MvxString(40);
				dsp.getString(rec, line, sfl, dsp.getIndexForFieldInFormat(sfl, "S1LINE"));
				assertEquals("LINE", line.toStringRTrim());
				// The reverse path: values put into the record through the metadata must reach the
				// fields after unload, with "5" padded to the 2 chars of S1OPT.
				dsp.set(rec, -7, sfl, gult);
				dsp.set(rec, new MvxString(2, "5"), sfl, opt);
				dsp.getClass().getMethod("unload", int.class, byte[].class).invoke(dsp, sfl, rec.trimNew());
				assertEquals(-7, dsp.getClass().getField("W1GULT").getInt(dsp));
				assertEquals("5 ", dsp.getClass().getField("S1OPT").get(dsp).toString());
				// Format 0 is panel BTA14001; NBNBNR has 10 digits, and -1234567890 uses all ten
				// plus the sign.
				int nbnr = dsp.getIndexForFieldInFormat(0, "NBNBNR");
				assertEquals(3, dsp.getJavaDataType(0, nbnr));
				dsp.set(rec, -1234567890L, 0, nbnr);
				assertEquals(-1234567890L, dsp.getLong(rec, 0, nbnr));
			}
		} finally {
			GenericDSP.charMode = mode;
			classes.close();
		}
	}

	/**
	 * The view definition of the program, and its display class as compiled before (it gives the
	 * message ids). CSYNBR is described by mvx.db.def.dCSYNBR.
	 */
	@Test
	public void generatesFromAViewDefinition() throws Exception {
		// The generator is given the VIEWS folder; the file sits in its subfolder BT.
		File xml = new File(tmp.newFolder("VIEWS", "BT"), "BTS140.xml");
		FileWriter w = new FileWriter(xml);
		w.write("<Program>\n<Panel Name=\"BTA14001\" Type=\"2\">\n"
				+ "<Field Name=\"NBNBNR\" Type=\"1\" Length=\"10\" Digits=\"10\" RefFile=\"CSYNBR\" RefField=\"NBNBNR\"/>\n"
				+ "<Field Name=\"WWCONO\" Type=\"1\" Length=\"3\" Digits=\"3\"/>\n<Field Name=\"WWITNO\" Type=\"0\" Length=\"15\"/>\n"
				+ "<Field Name=\"WWQT01\" Type=\"1\" Length=\"5\" Digits=\"5\"/>\n<Field Name=\"WWQT02\" Type=\"1\" Length=\"5\" Digits=\"5\"/>\n"
				+ "<Array Name=\"QT\" Fields=\"WWQT01 WWQT02\"/>\n<EntryField Name=\"WWCONO\"/>\n<EntryField Name=\"WWITNO\"/>\n"
				+ "<Caption Name=\"NBNBNR\"/>\n</Panel>\n<Panel Name=\"BTA14010\" Type=\"0\">\n"
				+ "<Field Name=\"WWSTAT\" Type=\"0\" Length=\"1\"/>\n<EntryField Name=\"WWSTAT\"/>\n"
				+ "<List Subfile=\"BTA14011\" RowTypeField=\"W1GULT\">\n<ListView VisibleCondition=\"IN81\">\n"
				+ "<Row><Column Name=\"W1ITNO\" SplitField=\"S1LINE\" SplitSize=\"15\" Width=\"40\" SplitPos=\"0\"/>"
				+ "<Column Name=\"W1TX25\" SplitField=\"S1LINE\" SplitSize=\"25\" Width=\"40\" SplitPos=\"15\"/></Row>\n"
				+ "<Row><Column Name=\"W1NBTY\" SplitField=\"S1LINE\" SplitSize=\"2\" Width=\"40\" SplitPos=\"0\" RefFile=\"CSYNBR\""
				+ " RefField=\"NBNBTY\"/><Column Name=\"W1TX38\" SplitField=\"S1LINE\" SplitSize=\"38\" Width=\"40\" SplitPos=\"2\"/>"
				+ "</Row>\n</ListView>\n</List>\n</Panel>\n<Panel Name=\"BTA14011\" Type=\"1\">\n"
				+ "<Field Name=\"S1LINE\" Type=\"0\" Length=\"40\"/>\n<Field Name=\"S1OPT\" Type=\"0\" Length=\"2\"/>\n"
				+ "<Field Name=\"W1GULT\" Type=\"1\" Length=\"1\" Digits=\"1\"/>\n<EntryField Name=\"S1OPT\"/>\n</Panel>\n</Program>\n");
		w.close();
		// The small earlier class lists NBNBNR with message id XNB0001 in its constructor arrays.
		// Compiled into target/test-classes, it supplies the message id that the XML doesn't
		// carry.
		File old = new File(tmp.getRoot(), "BTS140DSP.java");
		w = new FileWriter(old);
		w.write("package mvx.dsp.obj;\npublic class BTS140DSP extends mvx.dsp.common.GenericDSP {\n"
				+ "public BTS140DSP() { super(new String[] {\"01\"}, null, null, null, new String[] {\"NBNBNR\"}, null,"
				+ " new long[] {DATA_TYPE_NUMERIC|10L<<8}, new long[][] {{OUTPUT}}, null, new String[] {\"XNB0001\"}, null); }\n"
				+ "public String formatName() { return \"BTA140\"; }\n}\n");
		w.close();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "target/test-classes", "-cp",
				"target/classes", "--release", "8", old.getPath()));
		File gen = tmp.newFolder("gen");
		GenJobs.run(tmp.getRoot(), "tools.generator.dsp.DSPGen", "-o", "gen", new File(tmp.getRoot(), "VIEWS").getPath(),
				"BTS140");
		assertGenerated(new File(gen, "BTS140DSP.java"));
	}

	private static void assertGenerated(File src) throws Exception {
		String text = GenJobs.read(src);
		for (int i = 0; i < EXPECTED.length; i++)
			assertTrue(EXPECTED[i] + " in\n" + text, text.indexOf(EXPECTED[i]) >= 0);
		assertEquals("", GenJobs.compile(src));
	}
}
