/*
 * Launches mvx.os.MvxStarter as child JVMs with this test's class path, each with the same set of
 * free ports, and drives them as an operator would: through the ASupervisor client API, through
 * further starter calls such as -suspend, -resume and -shutdown, and through the socket console on
 * the kbd port. The helpers up, status and read poll or read until a condition holds. Only the
 * JUnit timeouts end a test whose condition never comes. Each test destroys its processes in
 * finally, so a failed assertion leaves no child JVM running.
 */
package mvx.os.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import mvx.os.MvxThread;
import mvx.os.wm.api.AServer;
import mvx.os.wm.api.ASupervisor;

import org.junit.Test;

/** The back end started as a user does, with mvx.os.MvxStarter, each VM a process. */
public class StarterTest {

	/**
	 * The -D options added by freePorts, passed to every starter call of a test so that -suspend,
	 * -resume and -shutdown reach the supervisor that was started; JUnit makes a new instance for
	 * each test, so nothing carries over between tests.
	 */
	private final List settings = new ArrayList();

	/**
	 * mvx.os.MvxStarter with the settings and the options, its output to a temporary file; stubs/
	 * (startdebug.cmd) is on its PATH.
	 */
	private Process starter(String... options) throws IOException {
		List cmd = new ArrayList();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("mvx.os.MvxStarter");
		cmd.addAll(settings);
		cmd.addAll(Arrays.asList(options));
		// Output goes to a file rather than a pipe, so a child that writes a lot never blocks on a
		// pipe nobody reads.
		File out = File.createTempFile("starter", ".txt");
		out.deleteOnExit();
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
		pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		return pb.start();
	}

	/**
	 * Reads byte by byte, each cast to a char, until the accumulated text contains until or the
	 * stream ends. It returns everything read, marker included; at end of stream it returns what
	 * it has without the marker.
	 */
	private static String read(InputStream in, String until) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (sb.indexOf(until) < 0) {
			int c = in.read();
			if (c < 0)
				break;
			sb.append((char) c);
		}
		return sb.toString();
	}

	private static int status(ASupervisor a, int expected) throws IOException {
		int status;
		// Polls up to 100 times at 50 ms, about 5 s, and returns the last status, so the caller's
		// assertEquals shows the actual value instead of hanging.
		for (int i = 0; (status = a.getStatus()) != expected && i < 100; i++)
			MvxThread.sleepMillis(50);
		return status;
	}

	/** Free ports for the supervisor (and its MUX), the console and the dispatchers. */
	private void freePorts(int port, int kbd) throws IOException {
		settings.add("-Dboot.supervisor.port:" + port);
		settings.add("-Dboot.kbdserver.port:" + kbd);
		String[] keys = {"boot.batchdispatcher.batch.port", "boot.batchdispatcher.port", "boot.batchdispatcher.trusted.port",
				"mwsf.features.port", "me.dispatcher.port", "transaction.server.port"};
		for (int i = 0; i < keys.length; i++)
			settings.add("-D" + keys[i] + ":" + VMTest.freePort());
	}

	/**
	 * The supervisor's MUX takes port + 1, so the chosen port must have a free successor; freePort
	 * releases its socket, so either port can still be taken before the child binds it.
	 */
	private static int supervisorPort() throws IOException {
		int port = VMTest.freePort();
		while (!MvxServer.isFree(port + 1))
			port = VMTest.freePort();
		return port;
	}

	private static ASupervisor up(int port) throws IOException {
		ASupervisor a = new ASupervisor("127.0.0.1", port);
		// Has no limit of its own; the test timeout ends it if the supervisor never comes up.
		do {
			MvxThread.sleepMillis(100);
			a.check();
		} while (!a.isUp());
		return a;
	}

	/** A session of the socket console, logged on. */
	private static Socket console(int kbd) throws IOException {
		Socket c = new Socket("127.0.0.1", kbd);
		// A console that stops answering makes read throw after 60 s instead of blocking.
		c.setSoTimeout(60000);
		InputStream in = c.getInputStream();
		OutputStream out = c.getOutputStream();
		// Each prompt is answered with a line ended by a carriage return; the % prompt marks a
		// finished logon.
		read(in, "login: ");
		out.write("mvx\r".getBytes());
		read(in, "Password: ");
		out.write("mvx\r".getBytes());
		read(in, "%");
		return c;
	}

	@Test(timeout = 120000)
	public void noServerThenServerOnlySuspendResumeConsoleShutdown() throws Exception {
		int port = supervisorPort();
		int kbd = VMTest.freePort(), srvPort = VMTest.freePort();
		freePorts(port, kbd);
		// -dGRACE:2 sets the grace that the shutdown timing below checks against 2000 ms.
		Process sup = starter("-strns", "-noasj", "-nomon", "-dGRACE:2");
		Process srv = null;
		try {
			ASupervisor a = up(port);
			assertFalse(a.listServers().hasMoreElements());

			// A server of its own registers with the supervisor.
			srv = starter("-strso", "-srvf:" + srvPort, "-nochk", "-nomon");
			AServer server = null;
			// Waits until the one listed server is the one on srvPort; a second entry in the list
			// fails the test.
			while (server == null || server.getPort() != srvPort) {
				MvxThread.sleepMillis(100);
				Enumeration en = a.listServers();
				if (en.hasMoreElements()) {
					server = (AServer) en.nextElement();
					assertFalse(en.hasMoreElements());
				}
			}

			// Each starter call must exit 0 and move the supervisor status, 1 after -suspend and 0
			// after -resume.
			assertEquals(0, starter("-suspend").waitFor());
			assertEquals(1, status(a, 1));
			assertEquals(0, starter("-resume").waitFor());
			assertEquals(0, status(a, 0));
			a.release();

			// The socket console: login, M, S (shutdown with the grace of -dGRACE).
			Socket c = console(kbd);
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			out.write("M\r".getBytes());
			assertTrue(read(in, "%").contains("Allocated heap: "));
			out.write("S\r".getBytes());
			// After S the supervisor may exit only once the 2 s grace has passed, and the server
			// it supervises must exit with 0 as well.
			long start = System.currentTimeMillis();
			assertEquals(0, sup.waitFor());
			assertTrue(System.currentTimeMillis() - start >= 2000);
			assertEquals(0, srv.waitFor());
			c.close();
		} finally {
			sup.destroy();
			if (srv != null)
				srv.destroy();
		}
	}

	/**
	 * With a debug subsystem (-strsd) the next session of the socket console is the jdb session
	 * of that subsystem (stubs/startdebug.cmd); jdb lists its threads.
	 */
	@Test(timeout = 120000)
	public void theSocketConsoleDebugsTheDebugSubsystem() throws Exception {
		int port = supervisorPort();
		int kbd = VMTest.freePort();
		freePorts(port, kbd);
		Process sup = starter("-strsd", "-srvf:" + VMTest.freePort(), "-noasj", "-nomon", "-dGRACE:2");
		try {
			ASupervisor a = up(port);
			// The console can hand over the jdb session only once the supervisor lists a subsystem
			// for flags 0x40.
			while (!a.findSubsList("", 0x40).hasMoreElements())
				MvxThread.sleepMillis(200);
			a.release();
			Socket c = console(kbd);
			InputStream in = c.getInputStream();
			read(in, "Initializing jdb");
			read(in, "> ");
			c.getOutputStream().write("threads\r".getBytes());
			// Reads up to the thread group header of the subsystem, where jdb prints its MvxSubs
			// thread.
			String threads = read(in, "Group MvxSubs:");
			assertTrue(threads, threads.contains("(mvx.os.wm.MvxSubs)"));
			c.close();
			// A separate starter with the same settings shuts the supervisor down; both must exit
			// with 0.
			assertEquals(0, starter("-shutdown", "-dGRACE:2").waitFor());
			assertEquals(0, sup.waitFor());
		} finally {
			sup.destroy();
		}
	}
}
