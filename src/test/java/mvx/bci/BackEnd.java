package mvx.bci;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mvx.os.MvxThread;
import mvx.os.movexExplorer.MEConstants;

/**
 * For the client tests: a back end as the README starts it (mvx.os.MvxStarter in its own
 * process, its output to a log file), on free ports, with an interactive subsystem prestarted and
 * the test programs first in the load order.
 */
public class BackEnd {

	public final int bciPort = freePort(), mePort = freePort(), supervisorPort = freePort();
	private final List settings = new ArrayList();
	private final Process process;

	static int freePort() {
		try {
			ServerSocket s = new ServerSocket(0);
			try {
				return s.getLocalPort();
			} finally {
				s.close();
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Starts it with the extra settings (-Dname:value) and waits until both dispatchers listen. */
	public BackEnd(File log, String... extra) throws IOException {
		settings.add("-Druntime.servers.loadorder:mvx.app.tst");
		settings.add("-Dboot.sysparms.GRACE:0");
		settings.add("-Dmwsf.features.port:" + bciPort);
		settings.add("-Dme.dispatcher.port:" + mePort);
		settings.add("-Dboot.supervisor.port:" + supervisorPort);
		String[] keys = { "boot.batchdispatcher.port", "boot.batchdispatcher.batch.port",
				"boot.batchdispatcher.trusted.port", "boot.kbdserver.port", "transaction.server.port", "boot.wm.html.port" };
		for (int i = 0; i < keys.length; i++)
			settings.add("-D" + keys[i] + ":" + freePort());
		settings.addAll(Arrays.asList(extra));
		process = starter(log, "-srvf:" + freePort(), "-strsi", "-noasj", "-nomon", "-nochk");
		// The dispatchers' pings: the BCI protocol version (1005, 0), the ME ping (1701, 42).
		int[][] pings = { { bciPort, 1005, 0 }, { mePort, 1701, 42 } };
		for (int i = 0; i < pings.length; i++) {
			while (true) {
				try {
					Socket s = new Socket("127.0.0.1", pings[i][0]);
					try {
						DataOutputStream out = new DataOutputStream(s.getOutputStream());
						out.writeInt(pings[i][1]);
						if (new DataInputStream(s.getInputStream()).readInt() != pings[i][2])
							throw new IOException("Not the answer to " + pings[i][1]);
						if (i == 1)
							out.writeInt(MEConstants.MVXKILLSERVER);
					} finally {
						s.close();
					}
					break;
				} catch (IOException ex) {
					if (!process.isAlive())
						throw new IOException("The back end ended, see " + log);
					MvxThread.sleepMillis(200);
				}
			}
		}
	}

	private Process starter(File log, String... options) throws IOException {
		List cmd = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "mvx.os.MvxStarter"));
		cmd.addAll(settings);
		cmd.addAll(Arrays.asList(options));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
	}

	/** Shuts it down as the README does. */
	public void stop(File log) throws Exception {
		try {
			starter(log, "-shutdown").waitFor();
			process.waitFor();
		} finally {
			process.destroy();
		}
	}
}
