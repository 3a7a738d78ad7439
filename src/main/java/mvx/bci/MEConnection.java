package mvx.bci;

import java.io.IOException;
import java.net.Socket;

import mvx.os.movexExplorer.ClientLostException;
import mvx.os.movexExplorer.MEConstants;
import mvx.os.movexExplorer.MESocket;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Client side of the ME protocol, used by BCI entries: log on to the ME dispatcher (MEPGC), get
 * a program runner (MEProgramRunner) and run functions on it.
 */
public class MEConnection {

	/** Opens a connection to the ME dispatcher. */
	public static MESocket connectMEPGC(String addr, int port) throws IOException {
		return new MESocket(new Socket(addr, port));
	}

	/**
	 * Logs on (MVXLOGON, or MVXLOGON_VERIFY when untrusted) with the 212-byte logon block.
	 * Returns the dispatcher's answer: 401 verified, 504 already connected, 107 refused.
	 */
	public static int logonMEPGC(MESocket sock, String user, String pwd, String env, boolean untrustedUser)
		throws IOException {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Ends the conversation on the socket (MVXKILLSERVER) and closes it. */
	public static void disconnect(MESocket sock) throws IOException {
		if (sock == null) {
			return;
		}
		try {
			sock.writeInt(MEConstants.MVXKILLSERVER);
		} catch (ClientLostException e) {
			throw new IOException(e.getMessage());
		} finally {
			if (!sock.isClosed()) {
				sock.close();
			}
		}
	}

	/** Asks the dispatcher for a program runner in the user's default environment. */
	public static MESocket getMEProgramRunner(MESocket sock) throws IOException {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Asks the dispatcher for a program runner in the given company, division and language. */
	public static MESocket getMEProgramRunner(MESocket sock, int cono, MvxString divi, MvxString lanc)
		throws IOException {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Runs MES060 on the runner: true if the user may work in company cono, division divi. */
	public static boolean runMES060(MESocket runner, String user, int cono, String divi) throws IOException {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Runs MES101 on the runner and returns its output (the user's environment). */
	public static MvxRecord runMES101(MESocket runner) throws IOException {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Runs CGETL30 on the runner and returns its output (the view path). */
	public static MvxRecord runCGETL30(MESocket runner) throws IOException {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
