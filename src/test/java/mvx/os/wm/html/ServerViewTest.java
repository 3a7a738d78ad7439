/*
 * End-to-end tests of the ServerView web pages of a back end run as a separate JVM. start() runs
 * an LDAP peer on a thread of this JVM, picks free ports and launches a child process whose entry
 * point is main of this class; it then waits for the child's "warning added" line before opening
 * the database connection. Tests fetch pages with get(), which sends Basic logon, and move from
 * page to page only through links taken out by link(). job() writes the command and user records
 * that TSTJOB reads, then starts it. end() shuts the supervisor down, stops the peer and deletes
 * the rows job() wrote.
 */
package mvx.os.wm.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxSupervisor;
import mvx.os.wm.RemoteJob;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ServerView pages of a back end started by mvx.os.MvxStarter in a process of its own (with a
 * server and a batch subsystem; its jobs run mvx.app.tst.TSTJOB), with logon required and the
 * LDAP password validation against a peer in this test that knows one user, mvx with password
 * secret.
 */
public class ServerViewTest {

	/**
	 * The back end's process, started once in start() and ended in end(); all tests share it.
	 */
	static Process sup;
	static ServerSocket ldap;
	static int http;
	static int batch;
	static int superPort;
	static int srvPort;
	/**
	 * Connection opened after the back end is up, used by job(), the shutdown test and end().
	 */
	static Connection db;

	/**
	 * Binding port 0 lets the system choose a port; the socket is closed so the child process can
	 * bind it, and nothing holds the port in between.
	 */
	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	/**
	 * Reads a BER length: a first byte below 0x80 is the length itself; otherwise its low seven
	 * bits count the bytes that follow, big-endian. Example: 0x82 0x01 0x2C gives two bytes,
	 * 0x012C = 300.
	 */
	static int length(InputStream in) throws IOException {
		int n = in.read();
		if (n < 0x80)
			return n;
		int l = 0;
		for (int i = n & 0x7f; i > 0; i--)
			l = l << 8 | in.read();
		return l;
	}

	/** An LDAP peer: answers each simple bind, success only for mvx/secret, until the unbind. */
	static void bind(Socket s) throws IOException {
		// Each message is read field by field: SEQUENCE tag and length, INTEGER tag and length,
		// one content byte as message id, then the protocol tag.
		DataInputStream in = new DataInputStream(s.getInputStream());
		while (in.read() == 0x30) {
			length(in);
			in.read();
			length(in);
			int id = in.read();
			// 0x60 is a BindRequest; any other tag, such as an UnbindRequest, ends the loop and
			// closes the socket.
			if (in.read() != 0x60)
				break;
			length(in);
			in.readFully(new byte[3]); // version
			in.read();
			byte[] dn = new byte[length(in)];
			in.readFully(dn);
			in.read();
			byte[] pwd = new byte[length(in)];
			in.readFully(pwd);
			// 0 is the LDAP result success and 49 invalidCredentials, so only the exact name mvx
			// and password secret pass.
			int rc = new String(dn).equals("mvx") && new String(pwd).equals("secret") ? 0 : 49;
			// BindResponse: SEQUENCE of 12 bytes = 3 for the message id (02 01 id) + 9 for tag
			// 0x61, length 7, ENUMERATED result (0A 01 rc) and two empty OCTET STRINGs.
			s.getOutputStream().write(new byte[] {0x30, 12, 2, 1, (byte) id, 0x61, 7, 10, 1, (byte) rc, 4, 0, 4, 0});
		}
		s.close();
	}

	/** The back end as the README starts it; its supervisor gets one warning once it is up. */
	public static void main(String[] args) {
		// Starts the back end in this process, then polls every 50 ms until the supervisor
		// instance exists and has started before adding the warning.
		MvxStarter.main(args);
		MvxSupervisor sv;
		while ((sv = MvxSupervisor.getInstance()) == null)
			MvxThread.sleepMillis(50);
		sv.waitStart();
		sv.addWarning("2", "399", "Disk almost full", "Supervisor", "Status", "127.0.0.1:" + sv.getPort(), "", "");
		// start() waits for this exact line in the child's output, so it marks the back end as
		// ready.
		System.out.println("ServerViewTest: warning added");
	}

	@BeforeClass
	public static void start() throws Exception {
		ldap = new ServerSocket(0);
		// Connections are answered one at a time, each until its unbind; closing ldap in end()
		// makes accept throw and ends the thread.
		Thread t = new Thread() {
			public void run() {
				try {
					while (true)
						bind(ldap.accept());
				} catch (IOException ex) {
					// closed at the end
				}
			}
		};
		// A daemon thread does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		http = freePort();
		batch = freePort();
		superPort = freePort();
		srvPort = freePort();
		// Same Java and class path as this JVM, with this class as main class so main() runs in
		// the child; the LDAP options point the password validation at the peer, and GRACE:3 is
		// the grace the shutdown test relies on.
		List cmd = new ArrayList(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), ServerViewTest.class.getName(), "-srvf:" + srvPort, "-strsb",
				"-noasj", "-nomon", "-dGRACE:3", "-Druntime.servers.loadorder:mvx.app.tst",
				"-dPSWVALID:LDAP", "-Ddir.logon.ldap.server:127.0.0.1", "-Ddir.logon.ldap.port:" + ldap.getLocalPort(),
				"-Dboot.wm.html.requireLogon:1", "-Dboot.wm.html.port:" + http, "-Dboot.batchdispatcher.batch.port:" + batch,
				"-Dboot.supervisor.port:" + superPort));
		// Each of these ports gets a free port of its own as well.
		String[] keys = {"boot.kbdserver.port", "boot.batchdispatcher.port",
				"boot.batchdispatcher.trusted.port", "mwsf.features.port", "me.dispatcher.port", "transaction.server.port"};
		for (int i = 0; i < keys.length; i++)
			cmd.add("-D" + keys[i] + ":" + freePort());
		// Standard error is merged into this file, which start() rereads while waiting.
		File out = File.createTempFile("serverview", ".txt");
		out.deleteOnExit();
		sup = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		// At most 600 polls of 100 ms, about 60 s; if the line never appears the loop ends without
		// failing and the tests fail on their own.
		for (int i = 0; i < 600 && !new String(Files.readAllBytes(out.toPath())).contains("ServerViewTest: warning added"); i++)
			MvxThread.sleepMillis(100);
		MvxDirectoryShim d = MvxDirectoryProvider.getDirectory();
		db = DriverManager.getConnection(d.getDbUrl(), d.getDbConUser(), d.getDbConPassword());
	}

	@AfterClass
	public static void end() throws Exception {
		// A shutdown without grace ends the subsystem processes too.
		ASupervisor a = new ASupervisor("127.0.0.1", superPort);
		a.check();
		if (a.isUp())
			a.shutdown(0);
		a.release();
		// Waits up to 30 s for the child to end, then destroys it either way.
		sup.waitFor(30, TimeUnit.SECONDS);
		sup.destroy();
		ldap.close();
		// Removes the records job() wrote for the three users of the tests.
		sql("DELETE FROM MVXJDTA.CJBCMD WHERE CMBJNO IN (?, ?, ?)", "VIEWUSER", "DUMPUSER", "HOLDUSER");
		sql("DELETE FROM MVXJDTA.CMNUSR WHERE JUUSID IN (?, ?, ?)", "VIEWUSER", "DUMPUSER", "HOLDUSER");
		db.close();
	}

	/**
	 * Binds the values as strings to parameters 1 to n in order.
	 */
	static void sql(String statement, String... values) throws Exception {
		PreparedStatement ps = db.prepareStatement(statement);
		for (int i = 0; i < values.length; i++)
			ps.setString(i + 1, values[i]);
		ps.executeUpdate();
		ps.close();
	}

	/** The status code and the body of a GET, with the logon user:password or none, and the cookie if given. */
	static String[] get(String path, String logon, String... cookie) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + http + path).openConnection();
		if (logon != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(logon.getBytes("UTF-8")));
		if (cookie.length > 0)
			c.setRequestProperty("Cookie", cookie[0]);
		int code = c.getResponseCode();
		// For a code of 400 or more HttpURLConnection throws from getInputStream, so the body is
		// read from the error stream.
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			body.write(b);
		in.close();
		// Result: [0] the status code as text, [1] the body, [2] the WWW-Authenticate header, null
		// when absent.
		return new String[] {String.valueOf(code), body.toString("UTF-8"), c.getHeaderField("WWW-Authenticate")};
	}

	/** Starts TSTJOB for the user, whose command record says what it does; gives the job. */
	static RemoteJob job(String user, String command) throws Exception {
		// Delete before insert, so a row left by an earlier run is replaced; the command text
		// (WAIT, FAIL, HOLD, RUN) tells TSTJOB what to do.
		sql("DELETE FROM MVXJDTA.CJBCMD WHERE CMBJNO = ?", user);
		sql("INSERT INTO MVXJDTA.CJBCMD (CMBJNO, CMQCMD, CMRGDT, CMRGTM) VALUES (?, ?, 0, 0)", user, command);
		sql("DELETE FROM MVXJDTA.CMNUSR WHERE JUUSID = ?", user);
		sql("INSERT INTO MVXJDTA.CMNUSR (JUUSID, JUDFCO, JUDFDI) VALUES (?, 100, 'AAA')", user);
		RemoteJob job = new RemoteJob();
		// returnedPort and returnedId of the started job are what the tests search links for.
		assertEquals(0, job.startExternal("127.0.0.1", batch, "TSTJOB", -1, "", "GB", user, "", "", "", false));
		return job;
	}

	/** The first link of the page to the alias whose address holds the text. */
	static String link(String page, String alias, String text) {
		Matcher m = Pattern.compile("href=\"(http://127\\.0\\.0\\.1:" + http + "/" + alias + "\\?[^\"]*)\"").matcher(page);
		while (m.find()) {
			if (m.group(1).indexOf(text) >= 0)
				return m.group(1).substring(("http://127.0.0.1:" + http).length());
		}
		throw new AssertionError("No link to " + alias + " " + text + " in " + page);
	}

	/** The page of the first subsystem, from the start page through the server's page. */
	static String subsPage() throws Exception {
		String server = link(get("/", "mvx:secret")[1], "server", "");
		String page;
		// Rereads the server page every 200 ms until it shows a subsystem link.
		while ((page = get(server, "mvx:secret")[1]).indexOf("/subs?") < 0)
			MvxThread.sleepMillis(200);
		return link(page, "subs", "");
	}

	@Test(timeout = 120000)
	public void theStartPageLinksLeadToARunningJob() throws Exception {
		RemoteJob job = job("VIEWUSER", "WAIT");

		String server = link(get("/", "mvx:secret")[1], "server", "");
		// Picks the subsystem by the port the job was started on, then the job by its id.
		String subs = link(get(server, "mvx:secret")[1], "subs", "port=" + job.returnedPort);
		String page = get(link(get(subs, "mvx:secret")[1], "job", "p1=" + job.returnedId), "mvx:secret")[1];
		assertTrue(page, page.contains("<th align=\"left\">Program</th><td>TSTJOB</td>"));
		assertTrue(page, page.contains("<th align=\"left\">User</th><td>VIEWUSER</td>"));
		assertTrue(page, page.contains("<th align=\"left\">Status</th><td>"));
		assertEquals(subs, link(page, "subs", ""));
	}

	@Test(timeout = 120000)
	public void aSubsystemIsLockedAndUnlockedFromItsPage() throws Exception {
		String subs = subsPage();
		String page = get(link(get(subs, "mvx:secret")[1], "lock", ""), "mvx:secret")[1];
		assertTrue(page, page.contains("Locked</td>"));
		Matcher m = Pattern.compile("addr=([^&]*)&port=(\\d+)").matcher(subs);
		assertTrue(m.find());
		ASubs a = new ASubs(m.group(1), Integer.parseInt(m.group(2)));
		a.check();
		// The status read directly from the subsystem changes from 7 to 0 along with the page, so
		// the page acts on the subsystem itself.
		assertEquals(7, a.getStatus());
		page = get(link(page, "unlock", ""), "mvx:secret")[1];
		assertTrue(page, page.contains("<td>Up</td>"));
		assertEquals(0, a.getStatus());
		a.release();
	}

	@Test(timeout = 60000)
	public void startPageShowsMenuAndSupervisorStatus() throws Exception {
		String[] r = get("/", "mvx:secret");
		assertEquals("200", r[0]);
		assertTrue(r[1], r[1].contains("ServerView: "));
		assertTrue(r[1], r[1].contains("<a href=\"http://127.0.0.1:" + http + "/rssnews\">News feed</a>"));
		assertTrue(r[1], r[1].contains("<td>MvxSupervisor ") && r[1].contains("<td>Up</td>"));
		assertTrue(r[1], r[1].endsWith("</html>" + System.getProperty("line.separator")));
		// Group 1 matches the icon and group 2 an image; the first two matches are fetched without
		// logon and must answer 200.
		Matcher m = Pattern.compile("href=\"(favicon.ico)\"|SRC=\"/(img_\\w+\\.png)\"").matcher(r[1]);
		for (int n = 0; n < 2; n++) {
			assertTrue(r[1], m.find());
			assertEquals("200", get("/" + (m.group(1) != null ? m.group(1) : m.group(2)), null)[0]);
		}
	}

	@Test(timeout = 60000)
	public void newsFeedListsTheSupervisorsWarnings() throws Exception {
		String[] r = get("/rssnews", "mvx:secret");
		assertEquals("200", r[0]);
		assertTrue(r[1], r[1].startsWith("<?xml") && r[1].endsWith("</rss>\n"));
		// The warning added by main() is an item of the feed.
		assertTrue(r[1], r[1].contains("<title><![CDATA[IMPORTANT - 399: Disk almost full]]></title>"));
		assertTrue(r[1], r[1].contains("/super?addr=127.0.0.1&port="));
		// Takes the supervisor link inside the CDATA section, up to its closing bracket.
		Matcher m = Pattern.compile("CDATA\\[http://127\\.0\\.0\\.1:" + http + "(/super\\?[^\\]]*)").matcher(r[1]);
		assertTrue(m.find());
		String page = get(m.group(1), "mvx:secret")[1];
		assertTrue(page, page.contains("<td>MvxSupervisor ") && page.contains("<th align=\"left\">Server</th>"));
	}

	/** A cookie other than the page's own prefs leaves the page as it is. */
	@Test(timeout = 60000)
	public void theStartPageIgnoresAnotherCookie() throws Exception {
		String[] r = get("/", "mvx:secret", "a=1");
		assertEquals("200", r[0]);
		assertTrue(r[1], r[1].endsWith("</html>" + System.getProperty("line.separator")));
	}

	/** A warning whose last field is the address "addr:port" is an item of the feed too. */
	@Test(timeout = 60000)
	public void newsFeedShowsAWarningEndingInItsAddress() throws Exception {
		ASupervisor a = new ASupervisor("127.0.0.1", superPort);
		a.check();
		a.addWarning("2;398;Disk full;Supervisor;Status;127.0.0.1:" + superPort);
		a.check(); // answered after the warning was added
		a.release();
		String[] r = get("/rssnews", "mvx:secret");
		assertEquals("200", r[0]);
		assertTrue(r[1], r[1].endsWith("</rss>\n"));
		assertTrue(r[1], r[1].contains("<title><![CDATA[IMPORTANT - 398: Disk full]]></title>"));
	}

	@Test(timeout = 60000)
	public void logonGoesThroughThePasswordValidation() throws Exception {
		String[] none = get("/", null);
		// No logon and a wrong password must both be refused.
		String[] wrong = get("/rssnews", "mvx:wrong");
		for (String[] r : new String[][] {none, wrong}) {
			assertEquals("401", r[0]);
			assertTrue(r[1], r[1].startsWith("404 Not authorized"));
			assertTrue(r[2], r[2].startsWith("Basic realm=\"ServerView "));
		}
		assertEquals("200", get("/rssnews", "mvx:secret")[0]);
	}

	/**
	 * A job that throws writes a dump log; the warning of its subsystem is in the supervisor's
	 * news feed, and the item's link opens the dump log.
	 */
	@Test(timeout = 120000)
	public void theDumpLogOfAJobIsInTheNewsFeed() throws Exception {
		// FAIL makes the job throw; the feed is polled every 200 ms until its dump log item
		// appears.
		job("DUMPUSER", "FAIL");
		Pattern dump = Pattern.compile("href=\"http://127\\.0\\.0\\.1:" + http + "(/dumplogs\\?[^\"]*)\"");
		String feed;
		while ((feed = get("/rssnews", "mvx:secret")[1]).indexOf("313: Dump log has been created") < 0)
			MvxThread.sleepMillis(200);
		Matcher m = dump.matcher(feed);
		assertTrue(feed, m.find());
		String page = get(m.group(1), "mvx:secret")[1];
		assertTrue(page, page.contains("Dump&nbsp;information&nbsp;for&nbsp;job") && page.contains("DUMPUSER"));
	}

	/**
	 * A shutdown of the server called off within its grace (3 s): its subsystem runs on, and so
	 * does the job there, which ends normally.
	 */
	@Test(timeout = 120000)
	public void aShutdownCalledOffLetsTheJobsRunOn() throws Exception {
		RemoteJob job = job("HOLDUSER", "HOLD");
		String server = link(get("/", "mvx:secret")[1], "server", "");
		// The trailing "&" keeps a port such as 6100 from matching the link of port 61000.
		String page = get(link(get(server, "mvx:secret")[1], "shutdown", "port=" + srvPort + "&"), "mvx:secret")[1];
		get(link(page, "cancelshutdown", "port=" + srvPort), "mvx:secret");
		// Twice the 3 s grace, so a shutdown that went on would have ended the server by now.
		MvxThread.sleepMillis(6000);
		// RUN lets the held job go on; it then writes its result into the same record.
		sql("UPDATE MVXJDTA.CJBCMD SET CMQCMD = 'RUN' WHERE CMBJNO = ?", "HOLDUSER");
		ASubs a = new ASubs("127.0.0.1", job.returnedPort);
		a.check();
		assertTrue("the subsystem has ended", a.isUp());
		assertEquals(0, a.getStatus());
		a.release();
		PreparedStatement ps = db.prepareStatement("SELECT CMQCMD FROM MVXJDTA.CJBCMD WHERE CMBJNO = 'HOLDUSER'");
		String cmd;
		// Polls until the job has replaced RUN; the expected text holds the company 100, division
		// AAA, language GB and user set up by job().
		do {
			MvxThread.sleepMillis(200);
			ResultSet rs = ps.executeQuery();
			cmd = rs.next() ? rs.getString(1) : "";
		} while (cmd.equals("RUN"));
		assertEquals("RUN DONE 100 AAA GB HOLDUSER", cmd);
	}
}
