/*
 * Tests record access through MvxSession and the generated record classes against the database.
 * Most tests first rebuild the CMIFLD rows of program RECTEST with fill, then on that layout
 * exercise keyed reads forward and backward, chains, writes with duplicate checks, locked update
 * and delete, open queries, counts and aggregates, and RAM and cached tables. The sql helper runs
 * plain JDBC statements to set up and check rows outside the record layer. The job tests share one
 * BackEnd that job starts on first use; job writes a command row into CJBCMD, runs RemoteJob as a
 * child JVM and polls until that row reports DONE. removeProgram, after all tests, deletes the
 * RECTEST rows, stops any back end and removes REC% command rows.
 */
package mvx.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Iterator;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mvx.bci.BackEnd;
import mvx.db.common.AggregateResult;
import mvx.db.common.GenericMDB;
import mvx.db.common.RamDbTable;
import mvx.db.dta.CMIFLD;
import mvx.db.dta.CSYSTP;
import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.MvxString;
import tools.GenJobs;
import tools.generator.db.GenMDBTest;

/**
 * A program's record access through MvxDBProvider.getMDB and the record classes on MariaDB, one
 * test per job. The SQL tests work on the field layouts of MI program RECTEST in CMIFLD. The job
 * tests at the end run program mvx.app.tst.TSTREAD as a batch job on a back end.
 */
public class RecordFilesTest {

	/**
	 * Gives each test a fresh directory, which holds the XML source and the generator output of
	 * the join test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The first letter of each name becomes the field name prefix A, G or L, and fill writes the
	 * groups in this order.
	 */
	static final String[] TRANSACTIONS = { "Add", "Get", "Lst" };

	/** CMIFLD positioned on program RECTEST, transaction trnm, direction I. */
	public static CMIFLD layout(MvxSession s, String trnm) {
		// The tests call layout again and keep using an earlier reference, so they rely on getMDB
		// handing back the same record object within a session.
		CMIFLD f = (CMIFLD) s.getMDB("CMIFLD");
		// Clearing first keeps FLNM, FRPO and LENG from an earlier read out of the next key or
		// written record.
		f.clear();
		f.setMINM().moveLeftPad("RECTEST");
		f.setTRNM().moveLeftPad(trnm);
		f.setTRTP('I');
		return f;
	}

	/** Program RECTEST anew: fields A1-A3, G1-G3, L1-L3 at 10, 20, 30 of length 1-3. */
	public static CMIFLD fill(MvxSession s) {
		// With an empty transaction, the one-field key holds only the program name, so the DELET
		// removes every RECTEST row and fill starts from nothing, whatever earlier tests left.
		CMIFLD f = layout(s, "");
		f.DELET("10", f.getKey("10", 1));
		for (int t = 0; t < TRANSACTIONS.length; t++)
			for (int i = 1; i <= 3; i++) {
				// Re-running layout before each write blanks the record, so each row carries only
				// the fields set here.
				layout(s, TRANSACTIONS[t]);
				// For t = 1 (Get) and i = 2 this writes name G2 at position 20 with length 2; the
				// loops write nine rows in all.
				f.setFLNM().moveLeftPad(TRANSACTIONS[t].charAt(0) + "" + i);
				f.setFRPO(10 * i);
				f.setLENG(i);
				f.WRITE("10");
			}
		return f;
	}

	@AfterClass
	public static void removeProgram() throws Exception {
		sql("DELETE FROM MVXJDTA.CMIFLD WHERE MFMINM = 'RECTEST'");
		// Non-null only when a job test ran.
		if (backEnd != null)
			backEnd.stop(LOG);
		// The job users all start with REC, so this removes their command rows.
		sql("DELETE FROM MVXJDTA.CJBCMD WHERE CMBJNO LIKE ?", "REC%");
	}

	public static String field(CMIFLD f) {
		// The trailing space separates names when they are appended, giving strings such as "G1 G2
		// ".
		return f.getFLNM().toStringRTrim() + " ";
	}

	@Test(timeout = 60000)
	public void positionAndReadForwardAndBackwardByAPartialKey() throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				CMIFLD f = fill(s);
				StringBuffer sb = new StringBuffer();
				layout(s, "Get");
				// The three-field key (RECTEST, Get, I) positions before the first Get row, and
				// READE reads while the key stays equal: G1 G2 G3 in position order.
				f.SETLL("10", f.getKey("10", 3));
				while (f.READE("10", f.getKey("10", 3)))
					sb.append(field(f));
				layout(s, "Get");
				// SETGT positions past the last Get row, and REDPE reads backward while the key
				// matches: G3 G2 G1.
				f.SETGT("10", f.getKey("10", 3));
				while (f.REDPE("10", f.getKey("10", 3)))
					sb.append(field(f));
				layout(s, "Add");
				// Past the Add group, a READ with no key returns the next row, the first Get row
				// G1, since Add sorts before Get.
				f.SETGT("10", f.getKey("10", 3));
				f.READ("10");
				sb.append(field(f));
				layout(s, "Lst");
				// Positioned at the first Lst row, READP steps back onto the last Get row, G3.
				f.SETLL("10", f.getKey("10", 3));
				f.READP("10");
				sb.append(field(f));
				assertEquals("G1 G2 G3 G3 G2 G1 G1 G3 ", sb.toString());
			}
		});
	}

	@Test(timeout = 60000)
	public void chainByFullKey() throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				CMIFLD f = fill(s);
				// Position 20 completes the full key, which matches only L2, whose length fill set
				// to 2.
				layout(s, "Lst").setFRPO(20);
				assertTrue(f.CHAIN("10", f.getKey("10")));
				assertEquals("L2", f.getFLNM().toStringRTrim());
				assertEquals(2, f.getLENG());
				// No row was written at position 25, so the chain fails.
				layout(s, "Lst").setFRPO(25);
				assertFalse(f.CHAIN("10", f.getKey("10")));
			}
		});
	}

	@Test(timeout = 60000)
	public void writeUpdateAndDeleteARecord() throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				CMIFLD f = fill(s);
				// Upd is not one of fill's transactions, and fill removed any earlier Upd row, so
				// the first write succeeds.
				layout(s, "Upd").setFRPO(10);
				f.setFLNM().moveLeftPad("U1");
				assertTrue(f.WRITE("10"));
				try {
					// A second write with the same key must throw a RuntimeException whose message
					// starts with FND0028.
					f.WRITE("10");
					fail("duplicate key written");
				} catch (RuntimeException e) {
					assertTrue(e.getMessage(), e.getMessage().startsWith("FND0028"));
				}
				layout(s, "Upd").setFRPO(10);
				// The locked read takes a lock through the transaction server started by Sessions;
				// UPDAT then writes back the record read here.
				assertTrue(f.CHAIN_LOCK("10", f.getKey("10")));
				f.setLENG(9);
				assertTrue(f.UPDAT("10"));
				// Re-running layout clears LENG, so the 9 asserted next must come from the
				// database.
				layout(s, "Upd").setFRPO(10);
				assertTrue(f.CHAIN("10", f.getKey("10")));
				assertEquals(9, f.getLENG());
				assertTrue(f.CHAIN_LOCK("10", f.getKey("10")));
				// Without a key, DELET removes the record read by the preceding locked chain.
				f.DELET("10");
				assertFalse(f.CHAIN("10", f.getKey("10")));
			}
		});
	}

	@Test(timeout = 60000)
	public void readThroughAnOpenQueryFileWithASelection() throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				fill(s);
				MvxString q = new MvxString(100);
				// Of fill's nine rows, MFLENG >= 2 keeps the six of length 2 and 3.
				q.append("SELECT * FROM CMIFLD10 WHERE MFMINM = 'RECTEST' AND MFLENG >= 2");
				s.OPNQUERY("CMIFLD10", q);
				CMIFLD f = (CMIFLD) s.getMDB("CMIFLD");
				// SETLL with no key starts at the beginning, and the reads follow lf 10 order: A,
				// G, L, then position.
				f.SETLL("10");
				StringBuffer sb = new StringBuffer();
				while (f.READ("10"))
					sb.append(field(f));
				s.CLOF("CMIFLD");
				assertEquals("A2 A3 G2 G3 L2 L3 ", sb.toString());
			}
		});
	}

	@Test(timeout = 60000)
	public void countAndAggregateAColumn() throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				CMIFLD f = fill(s);
				layout(s, "Get");
				// Key (RECTEST, Get, I) matches the three Get rows.
				assertEquals(3, f.count("10", f.getKey("10", 3)));
				// The one-field key covers all nine rows; the lengths are 1, 2 and 3 in each
				// group, so count 9, min 1, max 3, sum 3 × (1 + 2 + 3) = 18.
				AggregateResult a = f.aggregate("10", "MFLENG", f.getKey("10", 1));
				assertEquals(9, a.getCount());
				assertEquals(1, a.getMinLong());
				assertEquals(3, a.getMaxLong());
				assertEquals(18, a.getSum(), 0);
			}
		});
	}

	@Test(timeout = 60000)
	public void aRamTableHoldsItsRecordsInTheJob() throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				// Duplicating CMIFLD into QTEMP makes this session's CMIFLD a RAM table, as the
				// strategy check confirms.
				assertTrue(s.CRTDUPOBJ("CMIFLD", null, "QTEMP", false));
				CMIFLD f = layout(s, "Ram");
				assertEquals(GenericMDB.MDB_STRAT_RAMDB, f.getStratType());
				// Writing R3, R2, R1 in reverse shows that READE returns key order, not insertion
				// order.
				for (int i = 3; i > 0; i--) {
					layout(s, "Ram").setFRPO(i);
					f.setFLNM().moveLeftPad("R" + i);
					f.WRITE("10");
				}
				layout(s, "Ram");
				f.SETLL("10", f.getKey("10", 3));
				StringBuffer sb = new StringBuffer();
				while (f.READE("10", f.getKey("10", 3)))
					sb.append(field(f));
				assertEquals("R1 R2 R3 ", sb.toString());
			}
		});
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				// The new job has no copy in QTEMP and nothing was written to the database, so no
				// Ram row is found.
				CMIFLD f = layout(s, "Ram");
				assertFalse("not in the database", f.CHAIN("10", f.getKey("10", 3)));
			}
		});
	}

	/** CSYSTP is in the db.con.cache list of MOVEX.properties. */
	@Test(timeout = 60000)
	public void aCachedTableIsReadFromRamOnceLoaded() throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) throws Exception {
				CSYSTP p = (CSYSTP) s.getMDB("CSYSTP");
				// CSYSTP is configured as cached, so its record uses the cache strategy.
				assertEquals(GenericMDB.MDB_STRAT_CACHEDB, p.getStratType());
				p.setCONO(1);
				p.setDIVI().moveLeftPad("RAM");
				p.setSTCO().moveLeftPad("CACHED");
				// Removing a row left by an earlier run keeps the WRITE from hitting a duplicate
				// key.
				p.DELET("00", p.getKey("00"));
				p.setRGDT(20240101);
				p.WRITE("00");
				p.clear();
				p.setCONO(1);
				p.setDIVI().moveLeftPad("RAM");
				p.setSTCO().moveLeftPad("CACHED");
				assertTrue(p.CHAIN("00", p.getKey("00")));
				// The JDBC delete bypasses the cache, so the next chain can succeed only by
				// reading the cached row.
				sql("DELETE FROM MVXJDTA.CSYSTP WHERE SPCONO = 1 AND SPDIVI = 'RAM'");
				// Zeroing RGDT first shows that 20240101 in the last assert came from that read.
				p.setRGDT(0);
				assertTrue("from the cache", p.CHAIN("00", p.getKey("00")));
				assertEquals(20240101, p.getRGDT());
			}
		});
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				CSYSTP p = (CSYSTP) s.getMDB("CSYSTP");
				p.setCONO(1);
				p.setDIVI().moveLeftPad("RAM");
				p.setSTCO().moveLeftPad("CACHED");
				// The second job has its own cache, and the row is gone from the database, so the
				// chain fails.
				assertFalse("another job's cache", p.CHAIN("00", p.getKey("00")));
			}
		});
	}

	/**
	 * Runs an SQL statement with its values past the server, on the database of MOVEX.properties;
	 * gives the first column of the first row of a query (null when none).
	 */
	public static String sql(String statement, Object... values) throws Exception {
		MvxDirectoryShim d = MvxDirectoryProvider.getDirectory();
		// Each call opens its own connection and closes it in finally, so under JDBC's default
		// auto-commit each statement commits on its own.
		Connection c = DriverManager.getConnection(d.getDbUrl(), d.getDbConUser(), d.getDbConPassword());
		try {
			PreparedStatement ps = c.prepareStatement(statement);
			// JDBC parameters are 1-based.
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			// A false result means an update count rather than a result set, so there is no value
			// to return.
			if (!ps.execute())
				return null;
			ResultSet rs = ps.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			c.close();
		}
	}

	/** The console's Q command as MvxKbdMonitor passes it on. */
	@Test(timeout = 60000)
	public void theConsoleQCommandListsARamTable() throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				s.CRTDUPOBJ("CMIFLD", null, "QTEMP", false);
				CMIFLD f = layout(s, "Lst");
				f.setFLNM().moveLeftPad("Q1");
				f.WRITE("10");
				// With "q" alone the output lists the RAM tables and their record counts; indexOf
				// > 0 requires the text past the first character.
				String tables = lines(RamDbTable.SELECT("q"));
				assertTrue(tables, tables.indexOf("CMIFLD: 1 records") > 0);
				// Selects two columns from lf 10 of the RAM table; both values written above must
				// appear.
				String rows = lines(RamDbTable.SELECT("q select mfflnm,mftrnm from cmifld.10"));
				assertTrue(rows, rows.indexOf("Q1") > 0 && rows.indexOf("Lst") > 0);
			}
		});
	}

	public static String lines(Iterator i) {
		StringBuffer sb = new StringBuffer();
		// A null iterator gives an empty string.
		while (i != null && i.hasNext())
			sb.append(i.next()).append('\n');
		return sb.toString();
	}

	// ---------------------------------------------------------------- programs run as jobs

	static final File LOG = new File("target/recordfiles-backend.log");

	/** The back end of the job tests, started for the first of them, and its batch port. */
	static BackEnd backEnd;
	static int batchPort;

	/**
	 * Runs program TSTREAD as a batch job of user through mvx.os.wm.RemoteJob, on a back end as the
	 * README starts it (with a batch subsystem), and gives its command record once it is done.
	 */
	static String job(String user, String command) throws Exception {
		if (backEnd == null) {
			// Opening a socket on port 0 and closing it yields a free port for the back end's
			// batch dispatcher.
			ServerSocket s = new ServerSocket(0);
			batchPort = s.getLocalPort();
			s.close();
			// Started once and kept in the static field for later job tests; removeProgram stops
			// it.
			backEnd = new BackEnd(LOG, "-Dboot.batchdispatcher.batch.port:" + batchPort, "-strsb");
		}
		sql("DELETE FROM MVXJDTA.CJBCMD WHERE CMBJNO = ?", user);
		// The command row is keyed by the job user, and CMQCMD carries the command the job reads.
		sql("INSERT INTO MVXJDTA.CJBCMD (CMBJNO, CMQCMD, CMRGDT, CMRGTM) VALUES (?, ?, 0, 0)", user, command);
		// Runs RemoteJob in a child JVM with this JVM's Java and class path, handing it the batch
		// port, program TSTREAD and the user; inheritIO shows its output with the test's.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "mvx.os.wm.RemoteJob", "-p" + batchPort, "TSTREAD", user)
				.inheritIO().start();
		// The submit must end with exit code 0 before polling starts.
		assertEquals(0, p.waitFor());
		String done;
		// Re-reads CMQCMD every 200 ms for up to 60 s until it contains " DONE ", then returns the
		// whole record, for example "READ DONE ...".
		for (long end = System.currentTimeMillis() + 60000; (done = sql("SELECT CMQCMD FROM MVXJDTA.CJBCMD WHERE CMBJNO = ?",
				user)).indexOf(" DONE ") < 0; MvxThread.sleepMillis(200))
			assertTrue("no end of job " + user + ", see " + LOG, System.currentTimeMillis() < end);
		return done;
	}

	/** Order heads TSTORH with join lf JA, the heads with their lines, by order and line. */
	static final String XML = "<Table FileType=\"MF\" FileDescription=\"Order heads\">\n"
			+ field("TSTORH", 1, "OHORNO", "A", 7, 0, "") + field("TSTORH", 2, "OHCUNO", "A", 8, 0, "")
			+ field("TSTORHJA", 1, "OHORNO", "A", 7, 0, "TSTORH") + field("TSTORHJA", 2, "OHCUNO", "A", 8, 0, "TSTORH")
			+ field("TSTORHJA", 3, "OLPONR", "P", 2, 3, "TSTORL") + field("TSTORHJA", 4, "OLITNO", "A", 10, 0, "TSTORL")
			+ "<View APFILE=\"TSTORH00\" APKEYF=\"OHORNO\" APKSEQ=\"A\" APUNIQ=\"Y\" APKEYN=\"1\" APJOIN=\"N\" APNSCO=\"1\"/>\n"
			+ "<View APFILE=\"TSTORHJA\" APKEYF=\"OHORNO\" APKSEQ=\"A\" APUNIQ=\"N\" APKEYN=\"1\" APJOIN=\"Y\" APNSCO=\"1\"/>\n"
			+ "<View APFILE=\"TSTORHJA\" APKEYF=\"OLPONR\" APKSEQ=\"A\" APUNIQ=\"N\" APKEYN=\"2\" APJOIN=\"Y\" APNSCO=\"1\"/>\n"
			+ "<Join JNFILE=\"TSTORHJA\" JNJFNM=\"TSTORH\" JNJFD1=\"OHORNO\" JNJTNM=\"TSTORL\" JNJFD2=\"OLORNO\"/>\n</Table>\n";

	/**
	 * Builds one Field element; nr fills DHFOBO, refFile fills DHRFIL and DHFLDP is always 0. For
	 * example field("TSTORH", 1, "OHORNO", "A", 7, 0, "") gives DHFILE "TSTORH", DHFLDI "OHORNO",
	 * DHFLDB "7", DHFOBO "1".
	 */
	static String field(String file, int nr, String name, String type, int bytes, int digits, String refFile) {
		return "<Field DHFILE=\"" + file + "\" DHFLDI=\"" + name + "\" DHFLDT=\"" + type + "\" DHFLDB=\"" + bytes
				+ "\" DHFLDD=\"" + digits + "\" DHFLDP=\"0\" DHFOBO=\"" + nr + "\" DHRFIL=\"" + refFile + "\"/>\n";
	}

	/**
	 * The text before the first space is the table name, which the join test uses to drop each
	 * table.
	 */
	static final String[] TABLES = { "TSTORH (OHORNO CHAR(7), OHCUNO CHAR(8), PRIMARY KEY (OHORNO))",
		"TSTORL (OLORNO CHAR(7), OLITNO CHAR(10), OLPONR DECIMAL(3, 0), PRIMARY KEY (OLORNO, OLPONR))",
		"TSTPA (MPCONO DECIMAL(3, 0), MPITNO CHAR(10), MPTEXT CHAR(20), PRIMARY KEY (MPCONO, MPITNO))",
		"TSTPB (MBCONO DECIMAL(3, 0), MBITNO CHAR(10), MBQTY DECIMAL(7, 0), MBTEXT CHAR(20), PRIMARY KEY (MBCONO, MBITNO))" };

	/**
	 * Each entry is a table and its system column; replacing the space with " WHERE " gives, for
	 * example, DELETE FROM CASJDTA.TFDACP WHERE APSYID = ?.
	 */
	static final String[] DESIGN_TABLES = { "TFDACP APSYID", "TFDBAS ATSYID", "TABDTA XXSYID", "TDOCHL DHSYID", "TFDJOI JNSYID" };

	/** Inserts the values into the columns of table, row after row. */
	static void insert(String table, String columns, Object... values) throws Exception {
		// n is the number of columns, and values are taken n at a time: two columns and six values
		// make three inserts. new char[n - 1] with each "\0" replaced by ", ?" yields n
		// placeholders. If the values don't divide evenly, copyOfRange pads the last row with
		// nulls.
		int n = columns.split(",").length;
		for (int i = 0; i < values.length; i += n)
			sql("INSERT INTO " + table + " (" + columns + ") VALUES (?" + new String(new char[n - 1]).replace("\0", ", ?") + ")",
					Arrays.copyOfRange(values, i, i + n));
	}

	/** Deletes the design rows of system T15. */
	static void deleteDesign() throws Exception {
		for (int i = 0; i < DESIGN_TABLES.length; i++)
			sql("DELETE FROM CASJDTA." + DESIGN_TABLES[i].replace(" ", " WHERE ") + " = ?", "T15");
	}

	/**
	 * The record classes of two join files, TSTORH generated from an XML file and TSTORL from the
	 * design tables, and of the multi-format file TSTMOP from the design tables, read by key in a
	 * job: a head without lines and a line without head are in no join row, the rows of both
	 * record formats come in the key order of the lf.
	 */
	@Test(timeout = 180000)
	public void aJobReadsJoinAndMultiFormatFilesByKey() throws Exception {
		// The data and definition classes of the three files, compiled below and deleted in
		// finally.
		String[] classes = { "dta/TSTORH", "def/dTSTORH", "dta/TSTORL", "def/dTSTORL", "dta/TSTMOP", "def/dTSTMOP" };
		GenJobs.designTables().close();
		try {
			// Order lines TSTORL with join lf JA (the lines with the customer of their head, by
			// item), and TSTMOP, lf 00 over the record formats TSTPA and TSTPB, which list the
			// keys each in the names of their own field prefixes.
			deleteDesign();
			insert("CASJDTA.TFDACP", "APSYID, APFILE, APFTYP, APKEYF, APKSEQ, APUNIQ, APKEYN, APJOIN, APNSCO, APBOF, FXFILE",
					"T15", "TSTORL", "P", "", "", "", 0, "", 1, "", "",
					"T15", "TSTORL00", "L", "OLORNO", "A", "Y", 1, "N", 1, "", "",
					"T15", "TSTORL00", "L", "OLPONR", "A", "Y", 2, "N", 1, "", "",
					"T15", "TSTORLJA", "L", "OLITNO", "A", "N", 1, "Y", 1, "", "",
					"T15", "TSTORLJA", "L", "OLORNO", "A", "N", 2, "Y", 1, "", "",
					"T15", "TSTMOP00", "L", "MPCONO", "A", "N", 1, "N", 2, "TSTPA", "TSTPA",
					"T15", "TSTMOP00", "L", "MPITNO", "A", "N", 2, "N", 2, "TSTPA", "TSTPA",
					"T15", "TSTMOP00", "L", "MBCONO", "A", "N", 1, "N", 2, "TSTPB", "TSTPB",
					"T15", "TSTMOP00", "L", "MBITNO", "A", "N", 2, "N", 2, "TSTPB", "TSTPB");
			insert("CASJDTA.TFDBAS", "ATSYID, ATFILE, ATNOMB", "T15", "TSTORL", 1, "T15", "TSTMOP00", 1);
			insert("CASJDTA.TABDTA", "XXSYID, XXVERS, XXTABN, XXTABS, XXTABT", "T15", 11, "TSTORL", "TS15", "MVXJDTA");
			insert("CASJDTA.TDOCHL", "DHSYID, DHFILE, DHFTYP, DHFOBO, DHFLDI, DHFLDT, DHFLDB, DHFLDD, DHFLDP, DHRFIL",
					"T15", "TSTORL", "F", 1, "OLORNO", "A", 7, 0, 0, "",
					"T15", "TSTORL", "F", 2, "OLITNO", "A", 10, 0, 0, "",
					"T15", "TSTORL", "F", 3, "OLPONR", "P", 2, 3, 0, "",
					"T15", "TSTORLJA", "L", 1, "OLITNO", "A", 10, 0, 0, "TSTORL",
					"T15", "TSTORLJA", "L", 2, "OLORNO", "A", 7, 0, 0, "TSTORL",
					"T15", "TSTORLJA", "L", 3, "OHCUNO", "A", 8, 0, 0, "TSTORH",
					"T15", "TSTPA", "F", 1, "MPCONO", "P", 2, 3, 0, "",
					"T15", "TSTPA", "F", 2, "MPITNO", "A", 10, 0, 0, "",
					"T15", "TSTPA", "F", 3, "MPTEXT", "A", 20, 0, 0, "",
					"T15", "TSTPB", "F", 1, "MBCONO", "P", 2, 3, 0, "",
					"T15", "TSTPB", "F", 2, "MBITNO", "A", 10, 0, 0, "",
					"T15", "TSTPB", "F", 3, "MBQTY", "P", 4, 7, 0, "",
					"T15", "TSTPB", "F", 4, "MBTEXT", "A", 20, 0, 0, "");
			insert("CASJDTA.TFDJOI", "JNSYID, JNFILE, JNJFNM, JNJFD1, JNJTNM, JNJFD2, JNJFRM, JNJTO",
					"T15", "TSTORLJA", "TSTORL", "OLORNO", "TSTORH", "OHORNO", 1, 2);
			// The -xml run of the generator reads TSTORH from this XML directory under the
			// temporary root.
			File xml = new File(tmp.getRoot(), "XML/TSTORH.xml");
			xml.getParentFile().mkdirs();
			FileWriter w = new FileWriter(xml);
			w.write(XML);
			w.close();
			GenJobs.run(tmp.getRoot(), "tools.generator.db.GenMDB", "-xml", "-o", "gen", "XML", "TSTORH");
			GenJobs.run(tmp.getRoot(), GenMDBTest.casjdta("tools.generator.db.GenMDB", "-o", "gen", "-s", "T15", "CASJDTA", "TST"));
			// compile returns "" on success, so a failure shows the compiler messages in the
			// assertion.
			for (int i = 0; i < classes.length; i++)
				assertEquals(classes[i], "", compile(new File(tmp.getRoot(), "GEN/" + classes[i] + ".java")));
			for (int i = 0; i < TABLES.length; i++) {
				// Dropping before creating lets the test run again after an aborted run.
				sql("DROP TABLE IF EXISTS MVXJDTA." + TABLES[i].substring(0, TABLES[i].indexOf(' ')));
				sql("CREATE TABLE MVXJDTA." + TABLES[i]);
			}
			// ORD4 is a head without lines and ORD3 a line without a head, so neither shows in any
			// join row.
			insert("MVXJDTA.TSTORH", "OHORNO, OHCUNO", "ORD1", "CUST1", "ORD2", "CUST2", "ORD4", "CUST4");
			insert("MVXJDTA.TSTORL", "OLORNO, OLITNO, OLPONR", "ORD2", "ITEM-A", 2, "ORD1", "ITEM-B", 3, "ORD3", "ITEM-A", 1,
					"ORD2", "ITEM-B", 1, "ORD1", "ITEM-A", 1);
			// The company 2 row must not appear in the company 1 read of TSTMOP.
			insert("MVXJDTA.TSTPA", "MPCONO, MPITNO, MPTEXT", 1, "A3", "THREE-A", 2, "A1", "OTHER", 1, "A1", "ONE-A");
			insert("MVXJDTA.TSTPB", "MBCONO, MBITNO, MBQTY, MBTEXT", 1, "A4", 7, "FOUR-B", 1, "A2", 5, "TWO-B");

			// The rows of ORD2 come with their customer, lines by OLPONR 1 then 2, and ORD3 and
			// ORD4 never appear.
			assertEquals("READ DONE ORD2,CUST2,1,ITEM-B;ORD2,CUST2,2,ITEM-A; true ORD2,CUST2,2,ITEM-A;"
					+ " ORD2,CUST2,2,ITEM-A;ORD2,CUST2,1,ITEM-B;ORD1,CUST1,3,ITEM-B;ORD1,CUST1,1,ITEM-A;",
					job("RECJOIN1", "READ TSTORH JA ORD2"));
			assertEquals("READ DONE ITEM-A,ORD1,CUST1;ITEM-A,ORD2,CUST2; true ITEM-A,ORD2,CUST2;"
					+ " ITEM-A,ORD2,CUST2;ITEM-A,ORD1,CUST1;", job("RECJOIN2", "READ TSTORL JA ITEM-A"));
			// TSTPA and TSTPB rows interleave by item A1 to A4, as lf 00 orders the two formats
			// together.
			assertEquals("READ DONE 1,A1,ONE-A;1,A2,TWO-B;1,A3,THREE-A;1,A4,FOUR-B; true 1,A4,FOUR-B;"
					+ " 1,A4,FOUR-B;1,A3,THREE-A;1,A2,TWO-B;1,A1,ONE-A;", job("RECMULTI", "READ TSTMOP 00 1"));
		} finally {
			deleteDesign();
			for (int i = 0; i < TABLES.length; i++)
				sql("DROP TABLE IF EXISTS MVXJDTA." + TABLES[i].substring(0, TABLES[i].indexOf(' ')));
			for (int i = 0; i < classes.length; i++)
				new File("target/test-classes/mvx/db/" + classes[i] + ".class").delete();
		}
	}

	/** Compiles a generated class onto the test class path, where the back end loads it by name. */
	static String compile(File src) {
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		// The compiler's output and errors both go to msg; classes land in target/test-classes,
		// where the back end loads them.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, msg, msg, "-d", "target/test-classes", "-cp",
				"target/classes", "--release", "8", "-nowarn", src.getPath());
		return rc == 0 ? "" : msg.toString();
	}

	/**
	 * CSYSTP is in the db.con.cache list: each job of a subsystem reads it through its own cache,
	 * and an update of a row that its cache does not hold goes to the database.
	 */
	@Test(timeout = 180000)
	public void twoJobsOfASubsystemReadACachedTable() throws Exception {
		sql("DELETE FROM MVXJDTA.CSYSTP WHERE SPCONO = 1 AND SPDIVI = ?", "CAC");
		for (int i = 1; i <= 3; i++)
			sql("INSERT INTO MVXJDTA.CSYSTP (SPCONO, SPDIVI, SPSTCO, SPRGDT, SPRGTM) VALUES (1, ?, ?, ?, 0)", "CAC", "S" + i,
					20240100 + i);
		try {
			Sessions.run(new Sessions.Body() {
				public void run(MvxSession s) {
					CSYSTP p = (CSYSTP) s.getMDB("CSYSTP");
					p.setCONO(1);
					p.setDIVI().moveLeftPad("CAC");
					p.setSTCO().moveLeftPad("S1");
					assertTrue(p.CHAIN("00", p.getKey("00")));
					p.setSTCO().moveLeftPad("S3");
					p.SETLL("00", p.getKey("00"));
					// A locked read of S3 before UPDAT; the check below confirms that the update
					// reached the database.
					assertTrue(p.READE_LOCK("00", p.getKey("00")));
					p.setRGDT(20991231);
					assertTrue(p.UPDAT("00"));
				}
			});
			assertEquals("20991231", sql("SELECT SPRGDT FROM MVXJDTA.CSYSTP WHERE SPCONO = 1 AND SPDIVI = ? AND SPSTCO = ?",
					"CAC", "S3"));
			// Both jobs must report the same record, each reading through its own cache.
			assertEquals("CACHE DONE S1;S2;S3; true 20240102", job("RECCACHE1", "CACHE"));
			assertEquals("CACHE DONE S1;S2;S3; true 20240102", job("RECCACHE2", "CACHE"));
		} finally {
			sql("DELETE FROM MVXJDTA.CSYSTP WHERE SPCONO = 1 AND SPDIVI = ?", "CAC");
		}
	}

	/** An open query in an order of its own, not the key order of its lf. */
	@Test(timeout = 180000)
	public void aJobReadsAnOpenQueryInItsOrder() throws Exception {
		sql("DELETE FROM MVXJDTA.CSFOUT WHERE OUBJNO LIKE ?", "REC%");
		for (int i = 1; i <= 5; i++)
			sql("INSERT INTO MVXJDTA.CSFOUT (OUBJNO, OUPRTF, OUSEQN, OUCOPY) VALUES (?, ?, 1, ?)", "RECSEL", "PF" + i, i);
		sql("INSERT INTO MVXJDTA.CSFOUT (OUBJNO, OUPRTF, OUSEQN, OUCOPY) VALUES (?, ?, 1, ?)", "RECOTHER", "PF9", 9);
		try {
			// OUCOPY >= 3 keeps PF3 to PF5, and ORDER BY OUPRTF DESC returns them as PF5, PF4,
			// PF3, not in the key order of lf 00.
			assertEquals("QUERY DONE RECSEL,PF5,1;RECSEL,PF4,1;RECSEL,PF3,1;", job("RECQUERY", "QUERY CSFOUT00 SELECT * FROM"
					+ " CSFOUT00 WHERE OUBJNO = 'RECSEL' AND OUCOPY >= 3 ORDER BY OUPRTF DESC"));
		} finally {
			// Removes the REC% rows even when the job fails.
			sql("DELETE FROM MVXJDTA.CSFOUT WHERE OUBJNO LIKE ?", "REC%");
		}
	}
}
