/*
 * Opens a dedicated socket session through the supervisor and exchanges text transactions over it.
 * connect obtains a port and an ID from a supervisor entry, frees the entry, opens a new socket to
 * the same host on that port and sends the ID there. trans sends one request and collects the
 * reply records, and close ends the session. Errors come back as null rather than as exceptions.
 */
package mvx.os.wm;

import java.util.Vector;

import mvx.os.MvxSocket;

/*
 * This class allows transactions from java applications/applet
 */
public class QuickMICall {

	private MvxSocket socket;

	private QuickMICall(MvxSocket socket) {
		this.socket = socket;
	}

	public static QuickMICall connect(String pgm) {
		try {
		SysEntry se = MvxSupervisor.getSubs("", 4);
		MvxSocket sock = se.getSocket();
		int port, portId;
		try {
		sock.writeInt(4);
		sock.writeInt(4);
		sock.writeUTF(SysParms.getSYUSR());
		sock.writeUTF(pgm);
		sock.writeInt(0);
		sock.writeUTF("");
		sock.flush();
		port = sock.readInt();
		portId = sock.readInt();
		} finally {
		MvxSupervisor.freeSubs(se);
		}
		// open socket to subsystem
		String addr = sock.getInetAddress().getHostAddress();
		// If sending the ID fails, the new socket is closed before the error goes to the outer
		// catch, which returns null.
		MvxSocket socket = new MvxSocket(2, addr, port, false);
		try {
		socket.writeInt(portId);
		socket.flush();
		} catch( Exception e ) {
		socket.close();
		throw e;
		}
		return new QuickMICall(socket);
		} catch( Exception e ) {
			return null;
		}
	}

	public String[] trans(String send) {
		try {
		// Frames the request by its length in bytes, two per char, so ABC is sent with a length of
		// 6.
		socket.writeInt(send.length()*2);
		socket.writeChars(send);
		socket.flush();
		String ans;
	Vector v = new Vector();
		do {
			int recvLen = 0;
			// A length of 0 is skipped, and the socket is polled every 10 ms until a non-zero
			// length arrives.
			while(recvLen == 0) { 	
				recvLen = socket.readInt();
				Thread.sleep(10);
			}
	byte[] recvBuff = new byte[recvLen];
			int nrBytes = 0;	
			while( nrBytes < recvLen )
				nrBytes += socket.read(recvBuff, nrBytes, recvLen - nrBytes);
			// Decodes each byte pair high byte first, so 0x00 0x41 gives 'A'; an odd trailing byte
			// is ignored.
			char[] c = new char[recvLen/2];
			for(int i=0; i<(recvLen/2); i++)
				c[i] = (char) ((recvBuff[i*2] & 0xff)<<8 | 
						(recvBuff[i*2+1] & 0xff));
			ans = new String(c);
			ans = ans + "                                   ";
			v.addElement(ans);
		} while(ans.startsWith("REP"));
		String[] s = new String[v.size()];
		for(int i=0; i<s.length; i++) {
			s[i] = (String) v.elementAt(i);
		}
		return s;
	} catch( Exception e ) {
		return null;
	}
	}

	public void close() {
		try {
		String send = "CLOSE";
		try {
		socket.writeInt(send.length()*2);
		socket.writeChars(send);
		socket.flush();
		} finally {
		socket.close();
		socket = null;
		}
		} catch( Exception e ) {
		return;
	}
	}
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";

}
