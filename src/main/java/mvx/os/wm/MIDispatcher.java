/*
 * Accepts MI client connections on a plain port or a certificate-checked trusted port, and starts
 * one MIDConnection thread per accepted socket. That thread reads an int, treats it as the size of
 * a logon block and passes the socket to doStartMIJob. doStartMIJob parses the user, password,
 * program, application and client IP, and rejects the request on shutdown or on certain supervisor
 * states. It then validates the user, picks CONO/DIVI and asks a subsystem for a port and port id.
 * Finally it either sends the client a "CHG" reply to reconnect there, or opens an internal socket
 * and relays bytes both ways with two ProxyThread instances. Ports, the proxy switch, the routing
 * table and the certificate set are static, loaded once by the static initializer from the
 * directory.
 */
package mvx.os.wm;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.UserAudit;
import mvx.util.KQLOG;
import mvx.util.MvxIntHashtable;

public class MIDispatcher extends MvxThread
{	private static boolean useMIProxy = true;
	/**
	 * A first int below this value, or at or above 0x1000, closes the connection; values in that
	 * range are used as the logon block size.
	 */
	final static int STARTMIJOB_THRESHHOLD = 100;
	static int p_port;
	static int p_port_trusted;
	/**
	 * Keys are "user:program", with "*" allowed on either side, mapped to the flag values 128, 256
	 * or 512 by initParameters and read by getRoutingFlags.
	 */
	final static MvxIntHashtable routingTable = new MvxIntHashtable();
	private static Set certsLookup;

	/**
	 * Selects the certificate-checked server socket and makes doStartMIJob skip password
	 * validation.
	 */
	private boolean TRUSTED_CONNECTION = false;
	/**
	 * Reads p_port after the static initializer has already set it, so the default is the
	 * configured port.
	 */
	int port = p_port;
	MvxSocket sockClient;
	MvxServerSocket sockServer;
	public static String version;

	static
	{	initParameters();
		version = "$Revision: "+"/main/DEV_12/SP_12.4.6/SP_1.2.5/1"+ " $";
	}

	MIDispatcher()
	{	this(p_port);
	}

	/**
	 * Chooses between the trusted and plain configured port; the trusted flag is set only on the
	 * trusted branch.
	 */
	MIDispatcher( boolean trusted )
	{	if( trusted )
		{	port = p_port_trusted;
			setName( "MIDispatcher_Trusted" );
			TRUSTED_CONNECTION = true;
		}
		else
		{	port = p_port;
			setName( "MIDispatcher" );
		}
	}

	/**
	 * Leaves TRUSTED_CONNECTION false, so an explicit port always gets the plain server socket.
	 */
	MIDispatcher(int port)
	{	this.port = port;
		setName( "MIDispatcher" );
	}

	/**
	 * Builds the server socket, then accepts until condemned. Accept timeouts only re-check
	 * isCondemned, and failed TLS handshakes drop just that client. Any other IOException ends the
	 * loop and is logged unless the thread was killed.
	 */
	private void serverLoop()
	{	try
		{	if( TRUSTED_CONNECTION )
				sockServer = new MvxServerSocket(2,certsLookup,port,100);
			else
				sockServer = new MvxServerSocket(2,port,100);

			if( KQLOG.debF )
				KQLOG.D( "MIDispatcher:" + port );
			while( !isCondemned() )
			{	MvxSocket sock;
				try
				{	sock = (MvxSocket)sockServer.accept();
				}
				catch ( InterruptedIOException ex )
				{	continue;
				}
				catch( SSLHandshakeException ex )
				{	/* Ignore incoming connections with a wrong certificate */
					continue;
				}

				// Handle the connection in its own thread and wait for the next one.
				new MIDConnection( this, sock ).start();
			}
		}
		catch( IOException ex )
		{	if( !isKilled() )
				KQLOG.EX( ex );
		}
	}

	/**
	 * sockServer stays null if serverLoop failed before creating it, hence the check.
	 */
	public void finalCleanup()
	{	try
		{	if( sockServer != null )
				sockServer.close();
		}
		catch( IOException ex )
		{	KQLOG.WX( ex );
		}
	}

	public void runThread()
	{	serverLoop();
	}

	/**
	 * Lookup precedence is the exact user and program, then any user with this program, then this
	 * user with any program, else oldFlags. With both "*:PGM" and "BOB:*" present, BOB running PGM
	 * gets the "*:PGM" flags. "*:*" is never looked up.
	 */
	int getRoutingFlags( String user, String program, int oldFlags )
	{
		if (routingTable.containsKey(user+":"+program))
			return routingTable.getInt(user+":"+program);
		if (routingTable.containsKey("*:"+program))
			return routingTable.getInt("*:"+program);
		if (routingTable.containsKey(user+":*"))
			return routingTable.getInt(user+":*");

		return oldFlags;
	}

	/**
	 * Handles an MI logon block: validates the user, locates a subsystem and
	 * either redirects the client to it or proxies the connection.
	 * Returns true if the caller should close the client socket, false if
	 * proxy threads have taken it over.
	 */
	boolean doStartMIJob( MvxSocket sockClient, int m_Size )
	{
		// Declared outside the try so the finally block can return the subsystem entry on every
		// exit path.
		SysEntry se = null;
		int port = -1;
		int portId = -1;
		String addr = "nohost";

		String uid = null;
		String pwd = null;
		String pgm = null;
		String app = null;
		String ip = null;

		try
		{
			// m_Size comes from MIDConnection and lies between 100 and 0xFFF, so the fixed offsets
			// below up to byte 68 are always inside the block.
			byte b[] = new byte[m_Size];
			sockClient.readSafeBytes(b, 0, m_Size);
			if(KQLOG.isLoggingC(512))
				KQLOG.C("MIDispatcher.doStartMIJob Received client logon block");

			String cmd = new String( b, 0, 5, "ASCII");

			// Extract CONO and DIVI. If not specified, use -1 and null
			int requestedCono = -1;
			String requestedDivi = null;

			// CRLOG leaves pgm null, so it passes the status checks and is then rejected as
			// unsupported.
			if( cmd.equals("CRLOG") )
			{
				// Nothing is read from the block for CRLOG
			}
			else
			if( cmd.equals("LOGON")  ||  cmd.equals("PWLOG") )
			{
				// CONO (3 chars) + DIVI (3 chars)
				String conoDivi = new String( b, 5, 6, "ASCII");
				// CONO is taken from bytes 5-7 and trimmed; DIVI is bytes 8-10, left untrimmed.
				String conoString = conoDivi.substring(0,3).trim();
				String diviString = conoDivi.substring(3);

				// What did we get? Do we need to use default?
				boolean conoOk = false;
				// CONO is accepted only when it is non-empty and all digits. For example, " 12"
				// trims to "12" and gives 12, while "1A" keeps requestedCono at -1 and
				// requestedDivi null, so the user's default is used later.
				if( conoString.length()>0 )
				{	conoOk = true; // we have a CONO, but is it numeric??
					for( int i=0; i<conoString.length(); i++ )
					{
						if( conoString.charAt(i)<'0' ||
								conoString.charAt(i)>'9' )
						{   conoOk = false;
						break;
						}
					}
				}

				// If CONO ok, set same for DIVI (which is an alphanumeric)
				if( conoOk )
				{	requestedCono = Integer.parseInt( conoString,10 );
					requestedDivi = diviString;
				}

				// The user id is bytes 37-52, upper-cased.
				uid = new String( b, 37, 16, "ASCII" ).trim().toUpperCase();

				if( cmd.equals("PWLOG") )
				{
					// For PWLOG, each of password bytes 53-62 is XORed with the digit character at
					// the same position, unless it equals that character, in which case it is kept
					// as is. Bytes 63-68 are appended as plain text, then the whole string is
					// trimmed.
					String pwdkey = "0123456789"; 
					char [] pwdChars = new char[10];
					for (int i=0;i<10;i++)
					{
						byte pwdB = b[i+53]; 
						byte keyB = (byte)pwdkey.charAt(i);
						if (pwdB!=keyB)
							pwdChars[i]=(char)((pwdB ^ keyB)&0xFF); 
						else
							pwdChars[i]=(char)(pwdB&0xFF); 
					}	 						
					String pwdLast6 = new String( b, 63, 6, "ASCII");
					pwd = new String(pwdChars)+pwdLast6;
					pwd = pwd.trim();
				}	 
				else
					// Bytes 53..68 = Authpwd
					pwd = new String( b, 53, 16, "ASCII" ).trim();

				// Layout is pgm at 69-100, app at 101-132 and ip at 133-148; a shorter block
				// truncates the last field present. For m_Size 120, pgm gets 32 bytes, app gets
				// bytes 101-119 and ip stays null.
				if( m_Size < 101 )
					pgm = new String( b, 69, m_Size-69, "ASCII" ).trim().toUpperCase();
				else
				{
					pgm = new String( b, 69, 32, "ASCII" ).trim().toUpperCase();
					if( m_Size < 133 )
						app = new String( b, 101, m_Size-101, "ASCII" ).trim();
					else
					{
						app = new String( b, 101, 32, "ASCII" ).trim();
						// ip is read only for blocks longer than 137 bytes, so sizes 133-137 leave
						// it null.
						if (m_Size>137)
							if( m_Size < 149 )
								ip = new String( b, 133, m_Size-133, "ASCII" ).trim();
							else
								ip = new String( b, 133, 16, "ASCII" ).trim();
					}
				}
			}

			if(KQLOG.isLoggingC(512))
				KQLOG.C("MIDispatcher.doStartMIJob Client data:"+
						"\n CMD ="+cmd+
						"\n USID="+uid+
						"\n PWD =<***>"+
						"\n PGM ="+pgm+
						"\n APP ="+app+
						"\n IP  ="+ip );

			// Requires the current thread to belong to an MvxThreadGroup whose owner is a
			// GenericVM.
			GenericVM vm=(GenericVM)((MvxThreadGroup)Thread.currentThread().getThreadGroup()).getOwner();
			if( vm.getShutdown() )
			{
				if(KQLOG.isLoggingC(512))
					KQLOG.C("MIDispatcher.doStartMIJob: "+pgm+" not started due "+
							"to shutdown in progress, sending NOK");
				// Every reply uses the same framing: an int length, then the ASCII bytes.
				byte [] response = "NOK       System shutdown in progress".getBytes("ASCII");
				sockClient.writeInt (response.length);
				sockClient.write (response,0,response.length);
				sockClient.flush ();
				return true;
			}
			int status = MvxSupervisor.getInstance().getVMStatus();
			int lockFlags = MvxSupervisor.getInstance().getLockFlags();

			// Bit 4 of the supervisor lock flags rejects all MI job starts.
			if( (4 & lockFlags) != 0 )
			{
				sendLogErrorMessage(sockClient, "System overloaded", "MIDispatcher.doStartMIJob: "+pgm+" not started due "+
						"to job TYPE LOCK, sending NOK");
				return true;
			}

			// No MI jobs are started in critical state
			if( status==6 )
			{
				sendLogErrorMessage(sockClient, "System overloaded", "MIDispatcher.doStartMIJob: "+pgm+" not started due "+
						"to CRITICAL status, sending NOK");
				return true;
			}

			// No MI jobs are started while the system is locked
			if( status==7 )
			{
				sendLogErrorMessage(sockClient, "System maintenance", "MIDispatcher.doStartMIJob: "+pgm+" not started due "+
						"LOCKED status, sending NOK");
				return true;
			}

			if( pgm == null )
			{
				sendLogErrorMessage(sockClient, "Logon failed", "MIDispatcher.doStartMIJob: unsupported logon command '"+cmd+"', sending NOK");
				return true;
			}

			// A LOOPBACK prefix in app or pgm is answered with OK before any authentication.
			if( (app != null && app.startsWith("LOOPBACK")) || pgm.startsWith("LOOPBACK") )
			{
				if(KQLOG.isLoggingC(512))
					KQLOG.C("MIDispatcher.doStartMIJob LOOPBACK (ping), sending OK");
				byte [] response = "OK   ".getBytes("ASCII");
				sockClient.writeInt (response.length);
				sockClient.write (response,0,response.length);
				sockClient.flush ();
				return true;
			}

			if(KQLOG.isLoggingC(512))
				KQLOG.C("MIDispatcher.doStartMIJob Validating user/pwd");

			// On the trusted port no password is checked; only an audit record is written.
			if( TRUSTED_CONNECTION )
				UserAudit.authenticationSucceeded( uid, null, "MIBatch (Trusted)" );
			else
			{
				if( !MvxDirectoryProvider.validatePassword( uid, pwd, "MIBatch" ) )
				{
					sendLogErrorMessage(sockClient, "Logon failed.", "MIDispatcher.doStartMIJob Logon failed during password validation for user '"+uid+"'");
					return true;
				}
			}

			// Drop everything up to the first slash from the program name
			if( pgm.indexOf( "/" ) >= 0 )
				pgm = pgm.substring( pgm.indexOf( "/" ) + 1 );

			// A name such as "LIB/" becomes empty after dropping the prefix up to the first slash,
			// and is rejected here even though authentication passed.
			if( pgm.trim().length() == 0 )
			{
				sendLogErrorMessage(sockClient, "Auth passed but program is empty", null);
				return true;
			}

			if(KQLOG.isLoggingC(512))
				KQLOG.C("MIDispatcher.doStartMIJob Verifying user in MOVEX");

			// Check if user is valid in MOVEX. If so, get default CONO and DIVI.
			String conoDivi = MvxSupervisor.getDefaultConoDivi( uid );
			// Null means the user is unknown; otherwise the value holds the default CONO and DIVI,
			// split later by the supervisor helpers.
			if( conoDivi==null )
			{
				sendLogErrorMessage(sockClient, "Logon failed", "Logon failed during MOVEX user validation for '"+uid+"'");
				return true;
			}

			int CONO = 0;
			String DIVI = null;

			// If CONO was specified, try that one.
			if( requestedCono > 0 )
			{
				// Only a positive CONO counts as requested, so a parsed "000" falls back to the
				// user's default.
				boolean userOkForConoDivi = MvxSupervisor.userHasConoDivi(uid,requestedCono,requestedDivi);
				if( !userOkForConoDivi )
				{
					sendLogErrorMessage(sockClient, "Logon failed (User '"+uid+"' not valid for CONO/DIVI "+requestedCono+"/"+requestedDivi+")", null);
					return true;
				}

				// User valid for specified CONO/DIVI! Use this.
				CONO = requestedCono;
				DIVI = requestedDivi;
			}
			else
			{
				// No CONO was specified. Use default.
				CONO = MvxSupervisor.getConoFromConoDivi( conoDivi );
				DIVI = MvxSupervisor.getDiviFromConoDivi( conoDivi );
			}

			if(KQLOG.isLoggingC(512))
				KQLOG.C("MIDispatcher.doStartMIJob Locating subsystem for CONO="+CONO+
						" DIVI='"+DIVI+"'");

			// Get actual routingflags depending on user and program name, assumes old behaviour if nothing else is EXPLICITLY specified..
			int f_flags = getRoutingFlags(uid, pgm, 4);

			// The routing flags default to 4 unless a routing entry matches. se is dereferenced in
			// the logging below, so getSubs must not return null.
			se = MvxSupervisor.getSubs(
					uid, MvxSupervisor.getSubsKey(CONO,DIVI), f_flags);
			
			if(KQLOG.isLoggingC(512))
			{
				KQLOG.C("MIDispatcher.doStartMIJob Subsystem located: "+se.addr+":"+se.port);
				KQLOG.C(
						"MIDispatcher.doStartMIJob Writing job parameters to subsystem, user="+uid+"pgm="+pgm+" cono="+CONO+" divi="+DIVI);
			}

			// Request to subsystem: two ints, user, program, CONO, DIVI.
			// Response: port and port id.
				MvxSocket sock = se.getSocket();
				// The subsystem request is two ints, the user, the program, CONO and DIVI. The
				// reply is read on the same socket.
				sock.writeInt(4);
				sock.writeInt(4);
				sock.writeUTF(uid);
				sock.writeUTF(pgm);
				sock.writeInt( CONO );
				sock.writeUTF( DIVI );
				sock.flush ();

			port = sock.readInt();
			portId = sock.readInt();
			// addr is the subsystem's address as seen from this socket, and is the address handed
			// to the client or used for the proxy connection.
			addr = sock.getInetAddress().getHostAddress();
			if(KQLOG.isLoggingC(512))
				KQLOG.C("MIDispatcher.doStartMIJob Subsystem responded: addr="+addr+":"+ port+" portId="+portId);
		}
		catch (IOException ex)
		{
			// Any I/O failure while parsing, validating or talking to the subsystem ends without a
			// reply to the client; the caller then closes the socket.
			port = -1;
			portId = -1;
			KQLOG.EX( "MIDispatcher.doStartMIJob - Exception during validation/subs lookup", ex );
			return true;
		}
		finally
		{
			// Runs on the early returns as well, so the subsystem entry is freed whenever one was
			// obtained.
			if( se != null )
				MvxSupervisor.freeSubs(se);
		}

		// Use a proxy if the client sent an ip and either proxy is forced
		// or the sent ip differs from the client socket's ip.
		String clientIp = sockClient.getInetAddress().getHostAddress();
		if(KQLOG.isLoggingC(512))
			KQLOG.C("MIDispatcher.doStartMIJob ProxyCheck: client socket ip="+clientIp+" forced proxy="+useMIProxy+" Client sent ip="+ip);

		// With no client IP, the client always gets CHG. With an IP, CHG is sent only when
		// proxying is not forced and the sent IP equals the socket's address; otherwise the proxy
		// path is taken.
		if( ip==null || (!useMIProxy && clientIp.equals(ip)) )
		{
			// No proxy necessary, just send response back to client
			try
			{
				// The reply is "CHG" padded to 15 characters, followed by "addr,port,portId".
				String respString = "CHG            "+addr+","+port+","+portId;
				if(KQLOG.isLoggingC(512))
					KQLOG.C("MIDispatcher.doStartMIJob NO Proxy chosen, sending '"+respString+"'");
				byte [] response = respString.getBytes("ASCII");
				sockClient.writeInt (response.length);
				sockClient.write (response,0,response.length);
				sockClient.flush ();
			}
			catch( IOException ex )
			{
				KQLOG.EX("MIDispatcher.doStartMIJob: Error while sending CHG to client.", ex);
				return true;
			}
		}
		else
		{
			//ip set or proxy forced, start proxy connection
			if(KQLOG.isLoggingC(512))
				KQLOG.C("MIDispatcher.doStartMIJob Proxy chosen, creating proxy socket with portId="+portId);

			MvxSocket internalSock = null;
			try
			{
				// Connects to the subsystem port and sends the port id; a reply of 0 means the
				// subsystem matched it.
				internalSock = new MvxSocket( 0, addr, port );
				internalSock.writeInt( portId );
				internalSock.flush();
				int rc = internalSock.readInt();
				if( rc != 0 )
				{
					if(KQLOG.isLoggingC(512))
						KQLOG.C("MIDispatcher.doStartMIJob Proxy connection failed - portId not found, sending NOK");

					byte [] response = "NOK            Subsystem unable to find internal port id".getBytes("ASCII");
					sockClient.writeInt (response.length);
					sockClient.write (response,0,response.length);
					sockClient.flush ();
					internalSock.close();
					return true;
				}
				else
				{
					if(KQLOG.isLoggingC(512))
						KQLOG.C("MIDispatcher.doStartMIJob Proxy connection ok - sending OK (NGCONOK) and creating proxy threads");

					byte [] response = "NGCONOK        ".getBytes("ASCII");
					sockClient.writeInt (response.length);
					sockClient.write (response,0,response.length);
					sockClient.flush ();
					// Each ProxyThread starts itself in its constructor, one per direction.
					// Returning false tells MIDConnection to leave the client socket open for
					// them.
					new ProxyThread( this, sockClient, internalSock );
					new ProxyThread( this, internalSock, sockClient );
					return false;
				}
			}
			catch( Exception e )
			{
				KQLOG.EX("MIDispatcher.doStartMIJob: Unable to create MI proxy connection", e );
				if( internalSock != null )
				{
					try
					{
						internalSock.close();
					}
					catch ( Throwable t ){}
				}
				return true;
			}
		}

		if(KQLOG.isLoggingC(512))
			KQLOG.C( "MIDispatcher.doStartMIJob Done." );
		return true;
	}

	/**
	 * The log text defaults to msg; the reply is "NOK" padded to 10 characters plus msg.
	 * IOException propagates to the caller.
	 */
	private void sendLogErrorMessage(MvxSocket sockClient, String msg, String log) throws IOException
	{
		if( log==null )
			log = msg;
		if(KQLOG.isLoggingC(512))
			KQLOG.C("MIDispatcher.doStartMIJob: "+log);
		byte [] response = ("NOK       "+msg).getBytes("ASCII");
		sockClient.writeInt (response.length);
		sockClient.write (response,0,response.length);
		sockClient.flush ();
	}

	/**
	 * Per-connection thread that reads one command int and hands the socket to doStartMIJob.
	 */
	private static class MIDConnection extends MvxThread
	{
		boolean startMI;
		MvxSocket sockClient;
		private final MIDispatcher dispatcher;

		MIDConnection( final MIDispatcher dispatcher, MvxSocket sock )
		{
			this.dispatcher = dispatcher;
			startMI = false;
			sockClient = sock;
			setName( "MIDConnection");
		}

		public void runThread()
		{
			try
			{
				// Loops only on read timeouts; any other outcome returns after one command.
				while( !isCondemned() )
				{
					int cmd;
					try
					{
						cmd = sockClient.readInt();
					}
					catch (IOException ex)
					{
						if (ex instanceof InterruptedIOException)
							continue;
						throw ex;
					}

					// Out-of-range values close the socket here; startMI is still false, so the
					// finally block closes it again.
					if( cmd < STARTMIJOB_THRESHHOLD || cmd >= 0x1000 )
					{
						sockClient.close();
						return;
					}

					if( (KQLOG.comF & 2 ) != 0 )
						KQLOG.C( 2, "MIDispatcher:STARTMIJOB" );
					// Set before the call so the finally block never closes a socket the proxy
					// threads may now own.
					startMI = true;
					boolean closeSock = dispatcher.doStartMIJob(sockClient,cmd); 
					if (closeSock)
					{
						try
						{
							// Waits up to 500 ms for the client to close its side first; the
							// expected exception is ignored before the local close.
							sockClient.setSoTimeout(500);
							sockClient.readByte(); //read one byte to get closed socket exception
						} catch(Exception e)
						{	
						}
						sockClient.close (); 
					}
					return; //should be closed now - let socket finish
				}
			}
			catch( IOException ex )
			{
				KQLOG.EX( ex );
			}
			finally
			{
				// Covers IOExceptions thrown before a logon block was handed off.
				if( !startMI )
					sockClient.close();
			}
		}
	}

	/**
	 * Test-binds only p_port and closes it immediately; the trusted port is not checked here.
	 */
	public static boolean checkParameters()
	{
		// Make sure we can bind the socket
		if( KQLOG.debF )
			KQLOG.D("MIDispatcher checking parameters...");
		try 
		{
			MvxServerSocket sockServer;
			sockServer = new MvxServerSocket(2, p_port, 100);
			sockServer.close();
			if( KQLOG.debF )
				KQLOG.D("MIDispatcher check OK.");
			return true;
		}
		catch( IOException ex )
		{	KQLOG.EX( "MIDispatcher check failed.", ex );
		return false;
		}
	}

	/**
	 * Routing entries have the form "user,program,type". The type letter X, Y or Z, in either
	 * case, maps to 128, 256 or 512. For example, "BOB,PGM1,Y" stores key "BOB:PGM1" with 256.
	 * Malformed entries are logged and skipped.
	 */
	private static void initParameters()
	{
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		p_port = mdir.getBatchDispatcherPort_MI();
		p_port_trusted = mdir.getBatchDispatcherPort_MI_Trusted();

		useMIProxy=mdir.getAPIProxy();
		String[] routing = mdir.getJobtypeRouting(); 
		if( routing != null && routing.length > 0 )
		{
			for( int i=0; i<routing.length; i++ )
			{
				int ix = routing[i].indexOf(',');
				if( ix<0 )
				{	KQLOG.E( "Invalid (1) routing table entry "+i+" "+routing[i]);
					continue;
				}
				String user = routing[i].substring(0,ix);
				int ox = ix+1;
				ix = routing[i].indexOf(',',ox);
				if( ix<0 )
				{
					KQLOG.E( "Invalid (2) routing table entry "+i+" "+routing[i]);
					continue;
				}
				String program = routing[i].substring(ox,ix);
				// Rejects an entry whose second comma is its last character, since there is no
				// type letter to read.
				if( ix+1>=routing[i].length() )
				{
					KQLOG.E( "Invalid (3) routing table entry "+i+" "+routing[i]);
					continue;
				}
				// Only the first character after the second comma is used; "Yes" yields 'Y'.
				char type = routing[i].substring(ix+1, ix+2).charAt(0);
				int f_type = -1;
				switch(type)
				{	case 'x':
				case 'X':	f_type = 128;
				break;
				case 'y':
				case 'Y':	f_type = 256;
				break;
				case 'z':	
				case 'Z':	f_type = 512;
				break;
				}
				if( f_type == -1 )
				{	KQLOG.E( "Invalid (type) routing table entry "+i+" "+routing[i]);
				continue;
				}

				KQLOG.D( "Add routing "+user+":"+program+":"+type );
				routingTable.put( user+":"+program, f_type );
			}
		}

		certsLookup=mdir.getCertificatesMi();
	}

	/**
	 * Copies bytes one way between two sockets; doStartMIJob pairs two instances in opposite
	 * directions.
	 */
	static class ProxyThread extends MvxThread
	{
		private byte [] buffer;
		private MvxSocket inSock;
		private MvxSocket outSock;
		private final MIDispatcher dispatcher;

		ProxyThread( MIDispatcher dispatcher, MvxSocket inSock, MvxSocket outSock )
		{
			this.dispatcher = dispatcher;
			buffer = new byte [8192];
			this.inSock = inSock;
			this.outSock = outSock;
			// Starts itself in the constructor, after all fields are assigned.
			start ();
		}

		public void runThread()
		{
			setName( "ProxyThread" );
			int len = 0;
			try
			{
				// Copies up to 8192 bytes per read and flushes each chunk until end of stream or
				// an IOException.
				while ((len=inSock.read (buffer)) != -1)
				{
					outSock.write (buffer,0,len);
					outSock.flush ();
				}
			}
			catch (IOException ignore){}
			finally
			{
				// Closes both sockets on exit, so the paired thread's pending read also ends and
				// both directions shut down together.
				try
				{
					outSock.flush ();
				}
				catch ( Throwable t ){}
				try
				{
					outSock.close ();
				}
				catch ( Throwable t ){}
				try
				{
					inSock.close ();
				}
				catch ( Throwable t ){}
			}
		}
	}
}
