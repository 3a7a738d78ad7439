/*
 * Holds one remote endpoint, given by addr and port, together with a lazily opened MvxSocket and
 * its up and bad state. Requests are single int codes written to the socket. ping and check send
 * 97 and treat a 0 reply as healthy. getSocket reconnects once before giving up, and disconnect
 * sends 98 before closing. PING_TIMEOUT is read from the directory when the class loads.
 */
package mvx.os.wm;

import java.io.IOException;

import mvx.os.MvxSocket;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

public class SysEntry {
	String addr, parentAddr;

	int port, parentPort;

	String key = "";

	int flags = 0;

	MvxSocket sock = null;

	int badCount = 0;

	boolean bUp = false;

	int type;
	
	String stack;

	public static final boolean logCloseOnFinalize = false;

	/**
	 * Copies the address, parent, key and flags only; the copy has no socket, bUp false and a zero
	 * bad count.
	 */
	public SysEntry getClone() {
		SysEntry se = new SysEntry(addr, port);
		se.parentAddr = parentAddr;
		se.parentPort = parentPort;
		se.key = key;
		se.flags = flags;
		return se;
	}

	public SysEntry(String addr, int port) {
		this(addr, port, false);
	}

	public SysEntry(String addr, int port, boolean bUp) {
		super();
		this.addr = addr;
		this.port = port;
		this.bUp = bUp;
	};

	/**
	 * Compares address and port only; key and flags are ignored.
	 */
	public boolean equals(SysEntry se) {
		return addr.equals(se.addr) && port == se.port;
	}

	public int getPort() {
		return port;
	}

	public String getAddr() {
		return addr;
	}

	public String getKey() {
		return key;
	}

	public int getFlags() {
		return flags;
	}

	public void connect() throws IOException {
		if ((KQLOG.comF & 2) != 0)
			KQLOG.C(KQLOG.comF, "Connecting " + addr + ":" + port);
		sock = new MvxSocket(1, addr, port);
	}

	public void disconnect() {
		if (sock == null)
			return;
		try {
			sock.writeInt(98);
			sock.flush();
		} catch (IOException ex) {
			if (bUp && (KQLOG.comF & 2) != 0)
				KQLOG.CX(KQLOG.comF, ex);
		} finally {
			sock.close();
		}
		sock = null;
	}

	public void close() {
		if (sock == null)
			return;
		sock.close();
		sock = null;
	}

	public int getPingTime() throws IOException {
		long start = System.currentTimeMillis();
		ping();
		return (int)(System.currentTimeMillis()-start);
	}
	
	/**
	 * Sends 79 and waits for one int reply, which is discarded; sock must already be open.
	 */
	public void remember() throws IOException {
		sock.writeInt(79);
		sock.flush();
		sock.readInt();
	}

	public boolean ping() throws IOException {
		// Keeps the caller's timeout so it can be restored after a 0 reply.
		int to = sock.getSoTimeout();
		try {
			sock.setSoTimeout(PING_TIMEOUT);
			sock.writeInt(97);
			sock.flush();
			if (sock.readInt() != 0)
				return false;
			sock.setSoTimeout(to);
		} catch (IOException ex) {
			return false;
		}

		return true;
	}

	public MvxSocket getSocket() throws IOException {
		if (sock == null)
			connect();
		// One reconnect is tried: the stale socket is dropped through disconnect and a fresh one
		// is pinged. A second failure marks the entry down and throws.
		if (ping()) {
			bUp = true;
			return sock;
		}
		disconnect();
		sock = null;
		connect();
		if (ping()) {
			bUp = true;
			return sock;
		}
		bUp = false;
		throw new IOException(FNDMessage.FND0063(addr, port));
	}

	public MvxSocket getSocketFast() throws IOException {
		if (sock == null)
			connect();
		return sock;
	}

	public void setBad(boolean bBad) {
		// Marks the entry bad for the next 10 isBad calls. Each of those calls returns true and
		// counts down, and the eleventh returns false.
		badCount = bBad ? 10 : 0;
	}

	public boolean isBad() {
		if (badCount == 0)
			return false;
		badCount--;
		return true;
	}

	public boolean isUp() {
		return bUp;
	}

	public void setUp(boolean bUp) {
		this.bUp = bUp;
	}

	public boolean check() {
		try {
			int rc;
			int to;

			if (sock == null)
				connect();
			to = sock.getSoTimeout();
			sock.setSoTimeout(PING_TIMEOUT);
			sock.writeInt(97);
			sock.flush();
			rc = sock.readInt();
			// Unlike ping, both a nonzero reply and an I/O failure update bUp and are logged.
			bUp = rc == 0;
			sock.setSoTimeout(to);

			if (!bUp)
				KQLOG.E("SysEntry failed " + this + " " + rc);

			return bUp;
		} catch (IOException ex) {
			KQLOG.CX(2, "SysEntry failed " + this, ex);
			bUp = false;
			return false;
		}
	}

	public String toString() {
		return addr + ":" + port + "-" + flags;
	}

	protected void finalize() throws Throwable {
		disconnect();
	}

	
	/**
	 * Milliseconds; the 10000 is replaced by the directory value when the class loads.
	 */
	public static int PING_TIMEOUT = 10000;
	
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";
    static {
        initParameters();
    }


	private static void initParameters() {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		PING_TIMEOUT = mdir.getSysEntryPingTimeout();
	}

}
