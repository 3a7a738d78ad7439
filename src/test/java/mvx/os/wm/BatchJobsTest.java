package mvx.os.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;

import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.os.wm.api.ADebugger;
import mvx.os.wm.api.AJob;
import mvx.os.wm.api.ASupervisor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Batch jobs on a back end of this process (supervisor, batch dispatcher, server), whose
 * subsystems are processes. The program of the jobs is mvx.app.tst.TSTJOB, found through the
 * load order; its command record in CJBCMD says what it does.
 */
public class BatchJobsTest {

	static MvxSupervisor sv;
	static MvxServer srv;
	static Connection db;

	@BeforeClass
	public static void start() throws Exception {
		VMTest.freePorts();
		MvxDirectoryCL.parseArg("-Druntime.servers.loadorder:mvx.app.tst");
		sv = MvxSupervisor.construct();
		sv.start();
		sv.waitStart();
		srv = MvxServer.construct(VMTest.freePort());
		srv.start();
		srv.waitStart();
		// The dispatcher's port, should an earlier test have set its class up; the subsystems'
		// programs (CSRVASJ) reach it through the directory.
		RemoteJob.p_port = BatchDispatcher.getEffectivePort();
		MvxDirectoryCL.parseArg("-Dboot.batchdispatcher.batch.port:" + RemoteJob.p_port);
		MvxDirectoryShim d = MvxDirectoryProvider.getDirectory();
		db = DriverManager.getConnection(d.getDbUrl(), d.getDbConUser(), d.getDbConPassword());
	}

	@AfterClass
	public static void end() throws Exception {
		srv.endVM();
		sv.endVM();
		sql("DELETE FROM MVXJDTA.CJBCMD WHERE CMBJNO LIKE ?", "JOB%");
		sql("DELETE FROM MVXJDTA.CJBCMD WHERE CMBJNO IN (?, ?, ?)", "5", "EVS015", "JOBAUTO");
		sql("DELETE FROM MVXJDTA.CJBCTL WHERE CTBJNO LIKE ?", "JOB%");
		db.close();
	}

	static void sql(String statement, Object... values) throws Exception {
		PreparedStatement ps = db.prepareStatement(statement);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		ps.executeUpdate();
		ps.close();
	}

	static String value(String query, String key) throws Exception {
		PreparedStatement ps = db.prepareStatement(query);
		ps.setString(1, key);
		ResultSet rs = ps.executeQuery();
		String v = rs.next() ? rs.getString(1) : null;
		ps.close();
		return v;
	}

	/** The command record of a job number or user. */
	static void command(String key, String cmd) throws Exception {
		sql("DELETE FROM MVXJDTA.CJBCMD WHERE CMBJNO = ?", key);
		sql("INSERT INTO MVXJDTA.CJBCMD (CMBJNO, CMQCMD, CMRGDT, CMRGTM) VALUES (?, ?, 0, 0)", key, cmd);
	}

	/** Waits until the command record is done. */
	static String done(String key) throws Exception {
		String cmd;
		while ((cmd = value("SELECT CMQCMD FROM MVXJDTA.CJBCMD WHERE CMBJNO = ?", key)).indexOf("DONE") < 0)
			MvxThread.sleepMillis(200);
		return cmd;
	}

	/** Waits until the job of the control record has ended with the status. */
	static void ended(String bjno, String status) throws Exception {
		while (!status.equals(value("SELECT CTSTAT FROM MVXJDTA.CJBCTL WHERE CTBJNO = ?", bjno)))
			MvxThread.sleepMillis(200);
	}

	@Test(timeout = 120000)
	public void remoteJobRunsAProgramInABatchSubsystem() throws Exception {
		command("JOBUSER", "RUN");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "mvx.os.wm.RemoteJob", "-p" + RemoteJob.p_port, "TSTJOB", "jobuser")
				.inheritIO().start();
		assertEquals(0, p.waitFor());
		assertEquals("RUN DONE -1  GB JOBUSER", done("JOBUSER"));
	}

	@Test(timeout = 120000)
	public void cjbctlRecordsTheEndOfAJobOrItsError() throws Exception {
		for (int i = 1; i <= 2; i++) {
			sql("DELETE FROM MVXJDTA.CJBCTL WHERE CTBJNO = ?", "JOBNO" + i);
			sql("INSERT INTO MVXJDTA.CJBCTL (CTBJNO, CTSTAT, CTHIST, CTLMDT, CTLMTM, CTRGDT, CTRGTM) VALUES (?, '20', 1, 0, 0, 0, 0)",
					"JOBNO" + i);
		}
		command("JOBNO1", "RUN");
		command("JOBNO2", "FAIL");
		assertTrue(new RemoteJob().start("TSTJOB", 100, "AAA", "GB", "jobuser", "JOBNO1"));
		assertTrue(new RemoteJob().start("TSTJOB", 100, "AAA", "GB", "jobuser", "JOBNO2"));
		ended("JOBNO1", "30");
		assertEquals("RUN DONE 100 AAA GB JOBUSER", done("JOBNO1"));
		ended("JOBNO2", "25");
	}

	/** The blocking external start answers once the job has ended, in the user's company. */
	@Test(timeout = 120000)
	public void anExternalJobStartsInTheDefaultCompanyOfItsUser() throws Exception {
		sql("DELETE FROM MVXJDTA.CMNUSR WHERE JUUSID = ?", "JOBEXT");
		sql("INSERT INTO MVXJDTA.CMNUSR (JUUSID, JUDFCO, JUDFDI) VALUES (?, 100, 'AAA')", "JOBEXT");
		command("JOBEXT", "RUN");
		RemoteJob job = new RemoteJob();
		assertEquals(0, job.startExternal("127.0.0.1", RemoteJob.p_port, "TSTJOB", -1, "", "GB", "JOBEXT", "", "", "", true));
		assertEquals(100, job.returnedCono);
		assertEquals("AAA", job.returnedDivi);
		assertEquals("RUN DONE 100 AAA GB JOBEXT", value("SELECT CMQCMD FROM MVXJDTA.CJBCMD WHERE CMBJNO = ?", "JOBEXT"));
		sql("DELETE FROM MVXJDTA.CMNUSR WHERE JUUSID = ?", "JOBEXT");
	}

	/**
	 * The cycler starts the autojob server (CSRVASJ, which starts an autojob of type 8) and, after
	 * the lifetime of a minute, the program that stops the autojobs (EVS015); it starts the
	 * autojob server again only once no autojob runs.
	 */
	@Test(timeout = 180000)
	public void theAutojobCyclerStartsTheAutojobServerAgainOnceNoAutojobRuns() throws Exception {
		command("5", "RUN");
		command("EVS015", "RUN");
		command("JOBAUTO", "HOLD");
		MvxDirectoryCL.parseArg("-Druntime.starter.autojobs.lifetime:1");
		int grace = SysParms.getGRACE();
		SysParms.parseArg("GRACE:1");
		MvxStarter.restartAutojobsCycler();
		ASupervisor a = new ASupervisor("127.0.0.1", sv.getPort());
		a.check();
		assertEquals("RUN DONE 0  GB MOVEX", done("5"));
		while (!a.findJob("", "", "", 8))
			MvxThread.sleepMillis(200);
		done("EVS015");
		MvxThread.sleepMillis(12000);
		assertTrue(a.findJob("", "", "", 8));
		assertEquals("RUN DONE 0  GB MOVEX", done("5"));
		sql("UPDATE MVXJDTA.CJBCMD SET CMQCMD = ? WHERE CMBJNO = ?", "RUN", "JOBAUTO");
		while (!done("JOBAUTO").equals("RUN DONE 0  GB JOBAUTO DONE 0  GB JOBAUTO"))
			MvxThread.sleepMillis(200);
		assertEquals("RUN DONE 0  GB MOVEX DONE 0  GB MOVEX", done("5"));
		a.release();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("CycleAutojobs")) {
				ThreadKiller.kill(t, 0);
				t.join();
			}
		}
		SysParms.parseArg("GRACE:" + grace);
		MvxDirectoryCL.parseArg("-Druntime.starter.autojobs.lifetime:0");
	}

	/**
	 * The fine trace of a running job names the class file of its program, which the subsystem
	 * finds through the load order given as -D argument.
	 */
	@Test(timeout = 120000)
	public void theFineTraceOfAJobNamesTheFileOfItsProgram() throws Exception {
		command("JOBFINE", "WAIT");
		long start = System.currentTimeMillis();
		assertTrue(new RemoteJob().start("TSTJOB", 0, "", "GB", "jobfine", ""));
		ASupervisor a = new ASupervisor("127.0.0.1", sv.getPort());
		a.check();
		Enumeration en;
		while (!(en = a.findJobList("JOBFINE", "", "", 2)).hasMoreElements())
			MvxThread.sleepMillis(200);
		AJob job = (AJob) en.nextElement();
		while (en.hasMoreElements())
			en.nextElement();
		a.release();
		job.check();
		assertNotNull(job.setFineTrace(1));
		job.release();
		logFile("FINETRACE-TSTJOB-", start, "mvx" + File.separator + "app" + File.separator + "tst" + File.separator + "TSTJOB.class");
		done("JOBFINE");
	}

	@Test(timeout = 120000)
	public void aTraceSubsystemWritesTheMethodTraceOfAProgram() throws Exception {
		ASupervisor a = new ASupervisor("127.0.0.1", sv.getPort());
		a.check();
		assertTrue(a.setTraceUser("JOBTRACE", true));
		a.release();
		command("JOBTRACE", "RUN");
		long start = System.currentTimeMillis();
		assertTrue(new RemoteJob().start("TSTJOB", 0, "", "GB", "jobtrace", ""));
		done("JOBTRACE");
		String trace = logFile("TRACE-TSTJOB-", start, "METHOD < movexMain mvx/app/tst/TSTJOB");
		assertTrue(trace, trace.startsWith("METHOD > movexMain mvx/app/tst/TSTJOB "));
	}

	/** Waits for a file of the log path named prefix... written since start that holds text. */
	static String logFile(String prefix, long start, String text) throws Exception {
		while (true) {
			File[] files = new File(MvxDirectoryProvider.getDirectory().getLogPath()).getAbsoluteFile().listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].getName().startsWith(prefix) && files[i].lastModified() >= start / 1000 * 1000) {
					String s = new String(Files.readAllBytes(files[i].toPath()));
					if (s.indexOf(text) >= 0)
						return s;
				}
			}
			MvxThread.sleepMillis(200);
		}
	}

	/** The job waits in its program. */
	static boolean sleeping(AJob job) throws IOException {
		boolean sleeping = false;
		for (Enumeration en = job.getStatusStack(); en.hasMoreElements();)
			sleeping |= ((String) en.nextElement()).indexOf("SLEEP") >= 0;
		return sleeping;
	}

	/**
	 * A subsystem started with the profiler on (-dPROFF:1); a debugger attaches to its job and
	 * parks it at a breakpoint, a dynamic trace follows the job's status, the profile is written
	 * when the job ends.
	 */
	@Test(timeout = 120000)
	public void aDebuggerAttachesToAJobThatIsTracedAndProfiled() throws Exception {
		int port = VMTest.freePort();
		Process subs = GenericVM.startChildVM(null, new String[] { "-strsu", "-subsp:" + port, "-subsn", "-strsb", "-dPROFF:1" });
		assertNotNull(subs);
		try {
			command("JOBDEBUG", "WAIT");
			long start = System.currentTimeMillis();
			SysEntry se = new SysEntry("127.0.0.1", port);
			MvxSocket sock = se.getSocket();
			sock.writeInt(18);
			sock.writeInt(2);
			sock.writeInt(0);
			String[] fields = { "", "GB", "JOBDEBUG", "TSTJOB", "", "TSTJOB", "" };
			for (int i = 0; i < fields.length; i++)
				sock.writeUTF(fields[i]);
			sock.writeBoolean(false);
			sock.flush();
			assertEquals(0, sock.readInt());
			int id = sock.readInt();
			se.disconnect();

			ADebugger debugger = new ADebugger("127.0.0.1", port, id);
			debugger.check();
			while (!sleeping(debugger))
				MvxThread.sleepMillis(100);
			assertTrue(debugger.startDebug());
			assertTrue(debugger.setBreakpoint("*SLEEP*"));
			assertTrue(debugger.addWatch("DSUSS"));
			assertTrue(debugger.execWait());
			assertTrue(debugger.getDebug());
			String dynaTrace = debugger.startDynaTrace("*SLEEP*", "", true, "", false, "JBCMD.QCMD");
			assertNotNull(dynaTrace);
			String user = null;
			for (Enumeration en = debugger.getWatchVars(); en.hasMoreElements();) {
				ADebugger.Watch w = (ADebugger.Watch) en.nextElement();
				if (w.name.equals("DSUSS"))
					user = w.value;
			}
			assertEquals("\"JOBDEBUG\"", user);
			assertTrue(debugger.stopDebug());
			MvxThread.sleepMillis(1000);
			assertEquals(dynaTrace, debugger.stopDynaTrace());
			debugger.release();
			done("JOBDEBUG");

			String trace = logFile(dynaTrace, start, "");
			assertTrue(trace, trace.startsWith("Trace Before Match Program:TSTJOB Status Match: *SLEEP*=TSTJOB SLEEP 250 ms."));
			assertTrue(trace, trace.indexOf("JBCMD.QCMD=\"WAIT\"") > 0);
			logFile("PROF-TSTJOB-", start, "TSTJOB SLEEP 250 ms.");
		} finally {
			subs.destroy();
		}
	}
}
