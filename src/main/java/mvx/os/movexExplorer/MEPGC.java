package mvx.os.movexExplorer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;

import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.os.UserAudit;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxSupervisor;
import mvx.os.wm.SysEntry;
import mvx.os.wm.api.AJob;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;
import mvx.util.KeyRing;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Direct Handling of ME PGM calls.
 */
public class MEPGC {
	protected byte cnv_id[] = null;
	static Vector cmdSockets = new Vector();
	static Vector pgmUsers = new Vector();
	static boolean threadOk[] = {false};
	static Set certsLookup;

	public static Set getCertificates() {
		return certsLookup;
	}
	
    private static boolean checkCanRun(MESocket socket, String uid) {
		if (socket.getClientVersion() > 0) {
            int status = MvxSupervisor.getInstance().getVMStatus();
            int lockFlags = MvxSupervisor.getInstance().getLockFlags();
            if ((lockFlags&1) != 0) {
                if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]MVXSERVEROVERLOADED + [int]0 to client");
                socket.writeIntWithoutFlush(MEConstants.MVXSERVEROVERLOADED);
                socket.writeInt(0);					
                return false;
            }

            if (status == 6) {
                if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]MVXSERVEROVERLOADED + [int]0 to client");
                socket.writeIntWithoutFlush(MEConstants.MVXSERVEROVERLOADED);
                socket.writeInt(0);
                return false;
            }
            if (status == 7) {
                if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]MVXSERVERMAINTENANCE + [int]0 to client");
                socket.writeIntWithoutFlush(MEConstants.MVXSERVERMAINTENANCE);
                socket.writeInt(0);
                return false;
            }
            if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Run allowed - no overload/maintenance issues...");
		} else { // Old client, needs handling in protocol...
			
			// Old clients are always let through, the lock state is only logged.
			int status = MvxSupervisor.getInstance().getVMStatus();
			int lockFlags = MvxSupervisor.getInstance().getLockFlags();
			if ((lockFlags&1) != 0) {
				if (KQLOG.logF) KQLOG.L("Connection NOT refused due to old client for user "+uid+" for INTERACTIVE lockout.");
				return true;
			}

			if (status == 6) {
				if (KQLOG.logF) KQLOG.L("Connection NOT refused due to old client for user "+uid+" for CRITICAL status.");
				return true;
			}
			if (status == 7) {
				if (KQLOG.logF) KQLOG.L("Connection NOT refused due to old client for user "+uid+" for LOCKED status.");
				return true;
			}
		}
	    return true;
    }
    private void resolveClientVersion(MESocket socket, String uid, String pwd, String env, String ext) {
		/*
			Data received from the client:
			  Sequence         MUID         *AL 32
			  Sequence         MPASSWORD    *AL 32
			  Sequence         MENV         *AL 10 
			  Sequence         MEXTDATA     *AL 32
			MEXTDATA starts with a 3 char client type followed by a 4 digit version.
			*/

        if (ext.length() == 0 ||
            ext.charAt(0) > 255 ||
            ext.charAt(0) < 13 ||
            ext.equals("01234567890123456789012345678901")) return; // An old client!

        String type = ext.substring(0,3); // client type
        String _version = ext.substring(3,7);
        try {
            int version = Integer.parseInt(_version,10);
            socket.setClientVersion(version);
            socket.setClientType(type);
        }catch (Exception e) {
            // ignore
        }
	}

	static String pc_addr = "127.0.0.1";
	static int pc_port = 6500;
	private static boolean isSSLEnabled;
	private static boolean isTrustEnabledMe, isTrustEnabledBci;

	private static void initParameters() {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		pc_addr = mdir.getSupervisorAddress(); 
		pc_port = mdir.getSupervisorPort();
		certsLookup = mdir.getCertificatesMe();
		isTrustEnabledMe = KeyRing.getMode_Trusted(4);
		isTrustEnabledBci = KeyRing.getMode_Trusted(3);
		isSSLEnabled = KeyRing.getMode_SSL(4);
	}
	static {
		initParameters();
	}
	
	private static class MEPGC_CmdConnection extends MvxThread {
		private int pivot[];
		private final MEPGC outer;
		MEPGC_CmdConnection(MEPGC outer, String name) {
			super(name);
			this.outer = outer;
			pivot = new int[] {208, 108, 206, 166, 168, 160, 75, 114, 128,   
				200, 36, 5, 66, 100, 177, 141, 152, 99, 49, 47, 143, 187, 57,
				60, 89, 28, 10, 119, 134, 43, 116, 159, 192, 46, 102, 13, 210,
				135, 117, 111, 165, 125, 42, 58, 153, 81,   
				198, 29, 8, 186, 3, 203, 78, 164, 195, 122, 120, 70, 19, 87, 53,
				123, 21, 40, 34, 211, 112, 131, 156, 205, 146, 1, 196, 16, 204,
				35, 44, 71, 175, 18, 139, 79, 61, 23, 202, 103, 96, 193, 151, 0,
				178, 167, 145, 27, 126, 54, 25,  
				104, 163, 31, 7, 73, 72, 85, 106, 136, 97, 149, 74, 162, 56, 4, 77,
				55, 86, 82, 180, 62, 199, 148, 124, 90, 183, 51, 20, 24,
				182, 14, 121, 181, 171, 32, 15, 37, 52, 142,
				209, 129, 67, 140, 179, 9, 150, 45, 147, 170, 155, 133, 158, 41, 50,
				93, 101, 83, 63, 11, 76, 113, 137, 94, 69, 144, 38, 191, 138, 127,
				169, 109, 39, 107, 188, 30, 88, 22,
				172, 157, 190, 68, 115, 176, 80, 132, 207, 184, 95, 173, 174,
				17, 6, 189, 194, 26, 64, 33, 91, 130, 201, 118, 59, 197, 84, 2,
				92, 154, 48, 110, 12, 65, 98, 161, 185, 105
			};
			start();
		}
		
		/*
		 * Polls the command sockets every 100 millis.
		 */
		public void runThread() {
			while (!isCondemned()) {
				Enumeration en = cmdSockets.elements();
				while (en.hasMoreElements()) {
					MESocket socket = null;
					try {
						socket = (MESocket) en.nextElement();
						{
							try {
								if (!socket.hasData(4)) continue;
							}catch (IOException ex) {
								if (!socket.isDone()) KQLOG.E("MEPGC.runThread() - CmdConnection:Client has failed: "+socket+" :"+ex);
								socket.close();
								cmdSockets.removeElement(socket);
								continue;
							}
							int cmd = socket.readInt();
							switch (cmd) {
								case 1701:
									{
										socket.writeInt(42);
									}
									break;
								case 921667:
									{
										if (logon(socket,true,false,false) == null) {
											socket.setDone(true);
											socket.close();
										}
									}
									break;
								case 921668:
									{
										if (logon(socket,true,true,false) == null) {
											socket.setDone(true);
											socket.close();
										}
									}
									break;
								case 921669:
									{
										if (logon(socket,true,false,true) == null) {
											socket.setDone(true);
											socket.close();
										}
									}
									break;
								case 753982:
								case 753983:
								case 753984:
								case 753987:
								case 753988:
								case 753989:
									{
										boolean hb = cmd == 753989 || cmd == 753984;
										boolean readEnv = hb || cmd == 753988 || cmd == 753983;
										int subCmd;
										if (hb) {
											if (cmd == 753984) subCmd = 534523; 
											else subCmd = 365263;
										} else if (cmd != 753982 && cmd != 753983) subCmd = 365261;
										else subCmd = 534521;
										String key = null;
										if (readEnv) key = outer.readKey(socket);
										String uid = logon(socket, false, hb, false);
										if (uid == null) break;
										if (key == null) key = MvxSupervisor.getDefaultConoDivi(uid);
										SysEntry seSubs = null;
										try {
											seSubs = MvxSupervisor.getSubs(uid,MvxSupervisor.getSubsKey(key),1);
											if (seSubs == null) {
												socket.writeInt(105);
												break;
											}
											MvxSocket sock = seSubs.getSocket();
											if (sock == null) {
												socket.writeInt(105);
												break;
											}
											int proxyPort = ProxyAcceptThread.createProxy(socket);
											if (proxyPort < 0) {
												socket.writeInt(105);
												break;
											}
                                            if (socket.getClientVersion() <= 0) {
                                                if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: [SP] Sending [int]MVXVERIFIED [classic protocol]");
                                                socket.writeInt(MEConstants.MVXVERIFIED);
                                            } else {
                                                if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: [SP] Sending [int]MVXVERIFIED_SERVERVERSION + [int]1 [server_version]");
                                                socket.writeIntWithoutFlush(MEConstants.MVXVERIFIED_SERVERVERSION);
                                                socket.writeInt(1);
                                            }
											if (hb) {
                                                if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: [SP] Sending [int]"+MEConstants.ME_HB_TIMEOUT_SECS+" [client_heartbeat]");
												socket.writeInt(MEConstants.ME_HB_TIMEOUT_SECS);
											}
											sock.writeInt(1); // Identify
											sock.writeInt(subCmd);
											sock.writeUTF(socket.getLocalAddress().getHostAddress());
											sock.writeInt(proxyPort);
											sock.writeUTF(uid);  // Username to MES
											sock.writeInt(socket.getClientVersion());
                                            sock.flush();
										} catch (IOException e) {
											socket.close();
											break;
										} finally {
											if (seSubs != null)
												MvxSupervisor.freeSubs(seSubs);
										}
									}
									break;
								case MEConstants.MVXKILLSERVER: {
                                        if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: MVXKILLSERVER received, finished.");
										socket.setDone(true);
									}
									break;
								default:
									KQLOG.E("CmdConnection:Undefined request "+cmd+" Closing socket.");
									socket.setDone(true);
									socket.close();
									break;
							}
						}
						yield();
					} catch (Throwable re) {
						if (socket == null) {
							KQLOG.EX("Uncaught Exception in MEPGC_CmdConnection (socket=null!)", re);
						} else {
							if (!socket.isDone()) KQLOG.EX("Uncaught Exception in MEPGC_CmdConnection (removing socket)", re);
							try {
								socket.close();
							} catch (Exception ex) { /* ignore */ }
							cmdSockets.removeElement(socket);
						}
					}
				}
				sleepMillis(100);
			}
		}

		/**
		 * Reorders the logon block by the pivot table.
		 */
        private byte[] decrypt(byte[] buffer) {
           byte b[] = new byte[212];
           for (int i=0;i<212;i++) {
	          b[i] = buffer[pivot[i]];
	       }
	       return b;
        }

		private String logon(MESocket socket,boolean addToPgmCon,boolean hb,boolean verifyAnyway) {
			// Header
			//   Sequence Muid           *AL 32
			//   Sequence Mpassword      *AL 32
			//   Sequence Menv           *AL 10
			//   Sequence Mextdata       *AL 32
			byte buffer[] = socket.readData(211+1);
			if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: logon data block received.");
			MvxRecord mr = new MvxRecord(buffer);
			mr.setCharMode(MEConstants.MECHARMODE);
			MvxString temp = new MvxString(32+32+10);
			mr.reset();
			mr.getStringAlfa(temp);
			// Check if received data is plain-text (old client) or encrypted
			// "trick", just use trailing whitespace to detect plain-text (what follows the 74
			// characters read)
			int lenLeft = 212 - mr.bufferPointer;
			if (MEConstants.MECHARMODE == 0) lenLeft /= 2;
			MvxString isBlank = new MvxString(lenLeft);
			mr.getStringAlfa(isBlank);
			for (int i=0;i<isBlank.length();i++) {
				if (isBlank.charAt(i) != '\u0000' &&
					isBlank.charAt(i) != ' ') {
					buffer = decrypt(buffer);
					break;
				}
			}

			mr = new MvxRecord(buffer);
			mr.setCharMode(MEConstants.MECHARMODE);
			MvxString msUid = new MvxString(32);
			MvxString msPwd = new MvxString(32);
			MvxString msEnv = new MvxString(10);
			MvxString msExt = new MvxString(32);
			mr.reset();
			mr.getStringAlfa(msUid);
			mr.getStringAlfa(msPwd);
			mr.getStringAlfa(msEnv);
			mr.getStringAlfa(msExt);
			String uid = msUid.toStringRTrim();
			String pwd = msPwd.toStringRTrim();
			String env = msEnv.toStringRTrim();
			String ext = msExt.toStringRTrim();
			outer.resolveClientVersion(socket, uid, pwd, env, ext);
			if (KQLOG.isLoggingC(512)) KQLOG.C(new StringBuffer("MEPGC: Client data: uid='")
					.append(uid).append("' pwd='").append("***").append("' env='").append(env)
					.append("' client=").append(socket.getClientType())
					.append(":").append(socket.getClientVersion())
					.append(" server=").append(1).toString());

			boolean isTrustedConnection = outer.isTrustedConnection(socket);
			if (isTrustedConnection) {
				// Upgrade to SSL/TLS.
				try {
					socket.serverHandshake(certsLookup);
				} catch (IOException ex) {
					if (KQLOG.isLoggingC(512)) KQLOG.CX(512, "MEPGC logon failed", ex);
					return null;
				}
			}
            if (socket.getClientVersion() > 0) {
                if (!checkCanRun(socket, uid)) {
                    socket.setDone(true);
                    return null;
                }
            }
			if (isTrustedConnection && !verifyAnyway) {
				UserAudit.authenticationSucceeded(uid, null, "Client (Trusted)");
			} else if (!MvxDirectoryProvider.validatePassword(uid, pwd, "Client")) {
                if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]MVXNOTALLOWED [User/pwd invalid] to client");
				socket.writeInt(MEConstants.MVXNOTALLOWED);
				socket.setDone(true);
				return null;
			}

			if (++usersCounter % 10000 == 0) {
				String defaultConoDivi = MvxSupervisor.getDefaultConoDivi(uid);
				if (defaultConoDivi == null) {
                    if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]CPF2204 [Movex user does not exist] to client");
					socket.writeInt(MEConstants.CPF2204);
					socket.setDone(true);
					return null;
				}

				/* 
				 * Check License. Results 1 to 5 are failures.
				 */
				int nrUsers = 1;
				String curUsers = outer.countUsers();
				if (KQLOG.isLoggingC(64)) {
					KQLOG.C("MEPGC: Licenscheck: User doing the check "+uid);
					KQLOG.C("MEPGC: Licenscheck: Total users in MNS150 "+nrUsers);
					KQLOG.C("MEPGC: Licenscheck: Number of users currently using Movex  "+ curUsers);
				}
				int lic = 0;
				if (Integer.parseInt(curUsers) % 5 == 0) {
					lic = MvxSupervisor.checkLicense(String.valueOf(nrUsers), curUsers, uid);
				} else {
					lic = MvxSupervisor.checkLicense(String.valueOf(nrUsers), "", uid);
				}
				if ((lic == 1) || (lic == 2)||(lic == 3)||(lic==4)||(lic==5)) {
					MvxSupervisor.getInstance().addWarning("4", "302", "License server user check failed", "", lic+"", "");
                    if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]MVXNOTLICENSED to client");
					socket.writeInt(MEConstants.MVXNOTLICENSED);
					if (KQLOG.isLoggingC(64)) {
						KQLOG.C("MEPGC: License error number: "+lic);
					}
					socket.setDone(true);
					return null;
				}
			}

			cmdSockets.removeElement(socket);
			if (addToPgmCon) {
				String clientIp = null;
                if (socket.getClientVersion() <= 0) {
                    // CLASSIC old protocol.
                    if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]MVXVERIFIED [classic protocol]");
                    socket.writeInt(MEConstants.MVXVERIFIED);
                } else {
                    // New protocol...
                    if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]MVXVERIFIED_SERVERVERSION + [int]1 [server_version]");
                    socket.writeIntWithoutFlush(MEConstants.MVXVERIFIED_SERVERVERSION);
                    socket.writeInt(1);
					
					if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Expecting [int] client ip...");
					int ip = socket.readInt();
					clientIp = new StringBuffer().append((ip>>24)&0xFF).append(".").append((ip>>16)&0xFF).append(".").append((ip>>8)&0xFF).append(".").append(ip&0xFF).toString();
					if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Client ip received: "+clientIp);
                }
				if (hb) {
                    if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: Sending [int]"+MEConstants.ME_HB_TIMEOUT_SECS+" [client_heartbeat]");
					socket.writeInt(MEConstants.ME_HB_TIMEOUT_SECS);
				}
				pgmUsers.addElement(outer.new UserEntry(uid,socket,hb,clientIp));
			}
			return msUid.toStringRTrim();
		}
	}

	private class UserEntry {
		UserEntry(String uid, MESocket socket, boolean heartBeatControlled) {
			this(uid, socket, heartBeatControlled, null);
		}
		UserEntry(String uid, MESocket socket, boolean heartBeatControlled, String ip) {
			this.uid = uid;
			this.socket = socket;
			if (heartBeatControlled) lastAccess = System.currentTimeMillis();
			if (ip == null) {
				meAddr = socket.getInetAddress().getHostAddress();
				try {
					if (meAddr.equals("127.0.0.1")) {
						meAddr = java.net.InetAddress.getLocalHost().getHostAddress();
					}
				} catch (Exception ex) { }
			} else meAddr = ip;
		}
		protected long lastAccess = -1;
		protected String uid = null;
		protected String pwd = null;
		protected String meAddr;
		MESocket socket;
	}

    private boolean isTrustedConnection(MESocket socket) {
        return isTrusted(socket.getClientType());
    }
	
	public static boolean isTrusted(String clientType) {
        if ((isTrustEnabledMe && clientType.equals("MNE")) || 
            (isTrustEnabledBci && clientType.equals("BCI"))) return true;
        return false;
    }

	static Socket createSocket(InetAddress ip, int port) throws IOException {
		if (isSSLEnabled) {
			return KeyRing.getSslContext().getSocketFactory().createSocket(ip, port);
		} else {
			return new Socket(ip, port);
		}
	}

	public static Socket createSocket(String ip, int port) throws IOException {
		if (isSSLEnabled) {
			return KeyRing.getSslContext().getSocketFactory().createSocket(ip, port);
		} else {
			return new Socket(ip, port);
		}
	}
	
	static final int checkPort(int port) {
		if (port < 0) {
			int p2 = port & 0xFFFF;
			KQLOG.W("MEPGC: Illegal port from MovexExplorer:"+port+". Converted to "+p2);
			return p2;
		}
		return port;
	}

	/**
	 * Reads the environment key sent by the client and resolves it to a cono/divi key.
	 * Returns null when the client sent *NOENV.
	 */
	private String readKey(MESocket socket) {
		byte b[] = socket.readData((MEConstants.MECHARMODE == 0) ? 56 : 28);
		MvxRecord mr = new MvxRecord(b);
		mr.setCharMode(MEConstants.MECHARMODE);
		mr.reset();
		MvxString ms =  new MvxString(8);
		mr.getStringAlfa(ms); // Skip the leading 8 chars
		ms = new MvxString(10);
		mr.getStringAlfa(ms);
		mr.getStringAlfa(ms);
		if (ms.NE("*NOENV")) {
			return MvxSupervisor.conoDivi(ms.getIntLeft(3),ms.substring(3,6).toStringRTrim());
		}
		return null;
	}

	/**
	 * Number of logons; the license is checked on every 10000th.
	 */
	private static int usersCounter=0;

	private String countUsers() {
		int countjobs = 0;
		Vector user = new Vector();
		ASupervisor aSuper = null;
		try {
			aSuper = new ASupervisor(pc_addr, pc_port);
			aSuper.check();
			
			if (aSuper.isUp()) {
				Enumeration en = aSuper.findJobList("", "", "", 0);
				while (en.hasMoreElements()) {
	
					AJob aJob = (AJob)en.nextElement();
	
					String mvUsr = aJob.getOwner().toString();
					if (!user.contains(mvUsr)) {
						user.addElement(mvUsr);
					}
					countjobs++;
				}
				aSuper.release();
			}
		} catch (IOException ex) {
			KQLOG.WX(ex);
			System.out.println("Error");
			countjobs=0;
		} finally {
			if (aSuper != null) aSuper.close();
		}

		if (KQLOG.debF) KQLOG.C(64, "Number of jobs "+countjobs+" run by "+(user.size()+1)+" users.");
		return String.valueOf(user.size()+1);
	}
	
	private static class MEPGC_PgmConnection extends MvxThread {
		private final MEPGC outer;
		MEPGC_PgmConnection(MEPGC outer) {
			this.outer = outer;
			setName("MEPGC_Pgm");
			start();
		}

		/**
		 * Polls the logged on users every 100 millis.
		 */
		public void runThread() {
			while (!isCondemned()) {
				long now = System.currentTimeMillis();
				Enumeration en = pgmUsers.elements();
				while (en.hasMoreElements()) {
					UserEntry ue = (UserEntry) en.nextElement();
					MESocket socket = ue.socket;
					MvxSocket sock = null;
					SysEntry seSubs = null;
					try {
						if (!socket.hasData(4)) {
							if (ue.lastAccess > 0 && ue.lastAccess+MEConstants.ME_HB_TIMEOUT_MS < now) {
								pgmUsers.removeElement(ue);
								socket.close();
							}
							continue;
						}
						if (ue.lastAccess > 0) ue.lastAccess = now;

						int cmd = socket.readInt();
						socket.setReadTimeout(30000);
						if (cmd != MEConstants.MVXKILLSERVER && cmd != 43112) {
							String key = null;
							if (cmd == 365262 || cmd == 534522 || cmd == 365263 || cmd == 534523 || cmd == 434522) {
								key = outer.readKey(socket);
								if (key == null) {
									key = MvxSupervisor.getDefaultConoDivi(ue.uid);
								}
							}
							if (!checkCanRun(socket, ue.uid)) {
								socket.setReadTimeout(0);
								continue;
							}
							if (socket.getClientVersion() > 0) {
								socket.writeInt(508);
							}
							seSubs = MvxSupervisor.getSubs(ue.uid,MvxSupervisor.getSubsKey(key),1);
							if (seSubs == null) {
								KQLOG.I("MEPGC: Could not get subsystem");
								socket.setReadTimeout(0);
								continue;
							}
							sock = seSubs.getSocket();
						}
						switch (cmd) {
							case 43112:
								break;
							case 365261:
							case 365262:
							case 365263:
								{
									int prt = socket.readInt();

									sock.writeInt(1);
									if (outer.isTrustedConnection(socket)) cmd = 365264;
									else if (cmd != 365263) cmd = 365261;
									sock.writeInt(cmd);
									sock.writeUTF(ue.meAddr);
									sock.writeInt(checkPort(prt));
									sock.writeUTF(ue.uid);
									sock.writeInt(socket.getClientVersion());
									sock.flush();
								}
								break;
							case 434522:
								{
									int port2 = checkPort(socket.readInt());

									sock.writeInt(1);
									if (outer.isTrustedConnection(socket)) cmd = 434523;
									sock.writeInt(cmd);
									sock.writeUTF(ue.meAddr);
									sock.writeInt(port2);
									sock.writeUTF(ue.uid);
									sock.writeInt(socket.getClientVersion());
									sock.flush();
								}
								break;
							case 534521:
							case 534522:
							case 534523: {
									int port = checkPort(socket.readInt());
									sock.writeInt(1);
									if (outer.isTrustedConnection(socket)) cmd = 534524;
									else if (cmd != 534523) cmd = 534521;
									sock.writeInt(cmd);
									sock.writeUTF(ue.meAddr);
									sock.writeInt(port);
									sock.writeUTF(ue.uid);
									sock.writeInt(socket.getClientVersion());
									sock.flush();
								}
								break;
							case MEConstants.MVXKILLSERVER: {
                                    if (KQLOG.isLoggingC(512)) KQLOG.C("MEPGC: MVXKILLSERVER received, finished.");
										socket.setDone(true);
								}
								break;
							default:
								KQLOG.E("MEPGC.PgmConnection: Unknown client command "+cmd);
								pgmUsers.removeElement(ue);
								socket.close();
								break;
						}
						if (!socket.isClosed()) try { socket.setReadTimeout(0); } catch (Exception ex) { /* ignore */ }
						if (seSubs != null) {
							MvxSupervisor.freeSubs(seSubs);
							seSubs = null;
						}

					} catch (Exception re) {
						if (!socket.isDone()) KQLOG.EX(re);
						pgmUsers.removeElement(ue);
						socket.close();
					}
					if (seSubs != null) {
						MvxSupervisor.freeSubs(seSubs);
					}
					yield();
				}
				sleepMillis(100);
			}
		}
	}

	public void finalCleanup() {
	}

	public MEPGC(Socket socket) {
		cnv_id = new byte[8];
		try {
			MESocket mes = new MESocket(socket);
			cmdSockets.addElement(mes);
		} catch (IOException ie) {
			KQLOG.E("Failed to create MESocket");
		}
		synchronized (threadOk) {
			if (!threadOk[0]) {
				new MEPGC_CmdConnection(this, "MEPGC_Cmd");
				new MEPGC_PgmConnection(this);
				threadOk[0] = true;
			}
		}
	}
	public static String version =
		"$Revision: /main/DEV_12/SP_12.4.6/41 $";
}
