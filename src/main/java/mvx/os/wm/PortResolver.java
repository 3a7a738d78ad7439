package mvx.os.wm;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Hashtable;

import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.util.KQLOG;

/**
* Implements a class that creates ports that allow 
* client sockets to connect to a well known port and
* then be rendezvoused with other client sockets that are resolving the
* same port.
*/



public class PortResolver {
	/**
	 * This array is the lock for id allocation and also holds the last id issued.
	 */
	int[] portId = {0};
	
	private static final SecureRandom idSource = new SecureRandom();
	
	int port;
	Hashtable ids = new Hashtable();
	
	public static String version =
		"$Revision: /main/DEV_12/SP_12.4.6/8 $";
	
	public PortResolver(int port) throws IOException {
		this.port = port;
		// Binds the port and starts accepting at once. A bind failure propagates from the
		// constructor.
		new PortResolver_Accept(this);
	}
	
	/**
	 * Random ids are redrawn until unused. They are below 100000, as a job gets its id in a 5-digit
	 * entry parameter (MIPROXY, MIBatch.miCall) and PGC takes a negative one for none. The token is
	 * registered before the id is returned, so putSocket can match it.
	 */
	public int getNewId() {
		synchronized(portId) {
			int id;
			do {
				id = idSource.nextInt(100000);
			} while(ids.containsKey(Integer.toString(id)));
			ids.put(Integer.toString(id), new PortToken());
			portId[0] = id;
			return id;
		}
	}
	/**
	 * Returns null for an unknown id or after about 60 seconds without a socket. The token stays
	 * until removeSocket is called.
	 */
	public MvxSocket waitSocket(int portId) {
		PortToken pt = (PortToken)ids.get(Integer.toString(portId));
		if(pt == null)
			return null;
		try {
			synchronized(pt) {
				long startWait = System.currentTimeMillis();
				// The socket is re-checked after each 10-second wait slice or early wakeup.
				while(pt.socket == null && (System.currentTimeMillis() - startWait) < 60000)
					pt.wait(10000); //1 minute max
			}
		} catch(Exception ex) {
			KQLOG.E("waitSocket:PortID " + portId + " not found");
			return null;
		}
		return pt.socket;
	}
	
	public void removeSocket(int portId) {
		ids.remove(Integer.toString(portId));
	}
	
	public void putSocket(int portId, MvxSocket sock) {
		PortToken pt = (PortToken)ids.get(Integer.toString(portId));
		// A socket arriving with an unregistered id is logged and closed.
		if(pt == null) {
			KQLOG.E("putSocket:PortID " + portId + " not found");
			closeSocket(sock);
			return;
		}
		synchronized(pt) {
			pt.socket = sock;
			pt.notifyAll();
		}
	}
	
	private static void closeSocket(MvxSocket sock) {
		try {
			sock.close();
		} catch(Exception ex) {
			// The socket is being discarded; a failure to close it is ignored.
		}
	}
	
	private class PortToken {
		MvxSocket socket;
		PortToken() {
			socket = null;
		}
	}
	private static class PortResolver_Accept extends MvxThread {
		MvxServerSocket sockServer;
		private final PortResolver resolver;
		
		PortResolver_Accept(PortResolver resolver) throws IOException {
			this.resolver = resolver;
			sockServer = new MvxServerSocket(0, resolver.port);
			// Port 0 takes a free port; the resolver tells the one it got.
			resolver.port = sockServer.getLocalPort();
			setName("PortResolver:"  + resolver.port);
			start();
		}
		public void runThread() {
			try {
				while(!isCondemned()){
					MvxSocket sock;
					sock = (MvxSocket)sockServer.accept();
					// Each connecting client must send its int id first, which pairs the socket
					// with the waiting token.
					int id;
					try {
						id = sock.readInt();
					} catch(IOException ex) {
						KQLOG.EX("PortResolver_Accept" + resolver.port + " id read failed", ex);
						closeSocket(sock);
						continue;
					}
					resolver.putSocket(id, sock);
				}
			} catch(IOException ex) {
				// An IOException after the thread is killed comes from closing the server socket
				// and is not logged.
				if(!isKilled())
					KQLOG.EX("PortResolver_Accept" + resolver.port + " accept failed", ex);
			}
		}
		
		public void finalCleanup(){
			try{
				sockServer.close();
			}catch(IOException ex){
				KQLOG.WX(ex);
			}
		}
		
	}
	
	
}
