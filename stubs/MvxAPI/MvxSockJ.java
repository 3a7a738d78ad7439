/*
 * Stand-in for MvxAPI.MvxSockJ,
 * the maker's Java client of the MI API (the server's MIDispatcher), which can't be had here.
 * Only the members that mvx.bci.DSPMeta uses.
 */
package MvxAPI;

/**
 * A connection to an MI program: set up the server address, log on and start the program, then
 * send transactions and receive their answers, one string each.
 */
public class MvxSockJ {

	private String addr;
	private int port;
	private String appName;
	private int crypt;
	private String cryptKey;
	private String lastError = "";

	public MvxSockJ() {
	}

	/** Where the MI dispatcher is and how this client names itself. */
	public void mvxSetup(String addr, int port, String appName, int crypt, String cryptKey) {
		this.addr = addr;
		this.port = port;
		this.appName = appName;
		this.crypt = crypt;
		this.cryptKey = cryptKey;
	}

	/** Logs on as user and starts the MI program; 0 when it worked. */
	public int mvxInit(String localAddr, String user, String pwd, String program) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Sends a transaction and returns the first answer, or null on error. */
	public String mvxTrans(String trans) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** The next answer of a list transaction, or null on error. */
	public String mvxRecv() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Text of the last error. */
	public String mvxGetLastError() {
		return lastError;
	}

	/** Ends the program and closes the connection. */
	public void mvxClose() {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
