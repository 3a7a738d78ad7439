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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.os.wm.MvxSupervisor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ServerView pages of a supervisor started by mvx.os.MvxStarter in a process of its own, with
 * logon required and the LDAP password validation against a peer in this test that knows one
 * user, mvx with password secret.
 */
public class ServerViewTest {

	static Process sup;
	static ServerSocket ldap;
	static int http;

	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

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
		DataInputStream in = new DataInputStream(s.getInputStream());
		while (in.read() == 0x30) {
			length(in);
			in.read();
			length(in);
			int id = in.read();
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
			int rc = new String(dn).equals("mvx") && new String(pwd).equals("secret") ? 0 : 49;
			s.getOutputStream().write(new byte[] {0x30, 12, 2, 1, (byte) id, 0x61, 7, 10, 1, (byte) rc, 4, 0, 4, 0});
		}
		s.close();
	}

	/** The back end as the README starts it; its supervisor gets one warning once it is up. */
	public static void main(String[] args) {
		MvxStarter.main(args);
		MvxSupervisor sv;
		while ((sv = MvxSupervisor.getInstance()) == null)
			MvxThread.sleepMillis(50);
		sv.waitStart();
		sv.addWarning("2", "399", "Disk almost full", "Supervisor", "Status", "127.0.0.1:" + sv.getPort(), "", "");
		System.out.println("ServerViewTest: warning added");
	}

	@BeforeClass
	public static void start() throws Exception {
		ldap = new ServerSocket(0);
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
		t.setDaemon(true);
		t.start();
		http = freePort();
		List cmd = new ArrayList(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), ServerViewTest.class.getName(), "-strns", "-noasj", "-nomon",
				"-dPSWVALID:LDAP", "-Ddir.logon.ldap.server:127.0.0.1", "-Ddir.logon.ldap.port:" + ldap.getLocalPort(),
				"-Dboot.wm.html.requireLogon:1", "-Dboot.wm.html.port:" + http));
		String[] keys = {"boot.supervisor.port", "boot.kbdserver.port", "boot.batchdispatcher.batch.port", "boot.batchdispatcher.port",
				"boot.batchdispatcher.trusted.port", "mwsf.features.port", "me.dispatcher.port", "transaction.server.port"};
		for (int i = 0; i < keys.length; i++)
			cmd.add("-D" + keys[i] + ":" + freePort());
		File out = File.createTempFile("serverview", ".txt");
		out.deleteOnExit();
		sup = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		for (int i = 0; i < 600 && !new String(Files.readAllBytes(out.toPath())).contains("ServerViewTest: warning added"); i++)
			MvxThread.sleepMillis(100);
	}

	@AfterClass
	public static void end() throws IOException {
		sup.destroy();
		ldap.close();
	}

	/** The status code and the body of a GET, with the logon user:password or none. */
	static String[] get(String path, String logon) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + http + path).openConnection();
		if (logon != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(logon.getBytes("UTF-8")));
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			body.write(b);
		in.close();
		return new String[] {String.valueOf(code), body.toString("UTF-8"), c.getHeaderField("WWW-Authenticate")};
	}

	@Test(timeout = 60000)
	public void startPageShowsMenuAndSupervisorStatus() throws Exception {
		String[] r = get("/", "mvx:secret");
		assertEquals("200", r[0]);
		assertTrue(r[1], r[1].contains("ServerView: "));
		assertTrue(r[1], r[1].contains("<a href=\"http://127.0.0.1:" + http + "/rssnews\">News feed</a>"));
		assertTrue(r[1], r[1].contains("<td>MvxSupervisor ") && r[1].contains("<td>Up</td>"));
		assertTrue(r[1], r[1].endsWith("</html>" + System.getProperty("line.separator")));
	}

	@Test(timeout = 60000)
	public void newsFeedListsTheSupervisorsWarnings() throws Exception {
		String[] r = get("/rssnews", "mvx:secret");
		assertEquals("200", r[0]);
		assertTrue(r[1], r[1].startsWith("<?xml") && r[1].endsWith("</rss>\n"));
		assertTrue(r[1], r[1].contains("<title><![CDATA[IMPORTANT - 399: Disk almost full]]></title>"));
		assertTrue(r[1], r[1].contains("/super?addr=127.0.0.1&port="));
	}

	@Test(timeout = 60000)
	public void logonGoesThroughThePasswordValidation() throws Exception {
		String[] none = get("/", null);
		String[] wrong = get("/rssnews", "mvx:wrong");
		for (String[] r : new String[][] {none, wrong}) {
			assertEquals("401", r[0]);
			assertTrue(r[1], r[1].startsWith("404 Not authorized"));
			assertTrue(r[2], r[2].startsWith("Basic realm=\"ServerView "));
		}
		assertEquals("200", get("/rssnews", "mvx:secret")[0]);
	}
}
