/*
 * Stand-in for MvxAPI.MvxSockJ,
 * the maker's Java client of the MI API (the server's MIDispatcher), which can't be had here.
 * Only the members that mvx.bci.DSPMeta uses, written from the server side of this repository:
 * the logon block of mvx.os.wm.MIDispatcher and the frames of mvx.app.common.MIBatch.
 */
package MvxAPI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A connection to an MI program: set up the server address, log on and start the program, then
 * send transactions and receive their answers, one string each.
 */
public class MvxSockJ {

	private String addr;
	private int port;
	private String appName;
	private String lastError = "";

	private Socket sock;
	private DataInputStream in;
	private DataOutputStream out;

	public MvxSockJ() {
	}

	/**
	 * Where the MI dispatcher is and how this client names itself. The stand-in logs on with the
	 * plain password (LOGON) whatever crypt and cryptKey say.
	 */
	public void mvxSetup(String addr, int port, String appName, int crypt, String cryptKey) {
		this.addr = addr;
		this.port = port;
		this.appName = appName;
	}

	/**
	 * Logs on as user and starts the MI program; 0 when it worked. The system is the dispatcher's
	 * host (the one of mvxSetup when null or empty).
	 */
	public int mvxInit(String system, String user, String pwd, String program) {
		mvxClose();
		try {
			connect(system == null || system.length() == 0 ? addr : system, port);
			// The logon block: command, company and division (blank: the user's defaults),
			// user at 37, password at 53, program at 69, application at 101, client address at 133.
			byte[] block = new byte[149];
			java.util.Arrays.fill(block, (byte) ' ');
			put(block, 0, "LOGON", 5);
			put(block, 37, user, 16);
			put(block, 53, pwd, 16);
			put(block, 69, program, 32);
			put(block, 101, appName, 32);
			put(block, 133, sock.getLocalAddress().getHostAddress(), 16);
			out.writeInt(block.length);
			out.write(block);
			out.flush();
			int len = in.readInt();
			byte[] b = new byte[len];
			in.readFully(b);
			String reply = new String(b, "ASCII");
			if (reply.startsWith("CHG")) {
				// Not proxied: the job waits on "address,port,port id" of its subsystem.
				String[] a = reply.substring(15).trim().split(",");
				connect(a[0], Integer.parseInt(a[1]));
				out.writeInt(Integer.parseInt(a[2]));
				out.flush();
				if (in.readInt() != 0)
					return fail("Program " + program + " not started");
			} else if (!reply.startsWith("NGCONOK")) {
				// The dispatcher's message: NOK and its text.
				return fail(reply.startsWith("NOK") ? reply.substring(3).trim() : reply.trim());
			}
			return 0;
		} catch (Exception ex) {
			return fail(ex.toString());
		}
	}

	/** Sends a transaction and returns the first answer, or null on error. */
	public String mvxTrans(String trans) {
		if (out == null) {
			lastError = "Not connected";
			return null;
		}
		try {
			byte[] b = new byte[trans.length() * 2];
			for (int i = 0; i < trans.length(); i++) {
				b[i * 2] = (byte) (trans.charAt(i) >> 8);
				b[i * 2 + 1] = (byte) trans.charAt(i);
			}
			out.writeInt(b.length);
			out.write(b);
			out.flush();
			return mvxRecv();
		} catch (IOException ex) {
			fail(ex.toString());
			return null;
		}
	}

	/** The next answer of a list transaction, or null on error. */
	public String mvxRecv() {
		if (in == null) {
			lastError = "Not connected";
			return null;
		}
		try {
			int len = in.readInt();
			byte[] b = new byte[len];
			in.readFully(b);
			char[] c = new char[b.length / 2];
			for (int i = 0; i < c.length; i++)
				c[i] = (char) ((b[i * 2] & 0xff) << 8 | (b[i * 2 + 1] & 0xff));
			return new String(c);
		} catch (Exception ex) {
			fail(ex.toString());
			return null;
		}
	}

	/** Text of the last error. */
	public String mvxGetLastError() {
		return lastError;
	}

	/** Ends the program and closes the connection. */
	public void mvxClose() {
		if (out != null) {
			try {
				out.writeInt(10);
				out.writeChars("CLOSE");
				out.flush();
			} catch (IOException ex) {
				// gone already
			}
		}
		close();
	}

	private void connect(String host, int p) throws IOException {
		close();
		sock = new Socket(host, p);
		sock.setTcpNoDelay(true);
		in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
	}

	private void close() {
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException ex) {
				// closed anyway
			}
		}
		sock = null;
		in = null;
		out = null;
	}

	private int fail(String error) {
		lastError = error;
		close();
		return 1;
	}

	/** text in ASCII, blank padded or cut to len */
	private static void put(byte[] block, int off, String text, int len) {
		for (int i = 0; text != null && i < len && i < text.length(); i++)
			block[off + i] = (byte) text.charAt(i);
	}
}
