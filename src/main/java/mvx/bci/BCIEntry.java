package mvx.bci;

import com.intentia.movex.mpd.protocol.messages.ErrorMessage;
import com.intentia.movex.mpd.protocol.messages.ExecuteRequest;
import com.intentia.movex.mpd.protocol.messages.ExecuteResponse;
import com.intentia.movex.mpd.protocol.messages.IMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mvx.os.movexExplorer.MEConstants;
import mvx.os.movexExplorer.MESocket;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * This class handles the communication to the back-end. 
 * <p>
 *
 * BCI methods expect three parameters, CONO, DIVI and LANG. 
 * Before an MPD request is sent, CONO, DIVI and LANG are set on it
 * from this entry's environment.  
 */

public class BCIEntry {

	// init charmode
	public static int charMode = MEConstants.MECHARMODE;

	private String USER;
	private String PWD;
	private String ENV;

	// Environment from MES101
	public int CONO;
	public MvxString DIVI = new MvxString(3); // CHARACTER*3
	public MvxString LANC = new MvxString(2); // CHARACTER*2
	public MvxString COFN = new MvxString(40); // CHARACTER*40
	public MvxString DIFN = new MvxString(36); // CHARACTER*36
	public MvxString WHLO = new MvxString(3); // CHARACTER*3
	public MvxString USFN = new MvxString(40); // CHARACTER*40
	public MvxString DFMN = new MvxString(10); // CHARACTER*10
	public MvxString MNVR = new MvxString(10); // CHARACTER*10
	public int MNLC = 0; // INTEGER*4
	public int MNMN = 0; // INTEGER*4
	public int TLVA = 0; // INTEGER*4

	public String VIEW_PATH = null;

	private boolean userInfoFetched = false;
	private boolean userInfoInteractiveFetched = false;

	private String error;
	private boolean connected = false;
	private long unusedTime = 0;
	private boolean running = false;
	private int returnCode = 0;
	
	// MESocket on which this BCI entry is based
	private MESocket ms = null; 

	// bciSocket is the socket on which this BCI entry runs MPD-programs
	private MESocket bciSocket = null;

	private static String addr = null;
	private static int port = -1;

	public static String version;
	static {
		// Address and port are read once, at class load, and shared by every logon.
		MvxDirectoryShim d = MvxDirectoryProvider.getDirectory();
		addr = d.getSupervisorAddress();
		port = d.getMeDispatcherPort();
		// current version number
		version = "$Revision: /main/DEV_12/SP_12.4.6/16 $";
	}

	private BCIEntry(MESocket sock, String user, String pwd, String env) {
		this.USER = user;
		this.PWD = pwd;
		this.ENV = env;
		this.ms = sock;
		unusedTime = System.currentTimeMillis();
	}

	/**
	 * Returns null if the connection fails. Otherwise an entry is returned and the logon return
	 * code is kept in returnCode, whatever its value.
	 */
	public static BCIEntry logon(String user, String pwd, String env,
			boolean untrustedUser) {
		MESocket msocket = null;
		int retC = 0;

		try {
			msocket = MEConnection.connectMEPGC(addr, port);
			if (msocket != null) {
                retC = MEConnection.logonMEPGC(msocket, user, pwd, env, untrustedUser);
            }
		} catch (IOException e) {
			// error connecting...
			KQLOG.E("BCIEntry.logon() - "
					+ "Can not connect to server :" + e);
			if (msocket != null) {
                msocket.close();
            }
			return null;
		}

		if (msocket != null) {
			BCIEntry ent = new BCIEntry(msocket, user, pwd, env);
			ent.returnCode = retC;
			ent.connected = true;
			return ent;
		}
		return null;
	}

	/**
	 * logoff user associated with this BCIEntry.
	 * 
	 * @return True if logoff done, else false.
	 */
	public boolean logoff() {
		// Refused while a request is running. An IOException is only logged, and true is still
		// returned.
		if (!running) {
			try {
                MEConnection.disconnect(ms);
			    KQLOG.C(128,
                        "Logoff bci user " + USER);
			} catch (IOException e) {
			    KQLOG.E("BCIEntry.logoff() - " +
						"unable to logoff user " + USER + 
						" (error: " + e + ")");
			} finally {
				// Close the socket on which the MPD-programs are runt
				if (bciSocket != null) {
                    bciSocket.close();
                }
				connected = false;
			}
			return true;
		}
		return false;
	}

	public IMessage sendMPD(ExecuteRequest req) throws IOException {
		KQLOG.C(128, "RUN BCI XML:");
		IMessage o = null;
		// running is set inside the lock and cleared when the request ends, whether it returns
		// normally or with an IOException.

		// bciSocket must have been created by createBCISocket first, because synchronizing on null
		// throws NullPointerException. The lock covers both the write and the read, so two threads
		// cannot interleave their request and response bytes.
		synchronized (bciSocket) {
			running = true;
			try {
			OutputStream os = bciSocket.getSocket().getOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeInt(req.MESSAGE_TYPE);
			// CONO, DIVI and LANG are taken from this entry at send time, so they override any
			// values the caller put on the MPD.
			req.getMPD().setProperty("CONO", CONO + "");
			req.getMPD().setProperty("DIVI", DIVI.toString());
			req.getMPD().setProperty("LANG", LANC.toString());
			req.serialize(dos);

			InputStream is = bciSocket.getSocket().getInputStream();
			DataInputStream dis = new DataInputStream(is);
			int type = dis.readInt();
			// message type 1 is an error message
			if (type == 1) {
				o = new ErrorMessage();
			} else {
				o = new ExecuteResponse();
			}
			o.deserialize(dis);
			} finally {
				running = false;
			}
		}
		unusedTime = System.currentTimeMillis();
		return o;
	}

	/**
	 * Create the dynamic BCI socket for this environment.
	 * Invoked from BCIEntry.changeEnvironment().
	 * This must only be invoked when there are no MPD threads running   
	 */
	public void createBCISocket() {
		KQLOG.D("create new BCI Socket!");


		//Open up the server socket connection with me_dispatcher
		MEServerSocket mepr = MEServerSocket.createMEServerSocket();

		// The local port is taken before announcing it, so it can be sent to me_dispatcher, which
		// then connects back to it.
		int localPort = mepr.getPort();
		//Send the service number and local port
		// This tells me_dispatcher that it should expect a new
		// connection on the localPort
		ms.writeInt(434522);

		// The fields written total 28 characters in the ME char mode (56 bytes when two bytes a
		// character, as MEPGC reads the key): 8 and 10 blank, then CONO in 3, DIVI 3, LANC 2 and
		// 2 blanks.
		MvxRecord mr = new MvxRecord(0);
		mr.setCharMode(charMode);
		mr.setAlfa(new MvxString(8));
		mr.setAlfa(new MvxString(10));
		MvxString ts = new MvxString(3);
		ts.move(CONO);
		mr.setAlfa(ts);
		mr.setAlfa(DIVI);
		mr.setAlfa(LANC);
		mr.setAlfa(new MvxString(2));
		byte[] b = mr.trim();
		ms.writeRawData(b);
		ms.writeInt(localPort);
		ms.flush();

		//Wait for the incoming connection
		bciSocket = mepr.getSocket();
		KQLOG.C(128, "New environment ready("
                + "CONO=" + CONO + ",DIVI=" + DIVI + ")!");
	}

	public boolean changeEnvironment(int newCONO, String newDIVI) {
		boolean okToChange = false;
		// Check that the user is allowed to change to
		// the new CONO/DIVI -> invoke MES060
		MESocket prSock = null;
		try {
			prSock = MEConnection.getMEProgramRunner(ms);
			okToChange = MEConnection.runMES060(prSock, USER, newCONO, newDIVI);
			MEConnection.disconnect(prSock);
		} catch (IOException e) {
			e.printStackTrace();
			if (prSock != null) {
                prSock.close();
            }
			okToChange = false;
		}

		// If the change was ok we will simulate a logoff/logon.
		// 1. checke if any thread is runnig. if not then
		// 2. close bciSocket
		// 3. set new CONO/DIVI
		// 4. createBCISocket
		if (okToChange && !running) {
			// The order matters: close the old socket, then set DIVI and CONO, because
			// createBCISocket sends the current CONO/DIVI.
			if (bciSocket != null) {
                bciSocket.close();
            }
			DIVI.move(newDIVI);
			CONO = newCONO;
			createBCISocket();

			//If the user info has been fetched and we have now
			//set a new CONO/DIVI, we should re-fetch the user info so that it can
			//be updated.
			if (userInfoInteractiveFetched) {
                userInfoInteractiveFetched = false;
                initUserInfoInteractive();
            }

			okToChange = true;
		}
		return okToChange;
	}

	/**
	 * Init user info - all informatin about the user environment
	 * 
	 * @return true if the user info has been fetched
	 */
	public boolean initUserInfo() {
		// Once fetched, later calls return true without contacting the server.
		if (!userInfoFetched) {
			MESocket prSock = null;
			try {
				prSock = MEConnection.getMEProgramRunner(ms);
				MvxRecord mes101 = MEConnection.runMES101(prSock);
				MEConnection.disconnect(prSock);
				extractMES101(mes101);
				userInfoFetched = true;
			} catch (IOException e) {
				if (prSock != null) {
                    prSock.close();
                }
				userInfoFetched = false;
			}

			//The CONO/DIVI must be set in order to get userinfo.
			if (CONO == 0 && DIVI.isBlank()) {
                userInfoFetched = false;
            }
		}
		return userInfoFetched;
	}

	/**
	 * Init user info interactive
	 * 
	 * @return true if the interactive user info has been fetched
	 */
	public boolean initUserInfoInteractive() {
		// Once fetched, later calls return true without contacting the server.
		if (!userInfoInteractiveFetched) {
			MESocket prSock = null;
			try {
				//Get the view path
				prSock = MEConnection.getMEProgramRunner(
						ms,
						CONO,
						DIVI,
						LANC);

				MvxRecord vPath = MEConnection.runCGETL30(prSock);
				extractViewPath(vPath);

				MEConnection.disconnect(prSock);
				userInfoInteractiveFetched = true;
			} catch (IOException e) {
				if (prSock != null) {
                    prSock.close();
                }
				userInfoInteractiveFetched = false;
			}
		}
		return userInfoInteractiveFetched;
	}

	/**
	 * Extracts the view path from the CGETL30 output: up to 25 entries of
	 * 30 characters starting at position 900, joined with ";".
	 * 
	 * @param params
	 */
	private void extractViewPath(MvxRecord params) {
		// This local ms shadows the MESocket field ms.
		MvxString ms = new MvxString(30);
		// 25 entries of 30 characters span positions 900 to 1649. Blank entries are skipped and
		// ";" goes only between kept ones, so "A", blank, "B" gives "A;B". If none are kept, the
		// result is "".
		params.bufferPointer = 900;
		StringBuffer viewPath = null;
		for (int i = 0; i < 25; ++i) {
			params.getStringAlfa(ms);
			if (!ms.isBlank()) {
				if (viewPath == null) {
					viewPath = new StringBuffer();
				} else {
					viewPath.append(";");
				}
				viewPath.append(ms.toStringRTrim().trim());
			}
		}
		VIEW_PATH = viewPath != null ? viewPath.toString() : "";
	}

	/**
	 * Extracts the MES101 outut
	 * 
	 * @param mesResp
	 *            MES101 output as MvxRecord
	 * @exception IOException
	 */
	public void extractMES101(MvxRecord mesResp) throws IOException {
		// The reads must follow the MES101 record layout. CONO is 3 digits at position 6, then
		// fixed-width fields sized by each MvxString.
		mesResp.bufferPointer = 6;
		CONO = mesResp.getInt(3);
		mesResp.getStringAlfa(DIVI);
		MvxString ignore = new MvxString(3);
		mesResp.getStringAlfa(ignore); // IOPN
		mesResp.getStringAlfa(LANC);
		mesResp.getStringAlfa(COFN);
		mesResp.getStringAlfa(DIFN);
		mesResp.getStringAlfa(WHLO);
		mesResp.getStringAlfa(USFN);
		mesResp.getStringAlfa(DFMN);
		mesResp.getStringAlfa(MNVR);
		MNLC = mesResp.getInt(1);
		MNMN = mesResp.getInt(1);
		TLVA = mesResp.getInt(2);
	}

	/**
	 * return true if connected to the server.
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Is this BCI tun(ning) or (hang)ing.
	 * 
	 * @return true if a thread is using this BCI.
	 */
	public boolean isRunning() {
		return running;
	}

	public String getError() {
		return error;
	}

	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * Check user password with input password
	 * 
	 * @param pwd
	 * @return true if equals
	 */
	public boolean checkPassword(String pwd) {
		// Two nulls count as equal.
		return pwd == null ? PWD == null : pwd.equals(PWD);
	}

	/**
	 * Get the number of ms since last run.
	 */
	public long getUnusedTime() {
		// Measured from construction or from the last completed sendMPD.
		return System.currentTimeMillis() - unusedTime;
	}

	public String getUserId() {
		return USER;
	}

	public String getPwd() {
		return PWD;
	}

}
