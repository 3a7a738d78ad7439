/*
 * Runs the transaction server on a free port, both as a separate MvxStarter process and as two
 * servers inside the test JVM, and talks to it through TransactionClient. The tests set the static
 * TransactionClient.serverPort, so every instance saves the value first and puts it back after
 * each test. Lock state is checked through the formatted dump of the client's state.
 */
package mvx.db.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import mvx.os.wm.MvxDirectoryCL;
import mvx.util.CString;

/** The transaction server as its clients (TransactionClient) use it, on a port of its own. */
public class TransactionServerTest {

	/**
	 * Read when JUnit creates the instance for a test, before that test changes the static port.
	 */
	private final int savedPort = TransactionClient.serverPort;

	private final byte[] key = {1, 2, 3};

	@After
	public void restorePort() {
		TransactionClient.serverPort = savedPort;
	}

	/**
	 * Binds port 0 to get a free port and closes the socket at once, so the server can bind it
	 * later.
	 */
	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	static String states(TransactionClient c) {
		return Transactor.formatLog(c.dumpState(0, false));
	}

	@Test(timeout = 60000)
	public void theStarterRunsTheStandAloneServerUnlessMuxIsOn() throws Exception {
		File out = File.createTempFile("strts", ".txt");
		int port = freePort();
		Process p = java(out, "-strts", "-Dtransaction.server.mux:1");
		// With mux on the starter refuses the stand-alone server and exits with 1, leaving the
		// reason in the output file.
		assertEquals(1, p.waitFor());
		String s = new String(Files.readAllBytes(out.toPath()));
		assertTrue(s, s.contains("can't start stand-alone transaction server when mux is enabled"));
		p = java(out, "-strts", "-Dtransaction.server.port:" + port);
		try {
			TransactionClient.serverPort = port;
			// The client goes to the port set just before, so it reaches the process just started.
			TransactionClient c = TransactionClient.getServerProxy();
			assertEquals(0, c.beginTransaction(4, new CString("TEST"), 1));
			assertEquals(0, c.lock(4, "T", key, "TEST", "K", 2));
			assertTrue(states(c), states(c).contains("WRITE T K"));
			c.endSession(4, new CString("TEST"));
		} finally {
			p.destroy();
			out.delete();
		}
	}

	static Process java(File out, String... args) throws IOException {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "mvx.os.MvxStarter";
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
	}

	/** A second server on the port takes the state over; the clients of the first come along. */
	@Test(timeout = 60000)
	public void aNewServerTakesTheLocksOver() throws Exception {
		int port = freePort();
		MvxDirectoryCL.parseArg("-Dtransaction.server.port:" + port);
		TransactionClient.serverPort = port;
		TransactionServer first = new TransactionServer();
		// Two servers in one JVM; the second on the same port takes over, and the loop waits for
		// the first to reach shutdown state 2.
		first.createMux();
		first.start();
		TransactionClient holder = TransactionClient.getServerProxy();
		assertEquals(0, holder.lock(4, "T", key, "TEST", "K", 2));
		TransactionServer second = new TransactionServer();
		second.createMux();
		second.start();
		while (first.shutdown != 2)
			Thread.sleep(10);
		TransactionClient other = TransactionClient.getServerProxy();
		// The lock taken through the first server must hold on the second, so a new client is
		// refused until the holder ends its transaction.
		assertFalse("locked on the new server", other.try_lock(8, "T", key, "TEST", "K"));
		assertTrue(states(holder), states(holder).contains("WRITE T K"));
		assertEquals(0, holder.endTransaction(4, new CString("TEST")));
		assertTrue(other.try_lock(8, "T", key, "TEST", "K"));
	}
}
