package mvx.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.Test;

import mvx.db.common.AggregateResult;
import mvx.db.common.GenericMDB;
import mvx.db.common.RamDbTable;
import mvx.db.dta.CMIFLD;
import mvx.db.dta.CSYSTP;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.MvxString;

/**
 * A program's record access through MvxDBProvider.getMDB and the record classes on MariaDB, one
 * test per job. The SQL tests work on the field layouts of MI program B5TEST in CMIFLD.
 */
public class RecordFilesTest {

	static final String[] TRANSACTIONS = { "Add", "Get", "Lst" };

	/** CMIFLD positioned on program B5TEST, transaction trnm, direction I. */
	public static CMIFLD layout(MvxSession s, String trnm) {
		CMIFLD f = (CMIFLD) s.getMDB("CMIFLD");
		f.clear();
		f.setMINM().moveLeftPad("B5TEST");
		f.setTRNM().moveLeftPad(trnm);
		f.setTRTP('I');
		return f;
	}

	/** Program B5TEST anew: fields A1-A3, G1-G3, L1-L3 at 10, 20, 30 of length 1-3. */
	public static CMIFLD fill(MvxSession s) {
		CMIFLD f = layout(s, "");
		f.DELET("10", f.getKey("10", 1));
		for (int t = 0; t < TRANSACTIONS.length; t++)
			for (int i = 1; i <= 3; i++) {
				layout(s, TRANSACTIONS[t]);
				f.setFLNM().moveLeftPad(TRANSACTIONS[t].charAt(0) + "" + i);
				f.setFRPO(10 * i);
				f.setLENG(i);
				f.WRITE("10");
			}
		return f;
	}

	@AfterClass
	public static void removeProgram() throws Exception {
		sql("DELETE FROM MVXJDTA.CMIFLD WHERE MFMINM = 'B5TEST'");
	}

	public static String field(CMIFLD f) {
		return f.getFLNM().toStringRTrim() + " ";
	}

	@Test(timeout = 60000)
	public void positionAndReadForwardAndBackwardByAPartialKey() throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				CMIFLD f = fill(s);
				StringBuffer sb = new StringBuffer();
				layout(s, "Get");
				f.SETLL("10", f.getKey("10", 3));
				while (f.READE("10", f.getKey("10", 3)))
					sb.append(field(f));
				layout(s, "Get");
				f.SETGT("10", f.getKey("10", 3));
				while (f.REDPE("10", f.getKey("10", 3)))
					sb.append(field(f));
				layout(s, "Add");
				f.SETGT("10", f.getKey("10", 3));
				f.READ("10");
				sb.append(field(f));
				layout(s, "Lst");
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
				layout(s, "Lst").setFRPO(20);
				assertTrue(f.CHAIN("10", f.getKey("10")));
				assertEquals("L2", f.getFLNM().toStringRTrim());
				assertEquals(2, f.getLENG());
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
				layout(s, "Upd").setFRPO(10);
				f.setFLNM().moveLeftPad("U1");
				assertTrue(f.WRITE("10"));
				try {
					f.WRITE("10");
					fail("duplicate key written");
				} catch (RuntimeException e) {
					assertTrue(e.getMessage(), e.getMessage().startsWith("FND0028"));
				}
				layout(s, "Upd").setFRPO(10);
				assertTrue(f.CHAIN_LOCK("10", f.getKey("10")));
				f.setLENG(9);
				assertTrue(f.UPDAT("10"));
				layout(s, "Upd").setFRPO(10);
				assertTrue(f.CHAIN("10", f.getKey("10")));
				assertEquals(9, f.getLENG());
				assertTrue(f.CHAIN_LOCK("10", f.getKey("10")));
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
				q.append("SELECT * FROM CMIFLD10 WHERE MFMINM = 'B5TEST' AND MFLENG >= 2");
				s.OPNQUERY("CMIFLD10", q);
				CMIFLD f = (CMIFLD) s.getMDB("CMIFLD");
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
				assertEquals(3, f.count("10", f.getKey("10", 3)));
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
				assertTrue(s.CRTDUPOBJ("CMIFLD", null, "QTEMP", false));
				CMIFLD f = layout(s, "Ram");
				assertEquals(GenericMDB.MDB_STRAT_RAMDB, f.getStratType());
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
				assertEquals(GenericMDB.MDB_STRAT_CACHEDB, p.getStratType());
				p.setCONO(1);
				p.setDIVI().moveLeftPad("B5");
				p.setSTCO().moveLeftPad("CACHED");
				p.DELET("00", p.getKey("00"));
				p.setRGDT(20240101);
				p.WRITE("00");
				p.clear();
				p.setCONO(1);
				p.setDIVI().moveLeftPad("B5");
				p.setSTCO().moveLeftPad("CACHED");
				assertTrue(p.CHAIN("00", p.getKey("00")));
				sql("DELETE FROM MVXJDTA.CSYSTP WHERE SPCONO = 1 AND SPDIVI = 'B5'");
				p.setRGDT(0);
				assertTrue("from the cache", p.CHAIN("00", p.getKey("00")));
				assertEquals(20240101, p.getRGDT());
			}
		});
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				CSYSTP p = (CSYSTP) s.getMDB("CSYSTP");
				p.setCONO(1);
				p.setDIVI().moveLeftPad("B5");
				p.setSTCO().moveLeftPad("CACHED");
				assertFalse("another job's cache", p.CHAIN("00", p.getKey("00")));
			}
		});
	}

	/** Runs an SQL statement past the server, on the database of MOVEX.properties. */
	public static void sql(String statement) throws Exception {
		MvxDirectoryShim d = MvxDirectoryProvider.getDirectory();
		Connection c = DriverManager.getConnection(d.getDbUrl(), d.getDbConUser(), d.getDbConPassword());
		try {
			c.createStatement().executeUpdate(statement);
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
				String tables = lines(RamDbTable.SELECT("q"));
				assertTrue(tables, tables.indexOf("CMIFLD: 1 records") > 0);
				String rows = lines(RamDbTable.SELECT("q select mfflnm,mftrnm from cmifld.10"));
				assertTrue(rows, rows.indexOf("Q1") > 0 && rows.indexOf("Lst") > 0);
			}
		});
	}

	public static String lines(Iterator i) {
		StringBuffer sb = new StringBuffer();
		while (i != null && i.hasNext())
			sb.append(i.next()).append('\n');
		return sb.toString();
	}
}
