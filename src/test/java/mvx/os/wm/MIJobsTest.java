package mvx.os.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import MvxAPI.MvxSockJ;
import mvx.os.MvxSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MI clients of a back end of this process (supervisor with its MI dispatcher, server), whose MI
 * subsystems are processes; passwords are checked against CMNPWD (-dPSWVALID:SQL). The program is
 * mvx.app.tst.TSTMI, found through the load order; its users MIJOBUSER and MIJOBROUTE have company
 * 100, division AAA and the password x1y3z5-secret.
 */
public class MIJobsTest {

	static final String PWD = "x1y3z5-secret";
	static final String[] USERS = { "MIJOBUSER", "MIJOBROUTE" };
	static MvxSupervisor sv;
	static MvxServer srv;
	static Connection db;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		VMTest.freePorts();
		MvxDirectoryCL.parseArg("-Druntime.servers.loadorder:mvx.app.tst");
		PasswordValidationTest.validation("SQL");
		sv = MvxSupervisor.construct();
		sv.start();
		sv.waitStart();
		srv = MvxServer.construct(VMTest.freePort());
		srv.start();
		srv.waitStart();
		// The dispatcher's port, should an earlier test have set its class up.
		port = MIDispatcher.p_port;
		MvxDirectoryShim d = MvxDirectoryProvider.getDirectory();
		db = DriverManager.getConnection(d.getDbUrl(), d.getDbConUser(), d.getDbConPassword());
		for (int i = 0; i < USERS.length; i++) {
			sql("DELETE FROM MVXJDTA.CMNUSR WHERE JUUSID = ?", USERS[i]);
			sql("INSERT INTO MVXJDTA.CMNUSR (JUUSID, JUDFCO, JUDFDI) VALUES (?, 100, 'AAA')", USERS[i]);
			sql("DELETE FROM MVXJDTA.CMNPWD WHERE JPUSID = ?", USERS[i]);
			sql("INSERT INTO MVXJDTA.CMNPWD (JPUSID, JPPWMT) VALUES (?, ?)", USERS[i], PWD);
		}
	}

	@AfterClass
	public static void end() throws Exception {
		PasswordValidationTest.validation("DUMMY");
		srv.endVM();
		sv.endVM();
		for (int i = 0; i < USERS.length; i++) {
			sql("DELETE FROM MVXJDTA.CMNUSR WHERE JUUSID = ?", USERS[i]);
			sql("DELETE FROM MVXJDTA.CMNPWD WHERE JPUSID = ?", USERS[i]);
		}
		db.close();
	}

	static void sql(String statement, Object... values) throws Exception {
		PreparedStatement ps = db.prepareStatement(statement);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		ps.executeUpdate();
		ps.close();
	}

	/** A client logged on to TSTMI. */
	static MvxSockJ logon(String user) {
		MvxSockJ s = new MvxSockJ();
		s.mvxSetup("127.0.0.1", port, "MIJobsTest", 0, "");
		assertEquals(s.mvxGetLastError(), 0, s.mvxInit("127.0.0.1", user, PWD, "TSTMI"));
		return s;
	}

	@Test(timeout = 120000)
	public void anMIClientLogsOnAndCallsTransactions() throws Exception {
		MvxSockJ s = logon("mijobuser");
		assertEquals("OK             2.0.0", s.mvxTrans("FpwVersion"));
		assertEquals("OK             MIJOBUSER 100 AAA 4", s.mvxTrans("GetUser"));
		assertEquals("REP            a", s.mvxTrans("LstWords       a b"));
		assertEquals("REP            b", s.mvxRecv());
		assertEquals("OK             ", s.mvxRecv());
		s.mvxClose();
	}

	/** The job sets the date format itself and answers once, before the next transaction. */
	@Test(timeout = 120000)
	public void theJobSetsTheDateFormatItself() throws Exception {
		MvxSockJ s = logon("mijobuser");
		assertEquals("OK             ", s.mvxTrans("SetDateFormat  YMD8-"));
		assertEquals("OK             MIJOBUSER 100 AAA 4", s.mvxTrans("GetUser"));
		s.mvxClose();
	}

	@Test(timeout = 120000)
	public void aWrongPasswordIsRefused() {
		MvxSockJ s = new MvxSockJ();
		s.mvxSetup("127.0.0.1", port, "MIJobsTest", 0, "");
		assertEquals(1, s.mvxInit("127.0.0.1", "mijobuser", "x1y3z5-secreT", "TSTMI"));
		assertEquals("Logon failed.", s.mvxGetLastError());
	}

	@Test(timeout = 120000)
	public void quickMICallRunsTransactionsFromThisVM() {
		QuickMICall q = QuickMICall.connect("TSTMI");
		assertTrue(q.trans("GetUser")[0].startsWith("OK             MOVEX 0  4 "));
		String[] r = q.trans("LstWords       c d");
		assertEquals(3, r.length);
		assertEquals("REP            d", r[1].trim());
		assertEquals("OK", r[2].trim());
		q.close();
	}

	/** The reply to a raw logon block of length n (or "closed"). */
	static String block(int n, String cmd, String conoDivi, String user, String pwd, String pgm) throws Exception {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) ' ');
		String[] fields = { cmd, conoDivi, user, pwd, pgm };
		int[] at = { 0, 5, 37, 53, 69 };
		for (int i = 0; i < fields.length; i++)
			System.arraycopy(fields[i].getBytes("ASCII"), 0, b, at[i], fields[i].length());
		MvxSocket sock = new MvxSocket("127.0.0.1", port);
		try {
			sock.writeInt(n);
			sock.write(b);
			sock.flush();
			byte[] reply = new byte[sock.readInt()];
			sock.readSafeBytes(reply, 0, reply.length);
			return new String(reply, "ASCII");
		} catch (EOFException ex) {
			return "closed";
		} finally {
			sock.close();
		}
	}

	@Test(timeout = 120000)
	public void theLogonBlockIsReadByItsFields() throws Exception {
		assertEquals("OK   ", block(100, "LOGON", "", "", "", "LOOPBACK"));
		assertEquals("closed", block(99, "LOGON", "", "", "", "LOOPBACK"));
		assertEquals("NOK       Logon failed (User 'MIJOBUSER' not valid for CONO/DIVI 999/ZZZ)",
				block(133, "LOGON", "999ZZZ", "mijobuser", PWD, "TSTMI"));
		assertEquals("NOK       Logon failed", block(100, "CRLOG", "", "", "", ""));
	}

	/** The connection to the MI job that a CHG reply of the dispatcher names, its port id sent. */
	static MvxSocket job(String reply) throws Exception {
		assertTrue(reply, reply.startsWith("CHG"));
		String[] a = reply.substring(15).trim().split(",");
		MvxSocket job = new MvxSocket(a[0], Integer.parseInt(a[1]));
		job.writeInt(Integer.parseInt(a[2]));
		job.flush();
		assertEquals(0, job.readInt());
		return job;
	}

	/** A frame to the job: the text as chars, deflated when zip. */
	static void send(MvxSocket job, String text, boolean zip) throws Exception {
		byte[] b = text.getBytes("UTF-16BE");
		if (zip) {
			Deflater d = new Deflater();
			d.setInput(b);
			d.finish();
			byte[] z = new byte[b.length + 64];
			b = Arrays.copyOf(z, d.deflate(z));
		}
		job.writeInt(b.length);
		job.write(b);
		job.flush();
	}

	/** The next frame of the job as text, inflated when zip. */
	static String recv(MvxSocket job, boolean zip) throws Exception {
		byte[] b = new byte[job.readInt()];
		job.readSafeBytes(b, 0, b.length);
		if (zip) {
			Inflater i = new Inflater();
			i.setInput(b);
			byte[] u = new byte[8192];
			b = Arrays.copyOf(u, i.inflate(u));
		}
		return new String(b, "UTF-16BE");
	}

	/** The password goes scrambled (PWLOG), bytes equal to their key byte (1, 3, 5 here) as they are. */
	@Test(timeout = 120000)
	public void pwlogScramblesThePassword() throws Exception {
		char[] pwd = PWD.toCharArray();
		for (int i = 0; i < 10; i++)
			if (pwd[i] != '0' + i)
				pwd[i] ^= '0' + i;
		MvxSocket job = job(block(133, "PWLOG", "", "mijobuser", new String(pwd), "TSTMI"));
		send(job, "GetUser", false);
		assertEquals("OK             MIJOBUSER 100 AAA 4", recv(job, false));
		send(job, "CLOSE", false);
		job.close();
	}

	/** After ZipTransOn frames are deflated both ways, up to the answer to ZipTransOff. */
	@Test(timeout = 120000)
	public void compressedFramesCarryTransactions() throws Exception {
		MvxSocket job = job(block(133, "LOGON", "", "mijobuser", PWD, "TSTMI"));
		send(job, "ZipTransOn ", false);
		assertEquals("OK             ", recv(job, false));
		char[] text = new char[1000];
		Arrays.fill(text, 'x');
		send(job, "Echo           " + new String(text), true);
		assertEquals("OK             " + new String(text), recv(job, true));
		send(job, "LstWords       e", true);
		assertEquals("REP            e", recv(job, true));
		assertEquals("OK             ", recv(job, true));
		send(job, "ZipTransOff ", true);
		assertEquals("OK             ", recv(job, true));
		send(job, "GetUser", false);
		assertEquals("OK             MIJOBUSER 100 AAA 4", recv(job, false));
		send(job, "CLOSE", false);
		job.close();
	}

	/**
	 * A routing entry of the user and program comes before one of the program, which comes before
	 * one of the user; the job runs in a subsystem of the type routed to (X: 128).
	 */
	@Test(timeout = 120000)
	public void routingSendsAProgramOfAUserToItsSubsystemType() {
		MIDispatcher.routingTable.put("MIJOBROUTE:*", 512);
		MIDispatcher.routingTable.put("*:ROUTEDMI", 256);
		MIDispatcher.routingTable.put("MIJOBROUTE:ROUTEDMI", 0x400);
		MIDispatcher.routingTable.put("MIJOBROUTE:TSTMI", 128);
		MIDispatcher d = new MIDispatcher(0);
		assertEquals(0x400, d.getRoutingFlags("MIJOBROUTE", "ROUTEDMI", 4));
		assertEquals(256, d.getRoutingFlags("MIJOBUSER", "ROUTEDMI", 4));
		assertEquals(512, d.getRoutingFlags("MIJOBROUTE", "OTHERMI", 4));
		assertEquals(4, d.getRoutingFlags("MIJOBUSER", "OTHERMI", 4));
		MvxSockJ s = logon("mijobroute");
		assertEquals("OK             MIJOBROUTE 100 AAA 128", s.mvxTrans("GetUser"));
		s.mvxClose();
	}
}
