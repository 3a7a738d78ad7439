/*
 * Serves one client request per pooled Connection: init stores a socket and starts a thread whose
 * run reads a leading int request type. Types above 1000 go to serverView, but only for loopback
 * clients; the rest go to mwsf. mwsf builds and deserializes the matching request message, and
 * processRequest dispatches it to a private handler. The reply is written back as its package type
 * followed by its serialized body, and the socket is then closed. Logon handlers create BCIEntry
 * sessions and store them under random numeric ids in the static sessionPool, which all instances
 * share and which the remaining handlers look up by each request's session id. After each request,
 * successful or not, run releases the Connection to its pool.
 */
package mvx.bci;

import com.intentia.movex.mpd.common.MPD;
import com.intentia.movex.mpd.common.MPDMetaProgram;
import com.intentia.movex.mpd.protocol.messages.ChangeCompanyRequest;
import com.intentia.movex.mpd.protocol.messages.ChangeCompanyResponse;
import com.intentia.movex.mpd.protocol.messages.ErrorMessage;
import com.intentia.movex.mpd.protocol.messages.ExecuteRequest;
import com.intentia.movex.mpd.protocol.messages.GetMPDAll;
import com.intentia.movex.mpd.protocol.messages.GetMPDAllResponse;
import com.intentia.movex.mpd.protocol.messages.GetMPDInfo;
import com.intentia.movex.mpd.protocol.messages.GetMPDInfoResponse;
import com.intentia.movex.mpd.protocol.messages.GetUserInfo;
import com.intentia.movex.mpd.protocol.messages.GetUserInfoResponse;
import com.intentia.movex.mpd.protocol.messages.GetUserViewpath;
import com.intentia.movex.mpd.protocol.messages.GetUserViewpathResponse;
import com.intentia.movex.mpd.protocol.messages.IMessage;
import com.intentia.movex.mpd.protocol.messages.LogoffRequest;
import com.intentia.movex.mpd.protocol.messages.LogoffResponse;
import com.intentia.movex.mpd.protocol.messages.Logon2Request;
import com.intentia.movex.mpd.protocol.messages.Logon3Request;
import com.intentia.movex.mpd.protocol.messages.LogonRequest;
import com.intentia.movex.mpd.protocol.messages.LogonResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Enumeration;

import mvx.os.MvxSocket;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxVector;
import mvx.util.pool.IPoolable;
import mvx.util.pool.PoolStatistic;
import mvx.util.pool.SynchronizedPool;

/**
 * Handles a new connection and reads a request message.
 * When the message is recognized, the appropriate action is taken.
 * Result is returned to caller and this instance is then returned to
 * the pool.
 * <p>
 * Request types:
 * <pre>
 * 	LOGON/LOGON2:	int 2/16
 * 
 * 	LOGOFF:		int 4
 * 
 * 	EXECUTE:	int 6
 * 
 * 	GET_MPD_ALL:	int 8
 * 
 * 	GET_MPD_INFO:	int 10
 * 
 * 	CHANGE_COMPANY:	int 18
 * 
 * 	LOGON3:		int 20
 *
 * 	CLEAR_POOL:	int 1001
 * 			int maxInPool
 * 			int maxConcurrent
 *
 * 	GET_POOL_INFO:	int 1002
 *
 * 	GET_ALL_SESSION:int 1003
 *
 * 	GET_PROTOCOL_VERSION: int 1005
 *
 * </pre>
 */
public class Connection implements Runnable, IPoolable {

	public static final int GET_PROTOCOL_VERSION = 103;
	
	public static final int PROTOCOL_VERSION = 1;
	
	private MvxSocket s;

	/**
	 * Shared by all instances and threads: maps each session id string to its BCIEntry. Logons add
	 * entries inside a block synchronized on this table, and logoff and admin request 1004 remove
	 * them the same way; the other handlers read it without that lock.
	 */
	public static MvxHashtable sessionPool = new MvxHashtable();

	// session ids must not be guessable
	private static final SecureRandom sessionIdRandom = new SecureRandom();

	private int threadId = -1;

	/**
	 * Reported through isAlive; starts true and is set to false only in run, after an IOException.
	 */
	private boolean alive = true;

	/**
	 * The pool this instance is released to at the end of run; it is also returned as the pool key
	 * and is the target of the admin pool requests 1001 and 1002.
	 */
	private SynchronizedPool pool = null;

	public Connection(SynchronizedPool pool) {
		this.pool = pool;
	}

	/**
	 * Stores the socket and starts a thread serving it.
	 * @param s the socket to deserialize message
	 */
	public void init(MvxSocket s) {
		KQLOG.C(128, "mvx.bci.Connection: init pooled connection!");
		this.s = s;

		// Each init starts a fresh thread on this instance, so s must be assigned before start,
		// because run reads it directly.
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Dispatches a request to its handler
	 * @param mess the request
	 * 
	 * @return the response, or null for an unknown request type
	 */
	public IMessage processRequest(IMessage mess) {
		// Casts to the class matching the package type, so the message's type and class must
		// agree. Handler IOExceptions become ErrorMessages: code 1001 for the three logons and the
		// company change, 1002 for logoff and 1003 for execute. Types 8, 10, 12 and 14 call
		// handlers that throw no checked exception.
		switch (mess.getPackageType()) {
		case 2:
			try {
				return logon((LogonRequest) mess);
			} catch (IOException e) {
				e.printStackTrace();
				return new ErrorMessage(1001, "Unable to logon ");
			}
		case 4:
			try {
				return logoff((LogoffRequest) mess);
			} catch (IOException e) {
				e.printStackTrace();
				return new ErrorMessage(1002, "Unable to logoff ");
			}

		case 16:
			try {
				return logon2((Logon2Request) mess);
			} catch (IOException e) {
				e.printStackTrace();
				return new ErrorMessage(1001, "Unable to logon ");
			}

		case 20:
			try {
				return logon3((Logon3Request) mess);
			} catch (IOException e) {
				e.printStackTrace();
				return new ErrorMessage(1001, "Unable to logon ");
			}

		case 18:
			try {
				return changeEnvironment((ChangeCompanyRequest) mess);
			} catch (IOException e) {
				e.printStackTrace();
				return new ErrorMessage(1001, "Unable to logon ");
			}

		case 6:
			try {
				return execute((ExecuteRequest) mess);
			} catch (IOException e) {
				e.printStackTrace();
				return new ErrorMessage(1003, "Unable to execute MPD!");
			}

		case 8:
			return getAllPrograms((GetMPDAll) mess);

		case 10:
			return getMetaData((GetMPDInfo) mess);

		case 12:
			return getUserInfo((GetUserInfo) mess);

		case 14:
			return getViewPath((GetUserViewpath) mess);

		}
		// Any other package type, including the admin types above 1000, yields null.
		return null;

	}

	/**
	 * Reads a request from the stream, processes it and writes the response
	 * back to the socket.
	 */
	public void mwsf(MvxSocket s, DataInputStream in, int readType) throws IOException {
		IMessage request = null;
		IMessage response = null;

		// Maps the request type to an empty message object. Case -1 only logs, leaving request
		// null just like any unlisted type.
		switch (readType) {
			case 2 :
				KQLOG.C(128, "mvx.bci.Connection:LOGON");
				request = new LogonRequest();
				break;

			case 4 :
				KQLOG.C(128, "mvx.bci.Connection:LOGOFF");
				request = new LogoffRequest();
				break;

			case 16 :
				KQLOG.C(128, "mvx.bci.Connection:LOGON2");
				request = new Logon2Request();
				break;

			case 20 :
				KQLOG.C(128, "mvx.bci.Connection:LOGON3");
				request = new Logon3Request();
				break;

			case 18 :
				KQLOG.C(128, "mvx.bci.Connection:CHANGE_COMPANY");
				request = new ChangeCompanyRequest();
				break;
				
			case 6 :
				KQLOG.C(128, "mvx.bci.Connection:EXECUTE");
				request = new ExecuteRequest();
				break;

			case 8 :
				request = new GetMPDAll();
				break;

			case 10 :
				request = new GetMPDInfo();
				break;

			case 12 :
				request = new GetUserInfo();
				break;

			case 14 :
				request = new GetUserViewpath();
				break;

			case -1 :
				KQLOG.E("mvx.bci.Connection:UNKNOWN: " + readType);
				break;
		}
		// The body is read only for known types. For any other type the rest of the input is left
		// unread and ErrorMessage 1004 names the type, e.g. type 99 gives "Bad request (request
		// type was : 99)".
		if (request != null) {
			request.deserialize(in);
			response = processRequest(request);

		} else {
			KQLOG.E("ERROR : Bad Request " + readType);
			response = new ErrorMessage(1004, "Bad request (request type was : " + readType + ")");
		}

		// return the desired response to caller

		OutputStream outByteStrm = s.getOutputStream();
		
		// The DataOutputStream wraps the same stream the response serializes to and adds no
		// buffering of its own, so the 4-byte package type reaches the socket before the body.
		DataOutputStream out = new DataOutputStream(outByteStrm);
		
		/*
		 * Write the package type
		 */
		out.writeInt(response.getPackageType());

		response.serialize(outByteStrm);		
		outByteStrm.flush();
	
		// The socket is closed after the reply, so each connection carries one request and one
		// response.
		s.close();

	}

	/**
	 * Handles the admin request types passed on by run. Each reads its arguments from the socket
	 * and writes its reply straight back. The socket is closed at the end for every type,
	 * including unknown ones, which get no reply.
	 */
	private void serverView(MvxSocket s, int readType) throws IOException {

		switch (readType) {
			case 1001 :
				{
					KQLOG.C(128, "mvx.bci.Connection: CLEAR_POOL");
	
					// Request 1001 carries two ints, maximum pool size and then maximum
					// concurrency, in that order; the statistics are reset only after both limits
					// are applied.
					int maxInPool = s.readInt();
					int maxConcurrent = s.readInt();
	
					pool.setMaxInPool(pool, maxInPool);
					pool.setMaxConcurrent(pool, maxConcurrent);
	
					pool.resetStatistics();
					break;
				}
			case 1002 :
				{
					KQLOG.C(128, "mvx.bci.Connection: GET_POOL_INFO");
	
					PoolStatistic ps = pool.exportStatistics();
				
					// Only the first pool object in the exported statistics is reported. The reply
					// is six ints and one long in the fixed order below, and the client must read
					// them in that same order.
					PoolStatistic.PoolObject po = (PoolStatistic.PoolObject) ps.getPoolObjects().get(0);
					
					s.writeInt(po.getMaxConcurrent());
					s.writeInt(po.getMaxInPool());
					s.writeLong(po.getAverageQueueTime());
					s.writeInt(po.getNrOfPoolObjects());
					s.writeInt(po.getNrOfUsedObjects());
					s.writeInt(po.getPeekNrOfUsedObjects());
					s.writeInt(po.getQueueLength());
					
					s.flush();
					break;
					}
			case 1003 : // Get all sessions
				{
					// The session list is streamed as records, each preceded by an int 1 and the
					// whole list ended by an int 0, so a reader loops until it sees 0.
					Enumeration e = sessionPool.keys();
					BCIEntry bs = null;
					while (e.hasMoreElements()) {
						s.writeInt(1);
						String usid = (String) e.nextElement();
						bs = (BCIEntry) sessionPool.get(usid);
						
						String user 		= "";
						boolean running = false;
						int		time		= 0;
	
						// A key whose entry vanished after the keys were enumerated is still
						// listed, with an empty user, zero time and not running.
						if (bs != null) {
							user				= bs.getUserId();
							running			= bs.isRunning();
							// to seconds..
							time				= (int) (bs.getUnusedTime() / 1000L);
						}						
						s.writeUTF(user);				
						s.writeUTF(usid);
						// Unused time is sent in whole seconds, truncated: 90500 ms is sent as 90.
						s.writeInt(time);
						s.writeBoolean(running);
					}
					s.writeInt(0);
					s.flush();
				}	
				break;
		
			case 1004 : // Kill session by key
				KQLOG.C(128, "mvx.bci.Connection: LOGOFF!");
	
				String sessionId = null;
				String userId = null;
				
				// Request 1004 reads one UTF session id and removes and logs off that session
				// under the sessionPool lock, as logoff does. It writes no reply, and an unknown
				// id is ignored.
				sessionId = s.readUTF();
				
				synchronized (sessionPool) {
					BCIEntry be = (BCIEntry) sessionPool.get(sessionId);
					if (be != null) {
						userId = be.getUserId();
						sessionPool.remove(sessionId);
						be.logoff();
					}
				}
				break;
		
			case 1005 : // Get the protocol version
				// Request 1005 replies with a single int, 0.
				s.writeInt(0);
				s.flush();
				break;
		}
		s.close();	
	}

	public void run() {
		try 
		{
			/*
			 * Read the int that determines what this package means.
			 */
			DataInputStream in = new DataInputStream(s.getInputStream());
			// The first int of every request selects the path: values above 1000 are admin
			// requests, and everything else, including negatives, goes to mwsf.
			int readType = in.readInt();
			if (readType > 1000) {
				// the admin requests are served only to a client on this machine
				if (s.getInetAddress().isLoopbackAddress()) {
					serverView(this.s, readType);
				} else {
					// A refused admin request gets no reply; the socket is just closed.
					KQLOG.E("mvx.bci.Connection: admin request " + readType + " refused from " + s.getInetAddress());
					s.close();
				}
			} else {
				mwsf(this.s, in, readType);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			// a failed read or write marks this Connection as not alive
			this.alive = false;
			try {
				this.s.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		/*
		 * Release this connection back in to the pool...
		 */
		pool.release(this);
	}

	
	public Object getPoolKey() {
		return pool;
	}

	public void disposePoolable() {}

	public boolean isAlive() {
		return this.alive;
	}

	/**
	 * Returns the static table itself, so every instance hands out the same shared map.
	 */
	public MvxHashtable getSessions() {
		return sessionPool;
	}

	/* implementation Messages */
	private IMessage getAllPrograms(GetMPDAll mess) {
		// Opens a DSPMeta with an empty program name and the session's stored user and password.
		// The MI link is logged off on both the null-list path and the normal path. A null list
		// yields an empty response rather than an error.
		GetMPDAllResponse resp = new GetMPDAllResponse();

		BCIEntry be = (BCIEntry) sessionPool.get(mess.getSessionId());
		if (be != null) {
			DSPMeta meta = new DSPMeta("", be.getUserId(), be.getPwd());
			MvxVector vec = meta.getMIAllPrograms();

			if (vec == null) {
				meta.loggOffMI();
				return resp;
			}

			for (int i = 0; i < vec.getNrOfObjects(); i++) {
				// Names are trimmed before they are added to the response.
				String pgm = ((String) vec.elementAt(i)).trim();
				resp.addProgramName(pgm);
			}

			meta.loggOffMI();
			return resp;
		} else {
			return new ErrorMessage(1005, "User must log on to Movex!");
		}

	}

	private IMessage getMetaData(GetMPDInfo mess) {
		GetMPDInfoResponse resp = new GetMPDInfoResponse();

		MPDMetaProgram data = null;

		// Opens a DSPMeta for the requested program, reads its info and logs off before building
		// the response. An unknown session id gives error 1005.
		BCIEntry be = (BCIEntry) sessionPool.get(mess.getSessionId());
		if (be != null) {
			String metaName = mess.getProgram();
			String user = be.getUserId();
			String pwd = be.getPwd();

			DSPMeta meta = new DSPMeta(metaName, user, pwd);
			data = meta.getProgramInfo();
			meta.loggOffMI();

			resp = new GetMPDInfoResponse(data);
			return resp;
		} else {
			return new ErrorMessage(1005, "User must logon to Movex!");
		}
	}

	/**
	 * ans starts at 107 and takes the entry's return code only if BCIEntry.logon returns an entry.
	 * Only codes 401 and 504 lead on, so a null entry falls through to the empty response.
	 */
	private LogonResponse logon(LogonRequest req) throws IOException {
		LogonResponse resp = new LogonResponse();
		KQLOG.C(128, "mvx.bci.Connection: BCI LOGON!");
		String userId = req.getUsername();
		String pwd = req.getPassword();
		int ans = 107;

		BCIEntry bs = BCIEntry.logon(userId, pwd, "", false);

		if (bs != null) {
			ans = bs.getReturnCode();
		}

		// Both codes first require initUserInfo; if it fails, the entry is logged off and the
		// response goes back without a session id.
		if (ans == 401 || ans == 504) {
			if (!bs.initUserInfo()) {
				bs.logoff();
			} else {
				// For code 504 no new session is made. The pool is searched for an entry whose
				// user matches case-insensitively and whose password matches, and that entry's id
				// is returned, or no id if nothing matches.
				if (ans != 401) {
					BCIEntry s = null;
					Enumeration e = sessionPool.keys();
					String usid;
					while (e.hasMoreElements()) {
						usid = (String) e.nextElement();
						s = ((BCIEntry) sessionPool.get(usid));
						if (s != null)
							if (s.checkPassword(pwd) && userId.equalsIgnoreCase(s.getUserId())) {
								// already logged on this user with password
								resp.setSessionId(usid);
								break;
							}
					}
					return resp;
				}

				// Only code 401 reaches here; the BCI socket is created before the entry is put
				// into sessionPool.
				bs.createBCISocket();
				String usid;

				synchronized (sessionPool) {
					// Masking with Long.MAX_VALUE clears the sign bit, so the id is non-negative:
					// a random -5 becomes 9223372036854775803. On a collision the id is
					// incremented until a free key is found. The check and the put share one lock,
					// so two logons cannot claim the same id.
					long id = sessionIdRandom.nextLong() & Long.MAX_VALUE;
					usid = "" + id;
					while (sessionPool.containsKey(usid)) {
						id++;
						usid = "" + id;

					}
					sessionPool.put(usid, bs);
				}

				resp.setSessionId(usid);
			}
		}
		return resp;
	}

	/**
	 * Runs the same sequence as logon, but first parses the company as an int. After a fresh 401
	 * logon, it switches the entry to that company and division before the socket is created.
	 */
	private IMessage logon2(Logon2Request req) throws IOException {
		LogonResponse resp = new LogonResponse();
		KQLOG.C(128, "mvx.bci.Connection: BCI LOGON!");
		String userId = req.getUsername();
		String pwd = req.getPassword();

		int cono = 0;
		try {
			// A non-numeric or null company, e.g. "AB", returns error 1013 before any logon is
			// attempted.
			cono = Integer.parseInt(req.getCompany());
		} catch (NumberFormatException e) {
			KQLOG.C(128, "mvx.bci.Connection:logon2: Can't parse " + req.getCompany() + " to int!");
			return new ErrorMessage(
				1013,
				"Company '" + req.getCompany() + "' doesn't exist!");
		}
		String divi = req.getDivision();
		KQLOG.C(128, "mvx.bci.Connection: try log on with env CONO=" + cono + " DIVI=" + divi);
		int ans = 107;

		BCIEntry bs = BCIEntry.logon(userId, pwd, "", false);

		if (bs != null) {
			ans = bs.getReturnCode();
		}

		if (ans == 401 || ans == 504) {
			if (!bs.initUserInfo()) {
				bs.logoff();
			} else {
				if (ans != 401) {
					BCIEntry s = null;
					Enumeration e = sessionPool.keys();
					String usid;
					while (e.hasMoreElements()) {
						usid = (String) e.nextElement();
						s = ((BCIEntry) sessionPool.get(usid));
						if (s != null)
							if (s.checkPassword(pwd) && userId.equalsIgnoreCase(s.getUserId())) {
								// already logged on this user with password
								resp.setSessionId(usid);
								break;
							}
					}
					return resp;
				}

				// If the switch fails, the new entry is logged off and error 1012 is returned, so
				// no session is stored. The 504 path above returns an existing session without
				// this switch.
				if (!bs.changeEnvironment(cono, divi)) {
					bs.logoff();
					return new ErrorMessage(
						1012,
						"User can't log on to Movex with company " + cono + " division " + divi + "!");
				}

				bs.createBCISocket();
				String usid;

				synchronized (sessionPool) {
					long id = sessionIdRandom.nextLong() & Long.MAX_VALUE;
					usid = "" + id;
					while (sessionPool.containsKey(usid)) {
						id++;
						usid = "" + id;

					}
					sessionPool.put(usid, bs);
				}

				resp.setSessionId(usid);
			}
		}
		return resp;
	}

	/**
	 * Follows the same sequence as logon2; the only difference is the true passed as the last
	 * argument to BCIEntry.logon.
	 */
	private IMessage logon3(Logon3Request req) throws IOException {
		LogonResponse resp = new LogonResponse();
		KQLOG.C(128, "mvx.bci.Connection: BCI LOGON (untrusted user)!");
		String userId = req.getUsername();
		String pwd = req.getPassword();

		int cono = 0;
		try {
			cono = Integer.parseInt(req.getCompany());
		} catch (NumberFormatException e) {
			KQLOG.C(128, "mvx.bci.Connection:logon3: Can't parse " + req.getCompany() + " to int!");
			return new ErrorMessage(
				1013,
				"Company '" + req.getCompany() + "' doesn't exist!");
		}
		String divi = req.getDivision();
		KQLOG.C(128, "mvx.bci.Connection:logon3 try log on with env CONO=" + cono + " DIVI=" + divi);
		int ans = 107;

		BCIEntry bs = BCIEntry.logon(userId, pwd, "", true);

		if (bs != null) {
			ans = bs.getReturnCode();
		}

		if (ans == 401 || ans == 504) {
			if (!bs.initUserInfo()) {
				bs.logoff();
			} else {
				if (ans != 401) {
					BCIEntry s = null;
					Enumeration e = sessionPool.keys();
					String usid;
					while (e.hasMoreElements()) {
						usid = (String) e.nextElement();
						s = ((BCIEntry) sessionPool.get(usid));
						if (s != null)
							if (s.checkPassword(pwd) && userId.equalsIgnoreCase(s.getUserId())) {
								// already logged on this user with password
								resp.setSessionId(usid);
								break;
							}
					}
					return resp;
				}

				if (!bs.changeEnvironment(cono, divi)) {
					bs.logoff();
					return new ErrorMessage(
						1012,
						"User can't log on to Movex with company " + cono + " division " + divi + "!");
				}

				bs.createBCISocket();
				String usid;

				synchronized (sessionPool) {
					long id = sessionIdRandom.nextLong() & Long.MAX_VALUE;
					usid = "" + id;
					while (sessionPool.containsKey(usid)) {
						id++;
						usid = "" + id;

					}
					sessionPool.put(usid, bs);
				}

				resp.setSessionId(usid);
			}
		}
		return resp;
	}

	/**
	 * Lookup, removal and logoff happen under the sessionPool lock, so a concurrent logoff of the
	 * same id finds nothing to log off a second time. An unknown id still gets a plain
	 * LogoffResponse.
	 */
	private IMessage logoff(LogoffRequest req) throws IOException {
		LogoffResponse resp = new LogoffResponse();
		KQLOG.C(128, "mvx.bci.Connection: LOGOFF!");

		String sessionId = req.getSessionId();
		String userId = null;
		synchronized (sessionPool) {
			BCIEntry be = (BCIEntry) sessionPool.get(sessionId);
			if (be != null) {
				userId = be.getUserId();
				sessionPool.remove(sessionId);
				be.logoff();
			}
		}

		return resp;
	}

	/**
	 * Refreshes the entry's user info on every call and then copies its fields. CONO, MNLC and
	 * MNMN become strings by concatenation; the others are right-trimmed.
	 */
	private IMessage getUserInfo(GetUserInfo mess) {
		GetUserInfoResponse resp = new GetUserInfoResponse();
		BCIEntry be = (BCIEntry) sessionPool.get(mess.getSessionId());
		if (be != null) {
			be.initUserInfo();
			resp.setCONO("" + be.CONO);
			resp.setDIVI(be.DIVI.toStringRTrim());
			resp.setLANC(be.LANC.toStringRTrim());
			resp.setCOFN(be.COFN.toStringRTrim());
			resp.setDIFN(be.DIFN.toStringRTrim());
			resp.setWHLO(be.WHLO.toStringRTrim());
			resp.setUSFN(be.USFN.toStringRTrim());
			resp.setDFMN(be.DFMN.toStringRTrim());
			resp.setMNVR(be.MNVR.toStringRTrim());
			resp.setMNLC(""+be.MNLC);
			resp.setMNMN(""+be.MNMN);
			return resp;
		} else {
			return new ErrorMessage(1005, "User must logon to Movex!");
		}
	}

	/**
	 * Calls initUserInfoInteractive before reading VIEW_PATH; an unknown session gives error 1005.
	 */
	private IMessage getViewPath(GetUserViewpath mess) {
		GetUserViewpathResponse resp = new GetUserViewpathResponse();
		BCIEntry be = (BCIEntry) sessionPool.get(mess.getSessionId());
		if (be != null) {
			if (be != null) {
				be.initUserInfoInteractive();
				resp.setViewpath(be.VIEW_PATH);
			}
			return resp;
		} else {
			return new ErrorMessage(1005, "User must log on to Movex!");
		}
	}

	/**
	 * Parses the company first, so a non-numeric value returns 1013 without touching any session.
	 * A known session is then switched in place, giving a ChangeCompanyResponse on success or 1011
	 * on failure. An unknown session gives 1005.
	 */
	private IMessage changeEnvironment(ChangeCompanyRequest req) throws IOException {

		int cono = 0;
		String divi = "";

		try {
			divi = req.getDivision();
			cono = Integer.parseInt(req.getCompany());
		} catch (NumberFormatException e) {
			KQLOG.C(128, "mvx.bci.Connection:changeEnvironment: Can't parse " + req.getCompany() + " to int!");
			return new ErrorMessage(
				1013,
				"Company '" + req.getCompany() + "' doesn't exist!");
		}

		KQLOG.C(128, "mvx.bci.Connection: try change env CONO=" + cono + " DIVI=" + divi);

		IMessage resp = null;

		String sessionId = req.getSessionId();
		BCIEntry be = (BCIEntry) sessionPool.get(sessionId);
		if (be != null) {
			KQLOG.C(
				128,
				"mvx.bci.Connection: Change environment! "
					+ be.CONO
					+ ":"
					+ be.DIVI
					+ " to "
					+ cono
					+ ":"
					+ divi);
			KQLOG.C(128, "mvx.bci.Connection: time since last access:" + be.getUnusedTime());

			if (be.changeEnvironment(cono, divi)){
				resp =  new ChangeCompanyResponse();
				KQLOG.C(128, "mvx.bci.Connection: Company changed!");
			} else {
				KQLOG.C(
					128,
					"mvx.bci.Connection:changeEnvironment: Can not change environment to " + cono + ":" + divi);
				resp = new ErrorMessage(
						1011,
						"Can not change environment to " + cono + ":" + divi);
			}
		} else {
			KQLOG.C(128, "mvx.bci.Connection:changeEnvironment: User must log on to Movex!");
			resp = new ErrorMessage(1005, "User must logg on to Movex!");
		}

		return resp;
	}

	/**
	 * Hands the whole request to the session's sendMPD and returns whatever that yields. If the
	 * session does not exist, the result is error 1005.
	 */
	private IMessage execute(ExecuteRequest req) throws IOException {
		IMessage resp = null;
		String sessionId = req.getSessionId();
		MPD mpd = null;

		BCIEntry be = (BCIEntry) sessionPool.get(sessionId);
		if (be != null) {
			KQLOG.C(128, "mvx.bci.Connection: EXECUTE! " + be.CONO + be.DIVI);
			KQLOG.C(128, "mvx.bci.Connection: time since last access:" + be.getUnusedTime());
			resp = be.sendMPD(req);
		} else {
			resp = new ErrorMessage(1005, "User must log on to Movex!");
		}
		return resp;
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";

}
