/*
 * Checks, one job per test, how sessions writing through their transactor behave on the live
 * CMIFLD table: commit, rollback, checkpoints, lock waits, deadlocks and CL-style file commands.
 * Each test rebuilds the TRNTEST rows with fill, then runs its bodies in sessions from Sessions.
 * length and count read through SQL, so they show only what the database holds. chain reads
 * through the session's record, so it also sees the session's own pending changes. Tests with two
 * sessions order their steps with CountDownLatch, so each lock is held before the other side asks
 * for it.
 */
package mvx.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.Test;

import mvx.db.common.TransactionException;
import mvx.db.dta.CMIFLD;
import mvx.os.MvxThread;
import mvx.util.MvxString;

/**
 * Sessions writing through their Transactor, with the transaction server of Sessions running:
 * one test per job. The records are field layouts of MI program TRNTEST in CMIFLD, one per
 * position (the key's last field).
 */
public class TransactionsTest {

	@AfterClass
	public static void removeProgram() throws Exception {
		// Clears every TRNTEST row, so no test rows are left after the class; fill calls it too,
		// so each test starts from its own rows.
		RecordFilesTest.sql("DELETE FROM MVXJDTA.CMIFLD WHERE MFMINM = 'TRNTEST'");
	}

	/** CMIFLD on the record of TRNTEST at position frpo. */
	static CMIFLD at(MvxSession s, int frpo) {
		// The session hands out its own CMIFLD record, so every call of at or chain reuses and
		// overwrites the same object; clear drops fields left by an earlier read so they get into
		// neither the key nor a written row.
		CMIFLD f = (CMIFLD) s.getMDB("CMIFLD");
		f.clear();
		f.setMINM().moveLeftPad("TRNTEST");
		f.setTRNM().moveLeftPad("T");
		f.setTRTP('I');
		f.setFRPO(frpo);
		return f;
	}

	/** CHAIN, or CHAIN_LOCK when lock, of the record at position frpo. */
	static boolean chain(MvxSession s, int frpo, boolean lock) {
		CMIFLD f = at(s, frpo);
		return lock ? f.CHAIN_LOCK("10", f.getKey("10")) : f.CHAIN("10", f.getKey("10"));
	}

	/** Positions 1 to n anew, each with length 1. */
	static void fill(final int n) throws Exception {
		// Removing first avoids writing onto rows left by an earlier test, which would collide
		// with keys 1 to n.
		removeProgram();
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				for (int i = 1; i <= n; i++) {
					CMIFLD f = at(s, i);
					f.setLENG(1);
					f.WRITE("10");
				}
			}
		});
	}

	/** The length at position frpo as the database has it, -1 when there is no record. */
	static int length(MvxSession s, int frpo) {
		MvxString[] r = s.SQL("SELECT MFLENG FROM MVXJDTA.CMIFLD WHERE MFMINM = 'TRNTEST' AND MFFRPO = " + frpo, 0);
		// A null result means no row matched; otherwise element 1 holds MFLENG, trimmed of
		// trailing blanks before parsing.
		return r == null ? -1 : Integer.parseInt(r[1].toStringRTrim());
	}

	@Test(timeout = 60000)
	public void writeUpdateAndDeleteInATransactionAndCommit() throws Exception {
		fill(2);
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				s.transactor.beginTransaction(1, "TEST");
				CMIFLD f = at(s, 3);
				f.setLENG(3);
				f.WRITE("10");
				// the program's one CMIFLD holds the record read last
				assertTrue(chain(s, 1, true));
				// f now holds row 1 from the chain above, so this update sets row 1's length to 7,
				// not row 3's.
				f.setLENG(7);
				f.UPDAT("10");
				assertTrue(chain(s, 2, true));
				f.DELET("10");
				// the session reads its changes; the database has them at the commit
				assertTrue(chain(s, 3, false));
				assertFalse(chain(s, 2, false));
				assertEquals(-1, length(s, 3));
				s.transactor.endTransaction();
				// After the commit all three changes are in the table: row 1 at 7, row 2 gone, row
				// 3 written with 3.
				assertEquals(7, length(s, 1));
				assertEquals(-1, length(s, 2));
				assertEquals(3, length(s, 3));
			}
		});
	}

	@Test(timeout = 60000)
	public void aLockedRecordTimesOutThenComesAfterTheCommit() throws Exception {
		fill(1);
		final CountDownLatch locked = new CountDownLatch(1);
		final CountDownLatch timedOut = new CountDownLatch(1);
		Object[] holder = Sessions.start(new Sessions.Body() {
			public void run(MvxSession s) throws Exception {
				s.transactor.beginTransaction(1, "HOLD");
				CMIFLD f = at(s, 1);
				assertTrue(f.CHAIN_LOCK("10", f.getKey("10")));
				locked.countDown();
				timedOut.await();
				// The pause lets the other session start its second locked read and wait, so that
				// read shows the wait ending at the commit rather than finding a free record.
				MvxThread.sleepMillis(500);
				f.setLENG(8);
				f.UPDAT("10");
				s.transactor.endTransaction();
			}
		});
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) throws Exception {
				locked.await();
				CMIFLD f = at(s, 1);
				long start = System.currentTimeMillis();
				try {
					// Row 1 is still locked by the holder, so this call must fail once the lock
					// wait ends; status 2 is the timeout, as the deadlock test also relies on.
					f.CHAIN_LOCK("10", f.getKey("10"));
					fail("locked by the other session");
				} catch (TransactionException e) {
					assertEquals(2, e.status);
				}
				// Failing no sooner than Sessions.TIMEOUT seconds shows the call waited rather
				// than failing at once.
				assertTrue(System.currentTimeMillis() - start >= Sessions.TIMEOUT * 1000);
				timedOut.countDown();
				assertTrue(chain(s, 1, true));
				assertEquals(8, f.getLENG());
			}
		});
		Sessions.join(holder);
	}

	@Test(timeout = 60000)
	public void aRollbackLeavesTheTableAsBefore() throws Exception {
		fill(2);
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) throws Exception {
				s.transactor.beginTransaction(1, "TEST");
				CMIFLD f = at(s, 1);
				assertTrue(f.CHAIN_LOCK("10", f.getKey("10")));
				f.setLENG(5);
				f.UPDAT("10");
				assertTrue(chain(s, 2, true));
				f.DELET("10");
				at(s, 3).WRITE("10");
				// reset rolls back the update, the delete and the write: the checks below find row
				// 1 back at length 1, row 2 present again and row 3 absent.
				s.transactor.reset();
				assertTrue(chain(s, 1, false));
				assertEquals(1, f.getLENG());
				assertTrue(chain(s, 2, false));
				assertFalse(chain(s, 3, false));
				// the locks are given back: another session gets the record at once
				Sessions.run(new Sessions.Body() {
					public void run(MvxSession s) {
						CMIFLD f = at(s, 1);
						assertTrue(f.CHAIN_LOCK("10", f.getKey("10")));
					}
				});
			}
		});
	}

	/** A nested transaction (MvxEnv) starts with a checkpoint and an abort restores it. */
	@Test(timeout = 60000)
	public void restoringACheckpointDropsTheChangesAndLocksAfterIt() throws Exception {
		fill(1);
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) throws Exception {
				s.transactor.beginTransaction(1, "OUTER");
				s.transactor.addCheckpoint();
				CMIFLD f = at(s, 1);
				assertTrue(f.CHAIN_LOCK("10", f.getKey("10")));
				f.setLENG(6);
				f.UPDAT("10");
				s.transactor.restoreCheckpoint();
				Sessions.run(new Sessions.Body() {
					public void run(MvxSession s) {
						assertTrue(chain(s, 1, true));
					}
				});
				s.transactor.endTransaction();
				// The outer transaction commits, yet row 1 keeps length 1, because the update was
				// dropped with the checkpoint.
				assertEquals(1, length(s, 1));
			}
		});
	}

	@Test(timeout = 60000)
	public void aDeadlockEndsOneOfTheTwoTransactions() throws Exception {
		fill(2);
		final CountDownLatch locked = new CountDownLatch(2);
		final int[] deadlocks = new int[1];
		Object[][] jobs = new Object[2][];
		for (int i = 0; i < 2; i++) {
			// For i = 0 the job owns row 1 and wants row 2; for i = 1 it owns row 2 and wants row
			// 1, so the two wait on each other.
			final int mine = i + 1, other = 2 - i;
			jobs[i] = Sessions.start(new Sessions.Body() {
				public void run(MvxSession s) throws Exception {
					s.transactor.beginTransaction(1, "DEADLOCK" + mine);
					CMIFLD f = at(s, mine);
					assertTrue(f.CHAIN_LOCK("10", f.getKey("10")));
					// Counting down and then awaiting the same latch of 2 holds each job until
					// both have their first lock, so neither can take the other's row early.
					locked.countDown();
					locked.await();
					MvxThread.sleepMillis(mine * 300);
					try {
						assertTrue(chain(s, other, true));
						s.transactor.endTransaction();
					} catch (TransactionException e) {
						assertTrue("not a timeout", e.status != 2);
						synchronized (deadlocks) {
							deadlocks[0]++;
						}
					}
				}
			});
		}
		Sessions.join(jobs[0]);
		Sessions.join(jobs[1]);
		assertEquals(1, deadlocks[0]);
	}

	@Test(timeout = 60000)
	public void clCommandsOverrideCopyDuplicateAndClearOnTheDatabase() throws Exception {
		fill(2);
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				if (s.CHKOBJ("TSTLIB", "*LIB"))
					s.DLTLIB("TSTLIB");
				assertTrue(s.CRTLIB("TSTLIB"));
				try {
					assertTrue(s.CRTDUPOBJ("CMIFLD", "MVXJDTA", "TSTLIB", true));
					assertTrue(s.CHKOBJ("TSTLIB.CMIFLD", "*FILE"));
					// the program's CMIFLD is the copy now
					assertTrue(s.OVRDBF("CMIFLD10", "TSTLIB.CMIFLD10"));
					CMIFLD f = at(s, 3);
					f.setLENG(3);
					f.WRITE("10");
					assertTrue(chain(s, 1, false));
					// With the override gone, CMIFLD is the MVXJDTA table again, where row 3 was
					// never written, while the copy holds rows 1 to 3.
					assertTrue(s.DLTOVR("CMIFLD10"));
					assertFalse(chain(s, 3, false));
					assertEquals(3, count(s, "TSTLIB"));
					assertTrue(s.CLRPFM("TSTLIB.CMIFLD"));
					assertEquals(0, count(s, "TSTLIB"));
					assertTrue(s.CPYF("MVXJDTA.CMIFLD", "TSTLIB.CMIFLD", "*REPLACE"));
					assertEquals(2, count(s, "TSTLIB"));
					// TSTLIB first on the library list
					assertTrue(s.ADDLIBLE("TSTLIB"));
					assertEquals("TSTLIB", s.RTVOBJD("CMIFLD", "*FILE").toStringRTrim());
					// a select/omit file with no view of its own reads its table
					assertEquals("TSTLIB.CMIFLD", s.getViewWithSchema("CMIFLD", "99", false));
					// With no override, the write goes to the TSTLIB copy, which is first on the
					// library list, raising its count from 2 to 3.
					CMIFLD g = at(s, 4);
					g.WRITE("10");
					assertEquals(3, count(s, "TSTLIB"));
				} finally {
					s.DLTLIB("TSTLIB");
				}
			}
		});
	}

	@Test(timeout = 60000)
	public void cpyfToQtempMakesARamCopyAlsoWhenTheFileIsTheSourceOfAnotherDuplicate() throws Exception {
		fill(2);
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				s.CDUPOBJ("CMIFLD", "FLDDUP");
				assertTrue(s.CPYF("MVXJDTA.CMIFLD", "QTEMP.CMIFLD", "*REPLACE"));
				// the program's CMIFLD is the copy: it has the rows, and a write stays in it
				assertTrue(chain(s, 2, false));
				at(s, 3).WRITE("10");
				assertTrue(chain(s, 3, false));
				// SQL on MVXJDTA finds no row 3, so the write went only into the QTEMP copy.
				assertEquals(-1, length(s, 3));
			}
		});
	}

	@Test(timeout = 60000)
	public void aSharedOverrideAtANewCallLevelBeforeAnyRead() throws Exception {
		fill(1);
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				s.newCallLevel();
				assertTrue(s.OVRDBF("CMIFLD10", "MVXJDTA.CMIFLD10", true));
				assertTrue(chain(s, 1, false));
				s.restoreCallLevel();
			}
		});
	}

	static int count(MvxSession s, String lib) {
		MvxString[] r = s.SQL("SELECT COUNT(*) FROM " + lib + ".CMIFLD WHERE MFMINM = 'TRNTEST'", 0);
		return Integer.parseInt(r[1].toStringRTrim());
	}
}
