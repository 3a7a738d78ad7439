/*
 * Runs DAL task groups through one shared TaskManager against MVXJDTA.DALTST, which createTable
 * drops if it exists, recreates and fills with (1, A, 0), (1, B, 1), (1, C, 2) and (2, X, 9). Each
 * test builds a DALTask with task, adds subtasks and calls exec, which returns false when a task
 * fails. Some errors come back instead as a DALException. Results are read after reset by
 * getNextTask in the order the subtasks were added. Writes in some tests (companies 3, 4, 5) stay
 * in the table, so reads that run on past company 2 only check a prefix.
 */
package mvx.db.dal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mvx.app.common.MvxLang;
import mvx.util.DBString;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * The task groups the record layer runs through TaskManager.exec, against table MVXJDTA.DALTST
 * (made here with CREATE_TABLE from its definition, dropped at the end).
 */
public class TaskManagerTest {

	static final String TABLE = "MVXJDTA.DALTST";
	static final DALTST def = new DALTST();
	static final TaskManager tm = new TaskManager();

	static DALTask task(int conType) {
		DALTask t = new DALTask();
		t.setGlobalData("DALTEST001".getBytes(), "DALTEST", null, conType);
		return t;
	}

	/**
	 * Fields in definition order; the last is eight bytes for the 8-byte blob field.
	 */
	static MvxRecord rec(int cono, String itno, double qty) {
		MvxRecord r = new MvxRecord(def.getRecordSize(0));
		r.set(cono, 3);
		r.set(itno, 10);
		r.set("Item " + itno, 20);
		r.set(qty, 9, 2);
		r.set(new byte[] { 0, 0, 0, 8, 'B', 'L', 'O', 'B' });
		return r;
	}

	static MvxRecord key(int cono, String itno) {
		// Two bytes hold only the 3-digit company, so an item of null gives a partial key over
		// company alone.
		MvxRecord r = new MvxRecord(itno == null ? 2 : def.getFullKeyLength(0));
		r.set(cono, 3);
		if (itno != null)
			r.set(itno, 10);
		return r;
	}

	/** Items (ITNO) of the rows, in order. */
	static String items(byte[][] rows) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; rows != null && i < rows.length && rows[i] != null; i++) {
			MvxRecord r = new MvxRecord(rows[i]);
			// Reads past the company so that the next read takes the 10-character item.
			r.getLong(3);
			MvxString itno = new MvxString(10);
			r.getString(itno);
			sb.append(itno.toString().trim());
		}
		return sb.toString();
	}

	static boolean write(DALTask t, MvxRecord r) {
		t.addUpdateSubTask(DALTask.WRITE_CHK, "DALTST", def, TABLE, 0, null, null, r, null, 0, "TESTER");
		return tm.exec(t);
	}

	/** A read of up to 32 rows: keyed by key, positioned by pos (POS_BEFORE, POS_AFTER ...). */
	static byte[][] read(int code, MvxRecord key, MvxRecord posKey, int pos) {
		DALTask t = task(0);
		t.addSelectSubTask(code, "DALTST", def, TABLE, key, posKey, 0, pos, 32, null, false, 0, 0);
		// A failed task gives null, as a CHAIN with no match does.
		if (!tm.exec(t))
			return null;
		t.reset();
		return t.getNextTask().getResultData();
	}

	static boolean exec(DALTask t) {
		return tm.exec(t);
	}

	@BeforeClass
	public static void createTable() {
		DALTask t = task(0);
		t.addDBInfoSubTask(DALTask.TABLE_EXISTS, TABLE);
		if (exec(t)) {
			t.clear();
			t.addDBModifySubTask(DALTask.DELETE_TABLE, "DALTST", def, TABLE, null, null, 0, 0);
			assertTrue(exec(t));
		}
		t.clear();
		t.addDBModifySubTask(DALTask.CREATE_TABLE, "DALTST", def, TABLE, null, null, 0, 0);
		assertTrue(exec(t));
		String[] items = { "A", "B", "C" };
		for (int i = 0; i < items.length; i++)
			assertTrue(write(task(0), rec(1, items[i], i)));
		assertTrue(write(task(0), rec(2, "X", 9)));
	}

	@AfterClass
	public static void dropTable() {
		DALTask t = task(0);
		t.addDBModifySubTask(DALTask.DELETE_TABLE, "DALTST", def, TABLE, null, null, 0, 0);
		exec(t);
	}

	@Test
	public void keyedReadsPositionForwardAndBackward() {
		assertEquals("B", items(read(DALTask.CHAIN, key(1, "B"), null, 0)));
		assertNull(read(DALTask.CHAIN, key(1, "Z"), null, 0));
		// READE after B within company 1, REDPE before C within company 1, READ on from C.
		assertEquals("C", items(read(DALTask.READE, key(1, null), key(1, "B"), DALTask.POS_AFTER)));
		assertEquals("BA", items(read(DALTask.REDPE, key(1, null), key(1, "C"), DALTask.POS_BEFORE)));
		// Only a prefix is checked, since rows of companies 3 to 5 left by other tests may follow
		// X.
		assertTrue(items(read(DALTask.READ, null, key(1, "B"), DALTask.POS_BEFORE)).startsWith("BCX"));
		// READP before (2, X) goes backward through company 1: C, B, A.
		assertEquals("CBA", items(read(DALTask.READP, null, key(2, "X"), DALTask.POS_BEFORE)));
		// Scan: quantity above 0.5 and item like '%'.
		DALTask t = task(0);
		// Each tab-separated triple is field index, operator and value: quantity greater than 0.5
		// and item like %, which drops A (quantity 0) and leaves BC.
		t.addSelectSubTask(DALTask.READ_SCAN, "DALTST", def, TABLE, key(1, null), null, 0, 0, 32,
				"3\tGT\t0.5\t1\tLK\t%", false, 0, 0);
		assertTrue(exec(t));
		t.reset();
		assertEquals("BC", items(t.getNextTask().getResultData()));
	}

	@Test
	public void writeUpdateDelete() {
		DALTask t = task(0);
		// (1, A) was written in createTable, so WRITE_CHK fails and the subtask's message says
		// Duplicate.
		assertFalse("duplicate key", write(t, rec(1, "A", 0)));
		t.reset();
		String message = t.getNextTask().getMessage();
		assertTrue(message, message.indexOf("Duplicate") >= 0);

		assertTrue(write(task(0), rec(3, "W", 1)));
		// One byte per field; 2 at index 3 selects the quantity for the update.
		byte[] selection = new byte[def.getNrOfFields(0)];
		selection[3] = 2;
		t = task(0);
		t.addUpdateSubTask(DALTask.UPDAT_SELECTION, "DALTST", def, TABLE, 0, key(3, "W"), null, rec(3, "W", 7.25), selection, 0, "TESTER");
		assertTrue(exec(t));
		byte[] row = read(DALTask.CHAIN, key(3, "W"), null, 0)[0];
		assertEquals(7.25, MvxLang.getDoubleFromBytes(9, 2, row, def.getFieldOffset(3, 0)), 0);

		t = task(0);
		t.addUpdateSubTask(DALTask.DELET, "DALTST", def, TABLE, 0, key(3, "W"), null, null, null, 0, "TESTER");
		assertTrue(exec(t));
		assertNull(read(DALTask.CHAIN, key(3, "W"), null, 0));
	}

	@Test
	public void selectiveUpdateWithASelectionShorterThanTheRecord() {
		assertTrue(write(task(0), rec(5, "S", 1)));
		// DALTST has 5 fields; the selection covers the first 4 and selects the quantity only.
		byte[] selection = new byte[4];
		selection[3] = 2;
		DALTask t = task(0);
		t.addUpdateSubTask(DALTask.UPDAT_SELECTION, "DALTST", def, TABLE, 0, key(5, "S"), null, rec(5, "S", 7.25), selection, 0, "TESTER");
		assertTrue(exec(t));
		byte[] row = read(DALTask.CHAIN, key(5, "S"), null, 0)[0];
		assertEquals(7.25, MvxLang.getDoubleFromBytes(9, 2, row, def.getFieldOffset(3, 0)), 0);
	}

	@Test
	public void commitAndRollbackOnADedicatedConnection() {
		DALTask t = task(MvxConnection.DEDICATED);
		t.addUpdateSubTask(DALTask.WRITE_CHK, "DALTST", def, TABLE, 0, null, null, rec(4, "D", 1), null, 0, "TESTER");
		t.addSelectSubTask(DALTask.CHAIN, "DALTST", def, TABLE, key(4, "D"), null, 0, 0, 1, null, false, 0, 0);
		// Write, chain and rollback share one dedicated connection; the chain sees the write, but
		// after ROLLBACK a read on another task finds no row.
		t.addNoQuerySubTask(DALTask.ROLLBACK, null, null, null, 0, 0);
		exec(t);
		t.reset();
		assertTrue(t.getNextTask().isOk());
		assertTrue("the connection sees its own write", t.getNextTask().isOk());
		assertNull(read(DALTask.CHAIN, key(4, "D"), null, 0));

		t = task(MvxConnection.DEDICATED);
		t.addUpdateSubTask(DALTask.WRITE_CHK, "DALTST", def, TABLE, 0, null, null, rec(4, "D", 1), null, 0, "TESTER");
		// The same write with COMMIT stays visible to the later read.
		t.addNoQuerySubTask(DALTask.COMMIT, null, null, null, 0, 0);
		exec(t);
		assertEquals("D", items(read(DALTask.CHAIN, key(4, "D"), null, 0)));
	}

	@Test
	public void openSQL() {
		DALTask t = task(0);
		t.addSelectExtSubTask(DALTask.OPEN_SQL, "DALTST", def, TABLE,
				new DBString("SELECT * FROM MVXJDTA.DALTST WHERE DTCONO = 2"), 0, 0, 10);
		assertTrue(exec(t));
		t.reset();
		assertArrayEquals(rec(2, "X", 9).trim(), t.getNextTask().getResultData()[0]);
	}

	@Test
	public void openQueryFileThroughATemporaryTable() {
		DALTask t = task(0);
		t.addSelectExtSubTask(DALTask.OQF_TT, "DALTST", def, TABLE,
				new DBString("SELECT * FROM MVXJDTA.DALTST WHERE DTCONO = 1 ORDER BY DTITNO DESC"), 0, 1, 0);
		assertTrue(exec(t));
		t.reset();
		assertEquals("CBA", items(t.getNextTask().getResultData()));
		// Reset and fetch again from the temporary table, then drop it.
		t = task(0);
		t.addSelectExtSubTask(DALTask.OQF_RESET, "DALTST", null, null, null, 0, 1, 0);
		exec(t);
		t.clear();
		t.addNoQuerySubTask(DALTask.FETCH_OQF_TT_RECS, "DALTST", def, null, 0, 1);
		assertTrue(exec(t));
		t.reset();
		assertEquals("CBA", items(t.getNextTask().getResultData()));
		t.clear();
		t.addDBModifySubTask(DALTask.OQF_DROP, "DALTST", def, TABLE, null, null, 0, 1);
		assertTrue(exec(t));
	}

	@Test
	public void existenceChecks() {
		String[] tables = { TABLE, "MVXJDTA.NOSUCH" };
		for (int i = 0; i < tables.length; i++) {
			DALTask t = task(0);
			t.addDBInfoSubTask(DALTask.SCHEMATABLE_EXISTS, tables[i]);
			// exec returns whether the table exists, true for DALTST only.
			assertEquals(tables[i], i == 0, exec(t));
			t.clear();
			t.addDBInfoSubTask(DALTask.TABLE_EXISTS, tables[i]);
			assertEquals(tables[i], i == 0, exec(t));
		}
		// The schema check creates and drops the schema's LIBTST table.
		String[] schemas = { "MVXJDTA", "NOSUCHLIB" };
		for (int i = 0; i < schemas.length; i++) {
			DALTask t = task(0);
			t.addDBInfoSubTask(DALTask.SCHEMA_EXISTS, schemas[i]);
			assertEquals(schemas[i], i == 0, exec(t));
			t.clear();
			t.addDBInfoSubTask(DALTask.SCHEMA_EXISTS_UDBMS, schemas[i]);
			assertEquals(schemas[i], i == 0, exec(t));
		}
		DALTask t = task(0);
		// After the schema checks, their LIBTST table must be gone.
		t.addDBInfoSubTask(DALTask.SCHEMATABLE_EXISTS, "MVXJDTA.LIBTST");
		assertFalse(exec(t));
	}

	@Test
	public void errorComesBackAsDALExceptionWithTheTask() {
		DALTask t = task(0);
		// Reading a missing table throws a DALException naming the task, subtask 0, an FND0036
		// message and the SQL that failed.
		t.addSelectSubTask(DALTask.CHAIN, "DALTST", def, "MVXJDTA.NOSUCH", key(1, "A"), null, 0, 0, 1, null, false, 0, 0);
		try {
			exec(t);
			fail();
		} catch (DALException e) {
			assertSame(t, e.getTask());
			assertEquals(0, e.getSubTaskIndex());
			assertTrue(e.getMessage(), e.getMessage().startsWith("FND0036"));
			assertTrue(e.getDumpInfo(), e.getDumpInfo().indexOf("FROM MVXJDTA.NOSUCH WHERE DTCONO=1 AND DTITNO='A'") > 0);
		}
	}
}
