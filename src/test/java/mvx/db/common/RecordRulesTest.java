/*
 * Checks the rules that record access rests on, using small in-test definitions and the CMIFLD
 * data that RecordFilesTest fills for program RECTEST. The key tests call GenericDef's static
 * compare methods directly on byte arrays built by rec and key. The positioning and update tests
 * run in a session from Sessions.run. Each runs on the SQL table, or on the RAM copy that
 * CRTDUPOBJ into QTEMP puts in place. The select/omit tests create table SOTST through a DALTask,
 * fill it under the SQL strategy and then the RAM strategy, and drop it in a finally block.
 */
package mvx.db.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Test;

import mvx.db.dal.DALTask;
import mvx.db.dta.CMIFLD;
import mvx.db.dta.CSYSTR;
import mvx.runtime.MvxSession;
import mvx.runtime.RecordFilesTest;
import mvx.runtime.Sessions;
import mvx.util.MvxRecord;

/**
 * The rules record access rests on: key comparison, positioning at the edges of a key range on
 * both SQL and RAM tables, select/omit logical files, RAM tables that go to disk, and the
 * record level access backends, which reach the native library (missing here) through the pool.
 */
public class RecordRulesTest {

	/** Fields: A (3 digits), B (4 chars), C (5 digits, 2 decimals); lf 0 keyed A, B; lf 1 C descending, A. */
	static final GenericDef def = new GenericDef() {
		{
			// A field descriptor packs the type from bit 40 up, the decimals from bit 32 and the
			// length below, so C is dec | 2L << 32 | 5.
			long dec = (long) TYPE_DECIMAL << 40;
			init(new long[][] { { dec | 3, 4, dec | 2L << 32 | 5 } }, new String[][] { { "TTA", "TTB", "TTC" } }, null,
				new int[][] { { 0, 1 }, { 2 | KEY_DESCENDING, 0 } }, null, new int[] { 0, 0 },
				new String[] { "00", "10" }, null, null, false, false);
		}
	};

	/**
	 * Record of lf 0's layout with A, B and C set in field order, each at its declared length.
	 */
	static byte[] rec(int a, String b, double c) {
		MvxRecord r = new MvxRecord(def.getRecordSize(0));
		r.set(a, 3);
		r.set(b, 4);
		r.set(c, 5, 2);
		return r.buffer;
	}

	static byte[] key(int a, String b) {
		// Two bytes hold just the 3-digit A, so with b null the key is partial and compKey
		// compares A alone.
		MvxRecord r = new MvxRecord(b == null ? 2 : 10);
		r.set(a, 3);
		if (b != null)
			r.set(b, b.length());
		return r.buffer;
	}

	@Test
	public void keysCompareFieldByFieldInTheOrderOfTheLogicalFile() {
		assertEquals("partial key: first field only", 0, GenericDef.compKey(rec(1, "AB", 0), key(1, null), 0, def));
		assertEquals(0, GenericDef.compKey(rec(1, "AB", 0), key(1, "AB  "), 0, def));
		assertEquals(-1, GenericDef.compKey(rec(1, "AB", 0), key(1, "AC  "), 0, def));
		assertEquals("negative before positive", -1, GenericDef.compKey(rec(-2, "ZZ", 0), key(1, null), 0, def));
		// A hand-built two-byte key which, per the message, must compare equal to a record whose A
		// is 0.
		assertEquals("-0 is 0", 0, GenericDef.compKey(rec(0, "", 0), new byte[] { 0x00, 0x0D }, 0, def));
		byte[] key7 = new byte[3];
		// Key of lf 1 from a record with C = 7; on the descending C a record with C = 5 sorts
		// after it, so compKey gives 1 and compRecord puts C = 9 first (-1).
		def.getUniqueKeyFromRec(rec(1, "", 7), 1, key7);
		assertEquals("descending key", 1, GenericDef.compKey(rec(1, "", 5), key7, 1, def));
		assertEquals(-1, GenericDef.compRecord(rec(1, "", 9), rec(1, "", 5), 1, null, def));
		assertEquals("a null key holds no field", 0, GenericDef.compTwoKeys(null, key7, 1, def));
	}

	@AfterClass
	public static void removeProgram() throws Exception {
		RecordFilesTest.removeProgram();
	}

	/** The same reads at the edges of the key range of program RECTEST, on SQL and on RAM. */
	static String edges(MvxSession s) {
		CMIFLD f = RecordFilesTest.fill(s);
		StringBuffer sb = new StringBuffer();
		RecordFilesTest.layout(s, "Zzz");
		// Each read appends its result, and most also append the field name read, so expected is
		// one token per step.
		f.SETLL("10", f.getKey("10", 3));
		sb.append(f.READE("10", f.getKey("10", 3))).append(' ');
		f.SETLL("10", f.getKey("10", 3));
		sb.append(f.READP("10")).append(RecordFilesTest.field(f));
		RecordFilesTest.layout(s, "Fix");
		f.SETLL("10", f.getKey("10", 3));
		sb.append(f.READ("10")).append(RecordFilesTest.field(f));
		// Positions after the Get row with FRPO 30; the next READ lands on L1, in the next
		// transaction.
		RecordFilesTest.layout(s, "Get").setFRPO(30);
		f.SETGT("10", f.getKey("10"));
		sb.append(f.READ("10")).append(RecordFilesTest.field(f));
		RecordFilesTest.layout(s, "Add").setFRPO(10);
		f.SETLL("10", f.getKey("10"));
		// Nothing equal to the Add key lies before FRPO 10, so REDPE gives false.
		sb.append(f.REDPE("10", f.getKey("10", 3))).append(' ');
		RecordFilesTest.layout(s, "Get").setFRPO(25);
		// No Get row has FRPO 25: CHAIN fails, and the READ that follows it gives false as well.
		sb.append(f.CHAIN("10", f.getKey("10"))).append(' ');
		sb.append(f.READ("10")).append(' ');
		RecordFilesTest.layout(s, "Lst").setFRPO(20);
		f.SETLL("10", f.getKey("10"));
		sb.append(f.READE("10", f.getKey("10"))).append(RecordFilesTest.field(f));
		// The full key still holds FRPO 20, so the READE after L2 finds no more equal rows.
		sb.append(f.READE("10", f.getKey("10")));
		return sb.toString();
	}

	@Test(timeout = 60000)
	public void positioningAtTheEdgesOfAKeyRangeIsTheSameOnSqlAndRam() throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				String expected = "false trueL3 trueG1 trueL1 false false false trueL2 false";
				assertEquals("SQL", expected, edges(s));
				// The same edges run again after this, labelled RAM, and must give the same string
				// as on SQL.
				s.CRTDUPOBJ("CMIFLD", null, "QTEMP", false);
				assertEquals("RAM", expected, edges(s));
			}
		});
	}

	/** SOTST with lf 20 selecting (company 1 and status 10) or (company 2 and status 20). */
	static final GenericDef twoGroups = new SOTST.Def() {
		{
			// Each entry is field index << 16 | operator << 2 | kind; SO_SELECT opens a group and
			// SO_AND adds to it, and the values pair up by position.
			selectOmits[1] = new int[] { 0 << 16 | SO_EQ << 2 | SO_SELECT, 2 << 16 | SO_EQ << 2 | SO_AND,
				0 << 16 | SO_EQ << 2 | SO_SELECT, 2 << 16 | SO_EQ << 2 | SO_AND };
			selectOmitValues[1] = new String[] { "1", "10", "2", "20" };
		}
	};

	static String readLf20(SOTST t) {
		StringBuffer sb = new StringBuffer();
		t.SETLL("20");
		while (t.READ("20"))
			sb.append(t.item());
		return sb.toString();
	}

	/** The items that lf 20 of SOTST, as def describes it, gives of the same records on SQL and RAM. */
	static void selectOmit(final GenericDef def, final String expected) throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				DALTask t = new DALTask();
				t.setGlobalData(s.sessionID, s.sessionName, null, 0);
				t.addDBModifySubTask(DALTask.CREATE_TABLE, "SOTST", def, "MVXJDTA.SOTST", null, null, 0, 0);
				s.transactor.taskManager.exec(t);
				try {
					int[] strategies = { GenericMDB.MDB_STRAT_SQL, GenericMDB.MDB_STRAT_RAMDB };
					for (int i = 0; i < strategies.length; i++) {
						SOTST so = new SOTST();
						so.session = s;
						so.setDef(def);
						so.init(strategies[i]);
						// Records A (1, 10), B (1, 90), C (2, 10) and D (1, 20), written in this
						// order through lf 00.
						so.set(1, "A", "10");
						so.WRITE("00");
						so.set(1, "B", "90");
						so.WRITE("00");
						so.set(2, "C", "10");
						so.WRITE("00");
						so.set(1, "D", "20");
						so.WRITE("00");
						assertEquals("strategy " + strategies[i], expected, readLf20(so));
					}
				} finally {
					// The table is dropped even when an assertion fails, so the next run's
					// CREATE_TABLE starts fresh.
					t.clear();
					t.addDBModifySubTask(DALTask.DELETE_TABLE, "SOTST", null, "MVXJDTA.SOTST", null, null, 0, 0);
					s.transactor.taskManager.exec(t);
				}
			}
		});
	}

	@Test(timeout = 60000)
	public void aSelectOmitLogicalFileTakesTheFirstGroupThatMatches() throws Exception {
		// Default Def: B is omitted for status 90, C is not selected as company 2, leaving AD;
		// with twoGroups only A matches (1, 10), and no record is (2, 20).
		selectOmit(new SOTST.Def(), "AD");
		selectOmit(twoGroups, "A");
	}

	/** FLNM and FRPO of the fields of transaction trnm of program RECTEST, in key order. */
	static String rows(MvxSession s, String trnm) {
		CMIFLD f = RecordFilesTest.layout(s, trnm);
		StringBuffer sb = new StringBuffer();
		f.SETLL("10", f.getKey("10", 3));
		while (f.READE("10", f.getKey("10", 3)))
			sb.append(RecordFilesTest.field(f)).append(f.getFRPO()).append(' ');
		return sb.toString();
	}

	@Test(timeout = 60000)
	public void anUpdateOfARamTableByAKeyWithNoRecordChangesNothing() throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				s.CRTDUPOBJ("CMIFLD", null, "QTEMP", false);
				CMIFLD f = RecordFilesTest.fill(s);
				RecordFilesTest.layout(s, "Get").setFRPO(15);
				// FLNM is changed too, so any write to a wrong row would show up in rows.
				f.setFLNM().moveLeftPad("XX");
				// FRPO 15 has no record, so UPDAT by key returns false and all three Get rows stay
				// as they were.
				assertFalse(f.UPDAT("10", f.getKey("10")));
				assertEquals("G1 10 G2 20 G3 30 ", rows(s, "Get"));
			}
		});
	}

	@Test(timeout = 60000)
	public void anUpdateOfTheFirstRecordOfARamTableMovesItToItsNewKey() throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				s.CRTDUPOBJ("CMIFLD", null, "QTEMP", false);
				CMIFLD f = RecordFilesTest.fill(s);
				RecordFilesTest.layout(s, "Add").setFRPO(10);
				assertTrue(f.CHAIN_LOCK("10", f.getKey("10")));
				// FRPO is a key field, so the update moves A1 from 10 to 25, behind A2.
				f.setFRPO(25);
				assertTrue(f.UPDAT("10"));
				assertEquals("A2 20 A1 25 A3 30 ", rows(s, "Add"));
			}
		});
	}

	@Test(timeout = 120000)
	public void aRamTableGoesToDiskPastItsThresholdAndReadsBackFromIt() throws Exception {
		final String[] file = new String[1];
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				s.CRTDUPOBJ("CMIFLD", null, "QTEMP", false);
				CMIFLD f = RecordFilesTest.layout(s, "Big");
				// 1100 writes in descending FRPO with LENG = i % 7 push the RAM table past its
				// threshold; the read back must still come in ascending key order.
				for (int i = 1100; i > 0; i--) {
					RecordFilesTest.layout(s, "Big").setFRPO(i);
					f.setLENG(i % 7);
					f.WRITE("10");
				}
				String tables = RecordFilesTest.lines(RamDbTable.SELECT("q"));
				// The table list names the disk file as DISK (path); at + 6 skips those six
				// characters up to the path.
				int at = tables.indexOf("DISK (");
				assertTrue(tables, at > 0);
				file[0] = tables.substring(at + 6, tables.indexOf(')', at));
				assertTrue(file[0], new File(file[0]).exists());
				// Record 500 is updated after the move to disk, to check updates too, not only
				// reads.
				RecordFilesTest.layout(s, "Big").setFRPO(500);
				assertTrue(f.CHAIN_LOCK("10", f.getKey("10")));
				f.setLENG(99);
				f.UPDAT("10");
				RecordFilesTest.layout(s, "Big");
				f.SETLL("10", f.getKey("10", 3));
				int n = 0;
				while (f.READE("10", f.getKey("10", 3))) {
					n++;
					assertEquals(n, f.getFRPO());
					assertEquals(n == 500 ? 99 : n % 7, f.getLENG());
				}
				assertEquals(1100, n);
			}
		});
		// Checked after Sessions.run returns, once the session's job has ended.
		assertFalse("removed with the job", new File(file[0]).exists());
	}

	@Test(timeout = 60000)
	public void recordLevelAccessGoesThroughTheFilePoolToTheNativeLibrary() throws Exception {
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				CSYSTR t = (CSYSTR) s.getMDB("CSYSTR");
				// On both RLA strategies the CHAIN must reach the native open; reaching fail()
				// means it returned without it.
				int[] strategies = { GenericMDB.MDB_STRAT_RLAAS400, GenericMDB.MDB_STRAT_HYBRID };
				for (int i = 0; i < strategies.length; i++) {
					t.init(strategies[i]);
					try {
						t.CHAIN("00", t.getKey("00"));
						fail();
					} catch (UnsatisfiedLinkError e) {
						assertTrue(e.getMessage(), e.getMessage().indexOf("brilalio.RLAFile.RLAOpen(") >= 0);
					}
				}
			}
		});
	}
}
