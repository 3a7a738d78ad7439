/*
 * Runs a listening thread that accepts client connections on a configured port and passes each
 * accepted socket to a new MEPGC. The port comes from the directory through the static
 * initializer, and the thread starts as soon as an instance is built. checkParameters can probe
 * the same port in advance, and finalCleanup closes the listener.
 */
package mvx.os.movexExplorer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import mvx.os.MvxServerSocket;
import mvx.os.MvxStarter;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.util.KQLOG;

public class MEDispatcher extends MvxThread {
	
	private int port = -1;
	private static int DISPATCHER_DEFAULT_PORT = 9973;
	 static int p_port = DISPATCHER_DEFAULT_PORT;
	ServerSocket serverSocket = null;
	
	static {
		// Runs after p_port has received its default, so the directory value replaces 9973.
		initParameters();
	}
	public MEDispatcher() {
		this(p_port);
	}
	
	public MEDispatcher(int port) {
		this.port = port;
		setName("MEDispatcher");
		start();
	}
	
	/**
	 * Accepts client connections and hands each one to a new MEPGC.
	 */	
    public void runThread() {
		try {
			// 300 is the backlog of pending connections; if binding fails, the error is logged and
			// the thread ends.
			serverSocket = new ServerSocket(port, 300);
		} catch(IOException e) {
			KQLOG.E("MEDispatcher.runThread() - Unable to create server socket :" + e);
			return;
		}
		
		if (KQLOG.debF)
			KQLOG.D( "MEDispatcher:" + port);
    
		while( !isCondemned() ) {
     	       	try {
        	       	Socket s = serverSocket.accept();
        	       	// A connection accepted during shutdown is closed without an answer, and the
        	       	// loop ends.
        	       	if(((GenericVM) ((MvxThreadGroup)currentThread().getThreadGroup()).getOwner()).getShutdown()) {
        	       		s.close();
        	       		return;
        	       	}
                	new MEPGC(s);
                	if (KQLOG.debF)
                		KQLOG.D("Accepting connection.");
        	    } catch(IOException e) {
                	if(!isKilled())
                    	KQLOG.EX(e);
        	    }
			MvxThread.sleepMillis(10);
		}
    } 
	public static void checkParameters(MvxStarter.CheckToken ct) 
	{
		MvxServerSocket sock;
		try {
			sock = new MvxServerSocket(4, p_port, 100);
			sock.close();
		} catch (IOException ex) {
			ct.errorLog("mvx.os.movexExplorer.MEDispatcher Unable to allocate port " + p_port + ": " + ex);
			return;
		} finally {
			// Runs whether or not the probe bind succeeded.
			ct.setDone();
		}
	}


	public void finalCleanup() {
		try {
			serverSocket.close();
		} catch (IOException ex) {
			KQLOG.EX(ex);
		}
	}
        private static void initParameters() 
	{
           MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
           p_port = mdir.getMeDispatcherPort();
        }

	public static String version="$Revision: /main/DEV_12/SP_12.4.6/11 $";
}
