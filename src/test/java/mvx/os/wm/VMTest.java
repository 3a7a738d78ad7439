/*
 * Runs a supervisor, a server and a batch subsystem as threads of the test JVM, on ports from
 * freePort, and checks them through the mvx.os.wm.api client classes and raw MvxSocket requests.
 * start brings them up in order, each one waiting in waitStart before the next begins, and end
 * stops them in reverse order. freePort and freePorts are also used by the other test classes of
 * the package to set up their own VMs. The tests share these static VMs, so each one frees,
 * resumes, resets or removes what it takes, leaving the state it found for the next test.
 */
package mvx.os.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.os.wm.api.ADebugger;
import mvx.os.wm.api.AJob;
import mvx.os.wm.api.AServer;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A supervisor, a server and a batch subsystem in this process, on free ports; the subsystems
 * the supervisor hands out are started by the server as processes.
 */
public class VMTest {

	static MvxSupervisor sv;
	static MvxServer srv;
	static MvxSubs subs;

	/**
	 * Binds port 0 so the system picks a free port, then closes the socket and returns the number;
	 * nothing holds the port afterwards, so another process can take it before the VM binds it.
	 */
	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	/** Every listener of a supervisor on a free port. */
	static void freePorts() throws IOException {
		// Set as -D overrides through MvxDirectoryCL, where a supervisor constructed afterwards
		// reads them.
		String[] keys = {"boot.supervisor.port", "boot.batchdispatcher.batch.port", "boot.batchdispatcher.port",
				"boot.batchdispatcher.trusted.port", "mwsf.features.port", "me.dispatcher.port", "boot.kbdserver.port",
				"transaction.server.port"};
		for (int i = 0; i < keys.length; i++)
			MvxDirectoryCL.parseArg("-D" + keys[i] + ":" + freePort());
	}

	@BeforeClass
	public static void start() throws IOException {
		freePorts();
		sv = MvxSupervisor.construct();
		sv.start();
		sv.waitStart();
		srv = MvxServer.construct(freePort());
		srv.start();
		srv.waitStart();
		// The 2 is the VM type that subsystemListsAndKillsItsJobs reads back with getVMType.
		subs = MvxSubs.construct(freePort(), 2);
		subs.start();
		subs.waitStart();
	}

	@AfterClass
	public static void end() {
		// Stopped in the reverse of start's order.
		subs.endVM();
		srv.endVM();
		sv.endVM();
	}

	/**
	 * Sends a request without reply, as MvxStarter -suspend does (type, grace, 98), and waits
	 * until the VM has the status it gives.
	 */
	static void send(GenericVM vm, int type, int status) throws IOException {
		// Writes the three ints and closes without reading a reply, then polls every 10 ms until
		// the VM reports the status; for example send(sv, 85, 1) suspends and send(sv, 84, 0)
		// resumes, as the tests use them.
		MvxSocket sock = new MvxSocket(1, "127.0.0.1", vm.getPort());
		sock.writeInt(type);
		sock.writeInt(2);
		sock.writeInt(98);
		sock.flush();
		sock.close();
		while (vm.getVMStatus() != status)
			MvxThread.sleepMillis(10);
	}

	/** The first element of a list read from a VM; the rest is read and dropped. */
	static Object first(Enumeration en) {
		// The list must not be empty; the remaining elements are read and discarded.
		assertTrue(en.hasMoreElements());
		Object o = en.nextElement();
		while (en.hasMoreElements())
			en.nextElement();
		return o;
	}

	static ASupervisor aSuper() throws IOException {
		ASupervisor a = new ASupervisor("127.0.0.1", sv.getPort());
		// check loads the supervisor's state before isUp is read.
		a.check();
		assertTrue(a.isUp());
		return a;
	}

	@Test(timeout = 120000)
	public void handsOutSubsystemsByTypeAndReusesFreedOnes() throws IOException {
		// A freed subsystem of type 2 is handed out again as the same SysEntry object, while type
		// 1 gets another subsystem on another port; both are freed at the end for later tests.
		SysEntry batch = MvxSupervisor.getSubs("", 2);
		assertEquals(2, batch.getFlags());
		MvxSupervisor.freeSubs(batch);
		assertSame(batch, MvxSupervisor.getSubs("", 2));
		SysEntry inter = MvxSupervisor.getSubs("", 1);
		assertEquals(1, inter.getFlags());
		assertNotEquals(batch.getPort(), inter.getPort());
		MvxSupervisor.freeSubs(batch);
		MvxSupervisor.freeSubs(inter);

		// The server started both, as subsystem processes of those types.
		ASupervisor a = aSuper();
		AServer server = (AServer) first(a.listServers());
		a.release();
		assertEquals(srv.getPort(), server.getPort());
		server.check();
		int flags = 0;
		for (Enumeration en = server.listSubsystems(); en.hasMoreElements();) {
			ASubs s = (ASubs) en.nextElement();
			assertTrue(s.isUp());
			flags += s.getFlags();
		}
		server.release();
		// The flags add up to 3, 2 + 1, which matches one subsystem of each type requested above.
		assertEquals(3, flags);
	}

	@Test(timeout = 60000)
	public void suspendRefusesNewJobs() throws IOException {
		// While suspended, getSubs must throw IOException; 84 resumes before the subsystem is
		// tested.
		send(sv, 85, 1);
		ASupervisor a = aSuper();
		assertEquals(1, a.getStatus());
		try {
			MvxSupervisor.getSubs("", 2);
			fail("a subsystem handed out while suspended");
		} catch (IOException ex) {
			// refused
		}
		send(sv, 84, 0);
		assertEquals(0, a.getStatus());
		a.release();

		// A suspended subsystem starts no job: status 1.
		send(subs, 85, 1);
		SysEntry se = new SysEntry("127.0.0.1", subs.getPort());
		// A job start request written by hand, the ints 4, 2 and 1 followed by seven UTF strings;
		// the suspended subsystem must answer 1.
		MvxSocket sock = se.getSocket();
		sock.writeInt(4);
		sock.writeInt(2);
		sock.writeInt(1);
		String[] fields = {"AAA", "GB", "MVX", "CRS610", "", "CRS610", ""};
		for (int i = 0; i < fields.length; i++)
			sock.writeUTF(fields[i]);
		sock.flush();
		assertEquals(1, sock.readInt());
		se.disconnect();
		send(subs, 84, 0);
		// The refused request must leave no job, so the subsystem still has none after it resumes.
		assertTrue(subs.listJobs().isEmpty());
	}

	@Test(timeout = 60000)
	public void supervisorKeepsLocksCacheUsersAndCounters() throws IOException {
		ASupervisor a = aSuper();
		a.setLockFlags(4);
		assertEquals(4, a.getLockFlags());
		// Reset to 0 so other tests see no lock flags.
		a.setLockFlags(0);
		Map values = new HashMap();
		values.put("CONO", "001");
		a.setCacheValues("VMTEST", 1, "AAA", values);
		assertEquals(values, a.getCacheValues("VMTEST", 1, "AAA"));
		// The user is given in lower case and listed as VMTEST.
		assertTrue(a.setDebugUser("vmtest", true));
		assertEquals("VMTEST", first(a.listDebugUsers()));
		assertTrue(a.setDebugUser("vmtest", false));
		sv.addWarning("2", "900", "VMTest warning", "", "", "");
		assertTrue(((Warning) first(a.listWarnings())).getMessage().startsWith("2;900;VMTest warning;"));

		// Counters: added, listed, backed up, removed, restored.
		a.removeCounters("VMTEST", "", "", "");
		a.addCounter("VMTEST", "JOB", "OK", "MVX", 2, System.currentTimeMillis());
		a.addCounter("VMTEST", "JOB", "OK", "MVX", 3, System.currentTimeMillis());
		PersistentCounters.CounterIterator it = a.list("VMTEST", "", "", "", PersistentCounters.CounterIterator.COL_SUM3, null, 0);
		assertTrue(it.hasNext());
		// The two additions with the same keys give one row; column 6 reads 2 in this mode and,
		// after the restore in mode 0, 5, matching 2 + 3.
		String[] row = it.nextRow();
		assertFalse(it.hasNext());
		assertEquals("MVX", row[3]);
		assertEquals("2", row[6]);
		String backup = a.backupCounters("VMTest");
		// One row is removed, and the restore must bring it back with its values.
		assertEquals(1, a.removeCounters("VMTEST", "", "", ""));
		assertTrue(a.restoreBackup(backup));
		it = a.list("VMTEST", "", "", "", 0, null, 0);
		assertTrue(it.hasNext());
		assertEquals("5", it.nextRow()[6]);
		it.close();
		assertTrue(a.deleteBackup(backup));
		a.removeCounters("VMTEST", "", "", "");
		a.release();
	}

	@Test(timeout = 60000)
	public void subsystemListsAndKillsItsJobs() throws Exception {
		final MvxJob[] job = new MvxJob[1];
		// The job is created and started from a thread of subs.vmGroup, so the subsystem lists it
		// as its own; it runs until condemned.
		Thread t = new Thread(subs.vmGroup, new Runnable() {
			public void run() {
				job[0] = new MvxJob() {
					public void runThread() {
						while (!isCondemned())
							sleepMillis(20);
					}
				};
				job[0].setName("VMTESTJOB");
				job[0].setProperty("Owner", "VMTEST");
				job[0].start();
			}
		});
		t.start();
		t.join();
		ASubs a = new ASubs("127.0.0.1", subs.getPort());
		a.check();
		assertEquals(2, a.getVMType());
		// Exactly one job, since the request in suspendRefusesNewJobs started none.
		assertEquals(1, a.getJobCount());
		AJob listed = (AJob) first(a.listJobs());
		a.release();
		assertEquals("VMTESTJOB", listed.getName());
		assertEquals("VMTEST", listed.getOwner());
		ADebugger debugger = listed.getDebugger();
		debugger.check();
		assertFalse(debugger.getDebug());
		debugger.release();
		AJob aJob = new AJob("127.0.0.1", subs.getPort(), listed.getId());
		aJob.check();
		assertTrue(aJob.isActive());
		// killThread condemns the job; join gives its loop up to 5 s to see isCondemned and end.
		aJob.killThread(0, false);
		job[0].join(5000);
		assertFalse(aJob.isActive());
		aJob.release();
	}

	@Test(timeout = 60000)
	public void consoleOnStdin() throws Exception {
		InputStream in = System.in;
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Four command lines go to the console on stdin; its output goes to System.err, which is
		// captured and restored in finally.
		System.setIn(new ByteArrayInputStream("M\nT\nJ\nI\n".getBytes()));
		System.setErr(new PrintStream(out, true));
		try {
			MvxKbdMonitor mon = new MvxKbdMonitor();
			mon.start();
			mon.join(20000);
		} finally {
			System.setIn(in);
			System.setErr(err);
		}
		String s = out.toString();
		assertTrue(s, s.contains("Allocated heap: "));
		assertTrue(s, s.contains("\tMOVEX MvxSupervisor mvx.os.wm.MvxSupervisor"));
		assertTrue(s, s.contains("boot.supervisor.port=" + sv.getPort()));
	}

	@Test(timeout = 60000)
	public void startupChecksEnd() throws Exception {
		MvxStarter.CheckToken ct = new MvxStarter.CheckToken("MvxSubs");
		MvxSubs.checkParameters(ct);
		// false means the checks passed: nothing else listens on the ports these VMs read from the
		// settings.
		assertFalse(ct.waitFor());
		ct = new MvxStarter.CheckToken("MvxServer");
		MvxServer.checkParameters(ct);
		assertFalse(ct.waitFor());
		// The ports in use here fail the checks.
		ct = new MvxStarter.CheckToken("MvxSubs");
		// With the running subsystem's port, and with the supervisor's ports already bound in this
		// VM, the checks report a failure.
		MvxSubs.checkParameters(ct, subs.getPort());
		assertTrue(ct.waitFor());
		ct = new MvxStarter.CheckToken("MvxSupervisor");
		MvxSupervisor.checkParameters(ct);
		assertTrue(ct.waitFor());
	}
}
