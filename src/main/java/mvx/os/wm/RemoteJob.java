/*
 * Sends start requests to the batch dispatcher over an MvxSocket, either to run a program as a
 * batch job or to start an external job and learn where it can be reached. The dispatcher address
 * and port are static: the static initializer reads them from the directory, and main may override
 * them with -a and -p. Each request opens the instance socket if none is open, writes a request
 * code, the flags and the job fields, and reads a result int; closeSock then ends the exchange. An
 * IOException drops the socket instead. Only startExternal writes the returned fields.
 */
package mvx.os.wm;

import java.io.IOException;

import mvx.os.MvxSocket;
import mvx.util.KQLOG;

/**
 * Starts a program through the batch dispatcher, either as a batch job
 * or as an external job.
 **/                                               
public class RemoteJob 
{

	/**
	 * Connection for the current request; it is null between requests because closeSock and
	 * dropSock both clear it.
	 */
	MvxSocket sock;
	static final int DEFAULT_PORT = 6800;
	static String p_addr   = "127.0.0.1";
	/**
	 * The static initializer replaces this default with the directory value.
	 */
	static int    p_port   = RemoteJob.DEFAULT_PORT + 1;

	/**
	 * Sent with every request, right after the request code; set through the one-argument
	 * constructor.
	 */
	int flags = 2;

	// These fields are set after a successful startExternal
    public int      returnedCono;
    public String   returnedDivi;
    /**
     * returnedId, returnedAddr and returnedPort are not reset when a call starts, so they hold
     * this call's values only when the latest startExternal returned 0.
     */
    public int      returnedId;
    public String   returnedAddr;
    public int      returnedPort;

 

	public RemoteJob() {
	}

	public RemoteJob(int flags) {
		this.flags = flags;
	}

	public boolean start(String pgm, int cono, String divi, String lanc, String usid, String bjno) {

		// Uses the static dispatcher address, the program name as job name, and an empty mrpLib.
		return this.start( p_addr, pgm, cono, divi, lanc, usid, bjno, pgm, "" );
	}

	public boolean start(String pgm, int cono, String divi, String lanc, String usid, String bjno, String jna, String mrpLib) {

		return this.start( p_addr, pgm, cono, divi, lanc, usid, bjno, jna, mrpLib );
	}

	public boolean start(String pgm, int cono, String divi, String lanc, String usid, String bjno, String jna) {
		return this.start( p_addr, pgm, cono, divi, lanc, usid, bjno, jna, "" );
	}

	/**
	 * Returns true only when the dispatcher answers 0; on an IOException it logs the error, drops
	 * the socket and returns false.
	 */
	public boolean start(String addr, String pgm, int cono, String divi, String lanc, String usid, String bjno, String jna, String mrpLib) {
	   try {

	   if (sock == null) {
			sock = new MvxSocket(1, addr, p_port);
	   }

	   sock.writeInt(1);					// Start a batch job
	   sock.writeInt(flags);
	   sock.writeInt(cono);
	   sock.writeUTF(divi);
	   sock.writeUTF(lanc);
	   sock.writeUTF(usid);
	   sock.writeUTF(pgm);
	   sock.writeUTF(bjno);
	   sock.writeUTF(jna);
	   sock.writeUTF(mrpLib);
	   sock.flush();

	   // The result is read before closeSock, which needs the socket still open to send its
	   // closing code.
	   boolean ret = sock.readInt() == 0;
	   closeSock();
	   return ret;

	   } catch(IOException ex) {
		KQLOG.D("Exception in RemoteJob.start: " + ex.toString());
	   dropSock();
	   return false;	                    
	   }
	}

	public int startExternal(String pgm, int cono, String divi, String lanc, String usid) {
		// Uses the static address and port with empty bjno, jna and mrpLib, so the job name falls
		// back to pgm.
		return this.startExternal(p_addr, p_port, pgm, cono, divi, lanc, usid, "", "", "");
	}

	/**
	 * Returns the dispatcher's result code, 0 on success, or 1 on an IOException, so a dispatcher
	 * code of 1 and a local I/O error look the same to the caller.
	 */
	public int startExternal(String addr, int port, String pgm, int cono, String divi, String lanc, String usid, String bjno, String jna, String mrpLib) {

		returnedCono = -1;
		returnedDivi = null;

	   try {

	   if (sock == null) {
		 sock = new MvxSocket(1, addr, port);
	   }

	   if (jna == null || jna.trim().length() == 0)
		 jna = pgm;

	   sock.writeInt(2);			// Start an external job and obtain the job number and port
	   sock.writeInt(flags);
	   sock.writeInt(cono);
	   sock.writeUTF(divi);
	   sock.writeUTF(lanc);
	   sock.writeUTF(usid);
	   sock.writeUTF(pgm);
	   sock.writeUTF(bjno);
	   sock.writeUTF(jna);
	   sock.writeUTF(mrpLib);
	   sock.flush();

	   int rc = sock.readInt();
	   if( rc == 0 ) {
	     // These fields follow the result code only on success and must be read in this order.
	     returnedCono = sock.readInt();
	     returnedDivi = sock.readUTF();
	     returnedId   = sock.readInt();
	     returnedAddr = sock.readUTF();
	     returnedPort = sock.readInt();
	   }

	   closeSock();
	   return rc;

	   } catch(IOException ex) {
		KQLOG.D("Exception in RemoteJob.start: " + ex.toString());
	   dropSock();
	   return 1;	                    
	   }
	}

	/**
	 * With blocking false this delegates to the ten-argument form; otherwise it sends request code
	 * 3 and reads the same reply layout.
	 */
	public int startExternal(String addr, int port, String pgm, int cono, String divi, String lanc, String usid, String bjno, String jna, String mrpLib, boolean blocking) {

		if (!blocking)
		  return this.startExternal(addr, port, pgm, cono, divi, lanc, usid, bjno, jna, mrpLib);

		returnedCono = -1;
		returnedDivi = null;

	   try {

	   if (sock == null) {
		 sock = new MvxSocket(1, addr, port);
	   }

	   if (jna == null || jna.trim().length() == 0)
		 jna = pgm;

	   sock.writeInt(3);			// Start an external job, waiting for it, and obtain the job number and port
	   sock.writeInt(flags);
	   sock.writeInt(cono);
	   sock.writeUTF(divi);
	   sock.writeUTF(lanc);
	   sock.writeUTF(usid);
	   sock.writeUTF(pgm);
	   sock.writeUTF(bjno);
	   sock.writeUTF(jna);
	   sock.writeUTF(mrpLib);
	   sock.flush();

	   int rc = sock.readInt();
	   if( rc == 0 ) {
	     returnedCono = sock.readInt();
	     returnedDivi = sock.readUTF();
	     returnedId   = sock.readInt();
	     returnedAddr = sock.readUTF();
	     returnedPort = sock.readInt();
	   }

	   closeSock();
	   return rc;

	   } catch(IOException ex) {
		KQLOG.D("Exception in RemoteJob.start: " + ex.toString());
	   dropSock();
	   return 1;	                    
	   }
	}

	
	/**
	 * Sends 98 and reads one int before closing. Errors are only logged, and the socket is then
	 * closed and sock cleared.
	 */
	private void closeSock() {
	 // If this handshake throws an IOException, the socket is dropped instead, so sock ends up
	 // null either way.
	 try {
	   if (sock != null) {
		 sock.writeInt(98);
	     sock.flush();
	     sock.readInt();
		 sock.close();
		 sock = null;
	   }
	  
	  } catch (IOException ex) {
	   KQLOG.D("Exception in RemoteJob.closeSock: " + ex.toString());
	   dropSock();
	  }
	}

	/**
	 * Close errors are only logged, and sock is cleared even when close throws.
	 */
	private void dropSock() {
	  try {
	    if (sock != null)
	      sock.close();
	  } catch (Exception ex) {
	    KQLOG.D("Exception in RemoteJob.dropSock: " + ex.toString());
	  }
	  sock = null;
	}

	/**
	 * A socket still open at collection time is logged as a warning, then closed with the normal
	 * handshake.
	 */
	protected void finalize() throws Throwable {
		if (sock != null)
		 KQLOG.W("RemoteJob: closing socket on finalize");
		closeSock();
	}

	private static void printUsageInfo() {
		KQLOG.E("usage:  java mvx.os.wm.RemoteJob [flags] PGM [USER]");
		KQLOG.E("flags:");
		KQLOG.E("-a<ipaddress>");
		KQLOG.E("-p<port>");
	}

	/**
	 * Parses leading flags that start with - or /, then takes the program name and an optional
	 * user; for example, -p7000 PGM USR1 sets p_port to 7000, stops at PGM with ap at 1, and uses
	 * USR1 as the user because two arguments remain.
	 */
	public static void main( String[] args ) 
	{
		String user = System.getProperty("user.name");

		if (args.length < 1) {
			RemoteJob.printUsageInfo();
			System.exit(1);
		}

		int ap = args.length;
		for( int i = 0; i < args.length;++i){
			if( args[i].charAt(0) == '/' || args[i].charAt(0) == '-' ){
				// Only the second character selects the flag; any other letter is ignored.
				switch( args[i].charAt(1) )
				{
				case 'a':
					p_addr = args[i].substring(2);
					KQLOG.D("Address " + p_addr);
					break;
				case 'p':
					try
					{
						p_port = Integer.parseInt(args[i].substring(2));
						KQLOG.D("Port " + p_port);
					}
					catch( NumberFormatException e)
					{
						System.err.println("Invalid dispatcher port: " + args[i]);
						System.exit(1);
					}
					break;
				}
			}
			else
			{
				ap = i;
				break;
			}
		}
		
		// No argument left after the flags means no program name was given.
		if( args.length - ap < 1){
			RemoteJob.printUsageInfo();
			System.exit(1);
		}

		// The user is taken only when exactly two arguments remain; otherwise the user.name value
		// stays in use.
		if( args.length - ap == 2)
			user = args[ap + 1].toString();

		RemoteJob job = new RemoteJob();
		// Exits with 0 whatever start returns.
		job.start(args[ap], -1, "", "GB", user, "");
		System.exit(0);
	}


	/** 
	 * Get directory information (supervisor address and batch dispatcher port).
	 **/
	static private void initParameters() {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		p_addr = mdir.getSupervisorAddress();
		p_port = mdir.getBatchDispatcherPort();
	}

	public static String version;

    static {
		// Runs once when the class is loaded, so the directory values replace the defaults before
		// main parses its flags.
		RemoteJob.initParameters();
		version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";
	}

}
