/*
 * Boots the server process from the command line. main stores the arguments and starts a starter
 * thread. Its runThread sets up socket authorization, parses flag arguments into static fields,
 * and then does one of two things: it sends a single command to a running supervisor, or it starts
 * the transaction server or the supervisor, server and subsystems in order. The static flags are
 * shared state that every later step reads, so parseArgs must finish before any component starts.
 * Pre-startup checks fan out to several components through CheckToken objects, which are polled
 * until each reports done. A nested daemon thread launches autostart jobs and can cycle them.
 */
package mvx.os;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import mvx.db.common.TransactionServer;
import mvx.db.dal.TaskManager;
import mvx.db.metadata.ConfigData;
import mvx.os.movexExplorer.MEDispatcher;
import mvx.os.wm.BCIDispatcher;
import mvx.os.wm.BatchDispatcher;
import mvx.os.wm.MvxDirectoryCL;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxKbdMonitor;
import mvx.os.wm.MvxServer;
import mvx.os.wm.MvxSubs;
import mvx.os.wm.MvxSupervisor;
import mvx.os.wm.RemoteJob;
import mvx.os.wm.SysParms;
import mvx.os.wm.ThreadKiller;
import mvx.os.wm.api.ASupervisor;
import mvx.runtime.FNDMessage;
import mvx.runtime.Version;
import mvx.util.KQLOG;
import mvx.util.KeyRing;

/**
 * Implements KeyRing.IHandshakeLogger so initAuthorization can pass itself to KeyRing and have
 * handshake messages routed to KQLOG through D, E and concept.
 */
public class MvxStarter extends MvxThread implements KeyRing.IHandshakeLogger{

	//Prestart subsystems
	static boolean bStrSubsInter 	= false;
	static boolean bStrSubsBatch 	= false;
	static boolean bStrSubsAuto 	= false;
	static boolean bStrSubsMI   	= false;
	static boolean bStrSubsSQL		= false;
	static boolean bStrSubsRLA		= false;
	static boolean bStrSubsDebug	= false;
	static boolean bStrSubsTrace	= false;
	static boolean bStrSubsX		= false;		//Reserved subsystem types.
	static boolean bStrSubsY		= false;
	static boolean bStrSubsZ		= false;
	/**
	 * Mode flags set by -strso, -strts and -strsu; runThread and checkSystemParameters read them
	 * to decide which components start and which are checked.
	 */
	static boolean bServerOnly	 	= false;
	static boolean bTSOnly			= false;
	static boolean bSubsOnly		= false;
	static boolean bNotifySubs		= false;		//Notify flags for MvxSubs and MvxServer
	static boolean bNotifySrv		= false;
	/**
	 * Used only when running as a subsystem, both for the MvxSubs listener and for its pre-startup
	 * check; -subsp:<n> overrides it.
	 */
	static int subsPort				= 6100;
	static boolean bNoServer		= false;
	static boolean bMon             = true;
	static boolean bAsj				= true;
	/**
	 * -1 makes runThread use port 2047; any other value from -srvf:<n> is passed to
	 * MvxServer.construct, and a value of 0 also skips the MvxSubs check in checkSystemParameters.
	 */
	static int     fSrv				= -1;
	static boolean bCheck			= true;
	static boolean bSuspend			= false;		//Supervisor commands
	static boolean bResume			= false;
	static boolean bShutdown		= false;
	static String[] args;							//Store commandline params
	static boolean bScanSubs		= false;		//Scan the subsystems port(s)
	static boolean bScanSrv			= false;		//Scan the servers port(s)

	//
	// Parse arguments.
	//
	static boolean parseArgs(String[] args){
		// Stops at the first unrecognized argument and returns false, but flags set by earlier
		// arguments stay set.
		for(int i = 0; i < args.length; i++){
			// For example "-dA+B" is handled as "-dA,B" from here on, including in the text handed
			// to SysParms and MvxDirectoryCL.
			String orgArg = args[i].replace('+', ',');	//Allow +
			//Allow - and /
			if(orgArg.charAt(0) == '/' || orgArg.charAt(0) == '-'){
				String arg = orgArg.substring(1);
				// A bare "-" or "/", or one followed only by blanks, is ignored rather than
				// rejected.
				if(arg.length() == 0 || arg.trim().length() == 0) continue;
				// Matching is by case-sensitive prefix and the first matching branch wins, so
				// "-dX" and "-DX" go to different parsers. substring(2) drops both the sign and
				// the 'd', so SysParms gets only "X", while MvxDirectoryCL gets the whole
				// argument.
				if(arg.startsWith("d")){
					SysParms.parseArg(orgArg.substring(2));
				}else if(arg.startsWith("D")){
					MvxDirectoryCL.parseArg(orgArg);
				// Only run the transaction server
				}else if(arg.startsWith("strts")){
					bTSOnly = true;
				// Only run MvxServer
				}else if(arg.startsWith("strso")){
					bServerOnly = true;
				// Only run subsystems
				}else if(arg.startsWith("strsu")){
					bSubsOnly = true;
				// Do not start a server.
				}else if(arg.startsWith("strns")){
					bNoServer = true;
				// Start the default subsystems.
				}else if(arg.startsWith("strsb")){       	
					bStrSubsBatch = true;
				}else if(arg.startsWith("strsi")){   	
					bStrSubsInter = true;
				}else if(arg.startsWith("strsa")){	
					bStrSubsAuto = true;
				}else if(arg.startsWith("strsm")){	
					bStrSubsMI = true;
				//Starting the SQL subsystem does nothing.
				}else if(arg.startsWith("strss")){	
					bStrSubsSQL = true;
				}else if(arg.startsWith("strsd")){	
					bStrSubsDebug = true;
				//Reserved subsystems types
				}else if(arg.startsWith("strsr")){
					bStrSubsRLA = true;
				}else if(arg.startsWith("strsx")){	
					bStrSubsX = true;
				}else if(arg.startsWith("strsy")){	
					bStrSubsY = true;
				}else if(arg.startsWith("strsz")){	
					bStrSubsZ = true;
				}else if(arg.startsWith("strst")){	
					bStrSubsTrace = true;
				}else if(arg.startsWith("nolog")){
					KQLOG.stopD();
				}else if(arg.startsWith("nomon")){
					bMon = false;
				}else if(arg.startsWith("noasj")){
					bAsj = false;
				}else if(arg.startsWith("subsn")){
					bNotifySubs = true;
				}else if(arg.startsWith("srvn")){
					bNotifySrv = true;
				}else if(arg.startsWith("srvf:")){
					// For example "-srvf:3000" sets fSrv to 3000; a non-numeric value throws
					// NumberFormatException out of parseArgs.
					fSrv = Integer.parseInt(arg.substring(5));
				}else if(arg.startsWith("subsp:")){
					// Same parsing as -srvf: "-subsp:6200" sets subsPort to 6200.
					subsPort = Integer.parseInt(arg.substring(6));
				//Bypass the pre-startup checks.
				}else if(arg.startsWith("nochk")){
					bCheck = false;
				}else if(arg.startsWith("suspend")){
					bSuspend = true;
				}else if(arg.startsWith("resume")){
					bResume = true;
				}else if(arg.startsWith("shutdown")){
					bShutdown = true;
				}else if(arg.startsWith("scansubs")){
					bScanSubs = true;
				}else if(arg.startsWith("scansrv")){
					bScanSrv = true;
				}else if(arg.startsWith("suspend")){
					bSuspend = true;
				}else if(arg.startsWith("resume")){
					bResume = true;
				}else if(arg.startsWith("shutdown")){
					bShutdown = true;
				//
				//Else, the argument was not recognized. Show usage information.
				}else{
					// A false return makes runThread exit the VM with status 1 before anything is
					// started.
					System.err.println("Unknown option \"" + orgArg + "\"");
					printUsageInfo();
					return false;			
				}
			}else{
				//Arguments must start with - or /
				System.err.println("Unknown option \"" + orgArg + "\"");
				printUsageInfo();
				return false;
			}
		}
		return true;
	}
	
	//
	// Print usage information
	//
	private static void printUsageInfo(){
		// Written to standard error; the -d options are described by SysParms.printUsageInfo at
		// the end.
		System.err.println("Usage: java mvx.os.MvxStarter [flags]");
		System.err.println("flags:");
		System.err.println("-strso\tstart only MvxServer");
		System.err.println("-strns\tdo not start MvxServer");
		System.err.println("-strsb\t(pre)start batch MvxSubs");
		System.err.println("-strsi\t(pre)start interactive MvxSubs");
		System.err.println("-strsa\t(pre)start autojob MvxSubs");		
		System.err.println("-strsm\t(pre)start MI MvxSubs");
		System.err.println("-strss\t(pre)start SQL Subs");
		System.err.println("-strsd\t(pre)start Debug Subs");
		System.err.println("-strsx\t(pre)start X Subs");
		System.err.println("-strsy\t(pre)start Y Subs");
		System.err.println("-strsz\t(pre)start Z Subs");
		System.err.println("-strsu\tstart only MvxSubs");
		System.err.println("-strts\tstart only TransactionServer");
		System.err.println("-subsp:\tport for MvxSubs");
		System.err.println("-subsn\tnotify MvxSubs startup");
		System.err.println("-nomon\tdo not start Movex server keyboard monitor");
		System.err.println("-noasj\tdo not start Movex Autostart Jobs (CSRVASJ)");
		System.err.println("-nochk\tbypass pre-startup checks");
		System.err.println("-scansubs scan for existing subsystems");
		System.err.println("-scansrv  scan for existing servers");
		System.err.println("-suspend  suspend server (MvxSuperVisor)");
		System.err.println("-resume   resume server (MvxSuperVisor)");
		System.err.println("-shutdown shutdown server (MvxSuperVisor)");
		System.err.println("");
		System.err.println("-D<MvxDirectory parameter:value>");
		System.err.println("");
		SysParms.printUsageInfo();
	}

	//
	// Starts the starter thread.
	//
	public static void main(String[] args){
		//Ensure correct thread name
		Thread.currentThread().setName("main");
		// Kept in a static field because runThread takes no parameters; it must be set before
		// start() or parseArgs would see null.
		MvxStarter.args = args;	// Store the arguments for runThread
		MvxThread starter = new MvxStarter(); 
		starter.start(); 
	}
	
	//
	// Parse arguments and start the kernels (transactionserver etc.)
	//
	@Override
	public void runThread(){
		setName("MvxStarter");
		// Runs before parseArgs, so it reads the directory before any -D argument has been handed
		// to MvxDirectoryCL.
		initAuthorization();
		//Parse arguments.
		if(!parseArgs(args)) System.exit(1);
		//Send suspend (85), resume (84) or shutdown (99) to the supervisor.
		if(bSuspend){
			// Only the first of suspend, resume and shutdown that is set is sent, and runThread
			// then returns without starting any component.
			performAction(85, "suspend");
			return;
		}
		if(bResume){
			performAction(84, "resume");
			return;
		}
		if(bShutdown){
			performAction(99, "shutdown");
			return;
		}
		//Startup the keyboard monitor.
		if(bMon) (new MvxKbdMonitor()).start();
		// Start the taskgroups
		KQLOG.I("Movex Java " + Version.getMvxVersion() + "." + Version.getVersion());
		//Only run the transaction server
		if(bTSOnly){
			//Check that mux is disabled
			if(TransactionServer.mux){
				// A stand-alone transaction server is refused whenever the static
				// TransactionServer.mux flag is set.
				KQLOG.E("Sorry, can't start stand-alone transaction server when mux is enabled");
				System.exit(1);			
			}
			// createMux is called before start, the same order used for the supervisor, server and
			// subsystem below.
			TransactionServer ts = new TransactionServer();
			ts.createMux(); // Create inetinterface...
			ts.start();
			return;
		}
		//Pre-startup checks, bypassed by the -nochk flag.
		if(bCheck && !checkSystemParameters()){
			KQLOG.E("Pre-startup checks failed, exit");
			System.exit(1);
		}
		// The supervisor runs only in full mode. waitStart blocks until it is up, so the server
		// started next can rely on it.
		if(!bServerOnly && !bSubsOnly){
			MvxSupervisor msv = MvxSupervisor.construct();
			msv.createMux(); // Create inetinterface... 
			// The MDS instance is created after the supervisor's mux and before the supervisor
			// thread starts.
			MDS.createInstance();	//Create MDS instance.
			msv.setScan(bScanSrv);
			msv.start();
			msv.waitStart();
		}
		// The server starts in full mode and with -strso, but not with -strns or -strsu.
		if(!bNoServer && !bSubsOnly){
			//Use flag -srvf to set a non-default port
			if(fSrv != -1){
				// Both branches differ only in the port: fSrv when given, otherwise 2047. The
				// server's scan flag comes from -scansubs, while the supervisor's comes from
				// -scansrv.
				MvxServer.setNotify(bNotifySrv);
				MvxServer msv = MvxServer.construct(fSrv);		
				msv.createMux(); // Create inetinterface...
				msv.setScan(bScanSubs);
				msv.start();
				msv.waitStart();
			}else{
				MvxServer.setNotify(bNotifySrv);
				MvxServer msv = MvxServer.construct(2047);
					msv.createMux(); // Create inetinterface...
					msv.setScan(bScanSubs);
					msv.start();
					msv.waitStart();
			}
		}
		// A one-second pause after the components have started, before the directory name is read
		// and logged.
		MvxThread.sleepSeconds(1);
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		String name = mdir.getMovexName();
		// Publishes the running version string as the directory info parameter boot.version.Movex.
		mdir.setInfoParameter ("boot.version.Movex", Version.getMvxVersion() + "." + Version.getVersion() );
		KQLOG.I(name + " started.");

		// Start the subsystems, in this mvx instance...
		if(bSubsOnly){
			startAsSubsystem();
		}else{
			prestartSubsystems();
		}
		// Autojobs are cycled only in full mode and only when -noasj was not given.
		if(bAsj && !bServerOnly && !bSubsOnly){
			restartAutojobsCycler();
		}
	}
  
	private void startAsSubsystem(){
		// Builds a bit mask from the requested types; for example -strsb -strsm gives 2 | 4 = 6.
		int flags = 0;
		//Process flags.
		if(bStrSubsBatch) flags |= 2;
		if(bStrSubsInter) flags |= 1;
		if(bStrSubsMI) flags |= 4;
		if(bStrSubsAuto) flags |= 8;
		if(bStrSubsDebug) flags |= 0x40;
		if(bStrSubsTrace) flags |= 0x400;
		if(bStrSubsX) flags |= 0x80;
		if(bStrSubsY) flags |= 0x100;
		if(bStrSubsZ) flags |= 0x200;
		//Start the subsystem on its port, unless SQL is requested.
		if(bStrSubsSQL) flags |= 0x10;
		else{
			// With -strss, the 0x10 bit is set but no subsystem is constructed, so nothing is
			// started in this method.
			MvxSubs subs = MvxSubs.construct(subsPort, flags);
			subs.createMux();	
			subs.setNotify(bNotifySubs);
			subs.start();
		}
	}  

	//Prestart subsystems
	private void prestartSubsystems(){
		//Await the supervisor in the same VM.
		sleepSeconds(10);
		// Each requested type is fetched from the supervisor and handed straight back, using the
		// same bit values as startAsSubsystem (64 = 0x40, and so on). An exception stops the
		// remaining types from being requested.
		try{
			if(bStrSubsInter) MvxSupervisor.freeSubs( MvxSupervisor.getSubs("", 1));
			if(bStrSubsBatch) MvxSupervisor.freeSubs( MvxSupervisor.getSubs("", 2));
			if(bStrSubsAuto)  MvxSupervisor.freeSubs( MvxSupervisor.getSubs("", 8));
			if(bStrSubsMI)    MvxSupervisor.freeSubs( MvxSupervisor.getSubs("", 4));     
			if(bStrSubsDebug) MvxSupervisor.freeSubs( MvxSupervisor.getSubs("", 64));  
			if(bStrSubsX)     MvxSupervisor.freeSubs( MvxSupervisor.getSubs("", 128));  
			if(bStrSubsY)     MvxSupervisor.freeSubs( MvxSupervisor.getSubs("", 256));  
			if(bStrSubsZ)     MvxSupervisor.freeSubs( MvxSupervisor.getSubs("", 512));  
			if(bStrSubsTrace) MvxSupervisor.freeSubs( MvxSupervisor.getSubs("", 1024));  
		}catch(Exception ex){
			KQLOG.EX("Error in MvxStarter.run:", ex);
		}
	}
	
	// Initialize authorization toward external listeners. If authorization is activated for any
	// of the listeners, this will set the modes and initialize the keystore. If authorization
	// is not enabled, only old property values are checked.
	private void initAuthorization() {

		// Retrieve modes for authorization
		//
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();

		// Mode values for the five listener types; each is compared below against 0, 1 or 2.
		int authInternal 		= mdir.getAuthModeInternal();
		int authExternalAPI 	= mdir.getAuthModeAPI();
		int authExternalME 		= mdir.getAuthModeMe();
		int authExternalBCI 	= mdir.getAuthModeBci();
		int authExternalSView 	= mdir.getAuthModeServerView();
		
		boolean failedInit = false;

		// The keystore is set up when the internal or API mode equals 2, the BCI or ME mode is
		// positive, or the server-view mode equals 1. Otherwise only checkForOldValues runs.
		if(authInternal == 2 || authExternalAPI == 2 || authExternalBCI > 0 ||
			authExternalME > 0 || authExternalSView == 1){

			String ks_name		= mdir.getAuthKeystoreName();
			String ks_pwd 		= mdir.getAuthKeystorePassword();
			String cert_pwd 	= mdir.getAuthCertificatePassword();
			String dname		= mdir.getAuthDistinguishedName();

			// The keystore is looked up on the class path under mvx/res/. A missing file sets
			// failedInit but checking goes on, so every problem is logged before the exit.
			URL url = ClassLoader.getSystemResource("mvx/res/" + ks_name);
			if (url == null) {	
				KQLOG.E("Could not find configured keystore file " + ks_name +	". System startup failed.");
				failedInit = true;
			}

			// Listener types: 1 internal, 2 MI, 3 BCI, 4 ME, 5 server view
			if(authInternal > 0 && mdir.getCertificatesInternal().isEmpty()) {
				// A positive mode with no configured certificates is an error. Otherwise setMode
				// runs, even with mode 0; for example authInternal 0 leads to setMode(1, 0, this).
				KQLOG.E(FNDMessage.FND0131("auth.mode.internal"));
				failedInit = true;		
			}else{
				KeyRing.setMode(1, 	authInternal, 	this);		
			}
			
			if(authExternalAPI > 0 && mdir.getCertificatesMi().isEmpty()) {
				KQLOG.E(FNDMessage.FND0131("auth.mode.api"));
				failedInit = true;		
			}else{
				KeyRing.setMode(2, 			authExternalAPI, 	this);
			}
			
			if(authExternalBCI > 0 && mdir.getCertificatesBci().isEmpty()) {
				KQLOG.E(FNDMessage.FND0131("auth.mode.bci"));
				failedInit = true;		
			}else{
				KeyRing.setMode(3, 		authExternalBCI, 	this);
			}
			
			if(authExternalME > 0 && mdir.getCertificatesMe().isEmpty()) {
				KQLOG.E(FNDMessage.FND0131("auth.mode.me"));
				failedInit = true;			
			}else{
				KeyRing.setMode(4, 			authExternalME, 	this);
			}
			
			// The server-view mode is set only when positive and is not checked against any
			// certificate list.
			if(authExternalSView > 0){
				KeyRing.setMode(5, 			authExternalSView, 	this);				
			}

			// A positive BCI mode is rejected unless the ME mode is nonzero.
			if(authExternalBCI > 0 && authExternalME == 0){
				KQLOG.E("If auth.mode.bci is enabled, auth.mode.me has to be enabled as well.");
				failedInit = true;		
			}
			
			// Retrieve, or create, the keystore for the application
			if(url != null && KeyRing.setKeyStore(url.getFile(), ks_pwd, cert_pwd, dname, this) == false) {
				KQLOG.E("Could not initialize configured keystore Fnd.jks. System startup failed");
				failedInit = true;		
			}
			
			// The exit comes after every check so that all failures appear in the log together.
			if(failedInit) { System.exit(1); }
			
			KQLOG.I("Socket authorization enabled.");
		}
		
		// Runs whether or not any authorization mode is enabled.
		checkForOldValues();
	}
	
	private void checkForOldValues(){
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		// A nonzero legacy auth.mode (default 0) only logs an error; startup continues.
		int authMode = mdir.getParameterIntSilent( "auth.mode", 0);
		if ( authMode != 0 )
			KQLOG.E("The property auth.mode has been replaced. Please read the documentation on how to replace it.");
	}
	
	/**
	 * Connect to the supervisor and perform a shutdown, suspend or resume operation
	 * @param type The command to send
	 * @param cmd The command description (in the error message if any)
	 */
	private static void performAction(int type, String cmd){
		
		try {
			MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();			
			String address  = mdir.getSupervisorAddress();
			int port 	    = mdir.getSupervisorPort();
			
			// Opens a socket to the supervisor address and port taken from the directory.
			MvxSocket sock = new MvxSocket(1, address, port);
			
			// Sends three ints in order: the command, the grace value, and 98.
			sock.writeInt(type);
			// Read the grace time when doing a shutdown
			int grace = (type == 99) ?
					mdir.getSysparamsGrace(60) : 2;
						
			// A shutdown sends the configured grace with 60 as the default, while suspend and
			// resume always send 2.
			sock.writeInt(grace);
			sock.writeInt(98);
			
			sock.flush();
			sock.close();
			
		} catch (IOException e) {
			// An IOException is only logged, so runThread still returns without starting anything.
			KQLOG.E( "Could not " + cmd +" MvxSuperVisor");
		}			
	}
	
	/**
	 * Public so a running cycler can be replaced from elsewhere; restart first stops any cycler it
	 * already holds.
	 */
	public static void restartAutojobsCycler(){
		CycleAutojobs.restart();
	}
	
	private static class CycleAutojobs extends MvxThread{
	
		/**
		 * The one cycler that restart tracks; it is replaced on each restart.
		 */
		static CycleAutojobs inst;
		
		static void restart(){
			// Asks ThreadKiller to stop the old cycler, then polls every 10 seconds until it has
			// ended, so the caller blocks for that long.
			if(inst != null){
				KQLOG.L("Killing autojobs cycler");
				ThreadKiller.kill(inst, 0);
				while(inst.isAlive()){
					MvxThread.sleepSeconds(10);
				}
				KQLOG.L("Killed autojobs cycler");			
			}
			inst = new CycleAutojobs(); 
			inst.start();
		}
		
		CycleAutojobs(){
			setName("CycleAutojobs");
			setDaemon(true);	//Allow VM to exit if only daemon threads remain.
		}
		
		@Override
		public void runThread(){
			// startTime marks when the current autojob run began. The lifetime check compares
			// whole minutes since then, so 59.9 minutes counts as 59.
			long startTime = System.currentTimeMillis();
			long restartTime = System.currentTimeMillis();			
			MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
			//Get autojobs timeout parameter.
			int autoTimeout = mdir.getStarterAutoJobsLifetime();
			sleepSeconds(10);
			//Start first time.
			KQLOG.L("Starting autojobs...");
			// Retries every 10 seconds until CSRVASJ starts; there is no upper limit on attempts.
			while(!(new RemoteJob()).start("CSRVASJ", 0, "", "GB", SysParms.getSYUSR(), "5")){
				sleepSeconds(10);			
			}
			KQLOG.L("Autojobs started.");
			// A lifetime of 0 means the jobs are started once and never cycled, and the thread
			// ends here.
			if(autoTimeout == 0) return;
			String superAddr     = mdir.getSupervisorAddress();
			int    superPort     = mdir.getSupervisorPort();
			//Cycle all autojobs.							      
			boolean bAsjKilled = false;
			KQLOG.L("Started autojobs cycler");
			// isCondemned is checked both before and after the sleep, so a kill from restart ends
			// the loop within about 10 seconds.
			while(!isCondemned()){
				sleepSeconds(10);
				if(isCondemned()) break;
				long time = System.currentTimeMillis(); 
				RemoteJob rj = new RemoteJob();
				// For example, with a lifetime of 60 the stop runs on the first pass at least
				// 3,600,000 ms after startTime; it runs EVS015 with retries and records
				// restartTime.
				if(!bAsjKilled && autoTimeout <= (time - startTime) / 60000){
					KQLOG.L("Stop autojobs");
					while(!rj.start("EVS015", 0, "", "GB", SysParms.getSYUSR(), "5")){
						sleepSeconds(10);			
					}
					bAsjKilled = true;
					restartTime = time;
				}else{
					try{
						// After a stop, each pass asks the supervisor for jobs of type 8, the same
						// bit as the autojob subsystem. Once none remain, it waits twice the grace
						// seconds, starts CSRVASJ again and resets startTime.
						if(bAsjKilled){
							ASupervisor aSuper = new ASupervisor(superAddr, superPort);
							aSuper.connect();
							if(!aSuper.isUp()) continue;
							if(!aSuper.findJob("", "", "", 8)){
								sleepSeconds(SysParms.getGRACE() * 2);
								KQLOG.L("Start autojobs.");
								while(!rj.start("CSRVASJ", 0, "", "GB", SysParms.getSYUSR(), "5")){
									sleepSeconds(10);			
								}
								startTime = System.currentTimeMillis();
								bAsjKilled = false;
								KQLOG.L("Restart autojobs finished");
							}else if((time - restartTime) / 1000 > SysParms.getGRACE() * 2){
								KQLOG.L("Stop autojobs repeated");
								bAsjKilled = false;
							}
							aSuper.release();
						}
					}catch(Exception ex){
						KQLOG.EX("Error in CycleAutojobs", ex);
					}
				}
			}
		}
	}

	//
	// Perform checks of system parameters prior to startup.
	//
	static boolean checkSystemParameters(){
		//Run all checks in parallel.	
		if(KQLOG.debF) KQLOG.D("Pre-startup checks...");
		// Each token is added before its component check is called; the checks finish by calling
		// setDone, and failures are reported through errorLog.
		ArrayList checkTokens = new ArrayList();
		//Check logging params
		if(!KQLOG.checkParameters()) return false;
		if(!bSubsOnly && !bServerOnly){
			//Check metadata params(db)
			CheckToken ct = new CheckToken("DatabaseMetaData");
			checkTokens.add(ct);
			ConfigData.checkParameters(ct);
		}
		//Check DAL params.
		CheckToken ct = new CheckToken("DALConnection");
		checkTokens.add(ct);
		TaskManager.checkParameters(ct);
		//Check subsystem startup
		if(	   fSrv != 0
			&& !bSubsOnly 
			&& !bNoServer){
			// The MvxSubs check for server mode runs unless fSrv is 0, -strsu or -strns is set.
			CheckToken ct1 = new CheckToken("MvxSubs");						
			checkTokens.add(ct1);
			MvxSubs.checkParameters(ct1);
		}			
		if(!bSubsOnly && !bServerOnly){
			CheckToken ct1 = new CheckToken("MvxSupervisor");
			checkTokens.add(ct1);
			MvxSupervisor.checkParameters(ct1);
		}
		if(!bSubsOnly && !bNoServer){
			CheckToken ct1 = new CheckToken("MvxServer");
			checkTokens.add(ct1);
			MvxServer.checkParameters(ct1);
		}			
		if(!bSubsOnly && !bServerOnly){
			CheckToken ct1 = new CheckToken("BCIDispatcher");
			checkTokens.add(ct1);
			BCIDispatcher.checkParameters(ct1);
		}
		if(!bSubsOnly && !bServerOnly){
			CheckToken ct1 = new CheckToken("BatchDispatcher");
			checkTokens.add(ct1);
			BatchDispatcher.checkParameters(ct1);
		}
		if(!bSubsOnly && !bServerOnly){
			CheckToken ct1 = new CheckToken("MEDispatcher");
			checkTokens.add(ct1);
			MEDispatcher.checkParameters(ct1);
		}			
		if(bSubsOnly){
			// In subsystem-only mode, MvxSubs is checked against the configured subsystem port
			// instead.
			CheckToken ct1 = new CheckToken("MvxSubs");						
			checkTokens.add(ct1);
			MvxSubs.checkParameters(ct1, subsPort);
		}
		//Await all checks. Loop until all threads are finished.
		boolean rc = true;
		// Polls without sleeping until every token is done and removed. A failure does not end the
		// wait, so all failed checks are logged, and the method relies on each check eventually
		// calling setDone.
		while(checkTokens.size() > 0){
			Iterator it = checkTokens.iterator();
			while(it.hasNext()){
				CheckToken ct1 = (CheckToken) it.next();
				if(ct1.isDone()){
					it.remove();
					if(ct1.isError()){
						KQLOG.E("FAILED Startup check:");
						ArrayList log = ct1.getLog();
						for(int i = 0; i < log.size(); i++){
							KQLOG.E("->" + ct1.getName() + " " + log.get(i));
						}
						rc = false;
					}
				}
			}
		}
		if(!rc) return false;
		if(KQLOG.debF) KQLOG.D("Pre-startup checks OK.");
		return true;
	}
	
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";
	// KeyRing.IHandshakeLogger
	public void D(String message){ KQLOG.D(message); }
	public void E(String message){ KQLOG.E(message); }
	public void concept(String message){ KQLOG.D(message); }


    //
    //Class implements an asynchronous param check mechanism, extended to capture all
    //error messages to be captured in one large buffer. This is used by MvxStarter
    //to allow all param checks to be executed at the same time. 
    // 
    public static class CheckToken{
		/**
		 * CheckToken is a one-shot completion flag with an error log, shared between the thread
		 * running a check and the thread polling it.
		 */
		private String 	name;
		private ArrayList   log = null;
		/**
		 * A one-element array serves as both the monitor and the flag: 0 while pending, 1 once
		 * setDone has run.
		 */
		private int []		state = new int[1];
		private long		start; //debug
		public CheckToken(String name){
			if(KQLOG.debF) KQLOG.D("Startup check " + name + "...");
			this.name = name;
			start = System.currentTimeMillis();
		}   
		public ArrayList getLog(){ return log; }
		public String getName(){ return name; }
		/**
		 * The log list is created on the first message, so isError becomes true as soon as any
		 * error is recorded.
		 */
		public void errorLog(String msg){
			if(log == null) log = new ArrayList();
			log.add(msg);
		}
		public boolean isError(){ return log != null; }
		public boolean isDone(){
			synchronized(state){
            	return state[0] == 1;
			}   
		}
		/**
		 * Returns isError once done; an interrupt ends the wait and returns true, as if the check
		 * had failed.
		 */
		public boolean waitFor(){	//Blocks until task is finished
			synchronized(state){
            	while(state[0] != 1){
					try{ state.wait(); }catch(InterruptedException ie){ return true; }
				}
				return isError();
			}   
		}   
		public void setDone(){
			// The start field is reused to hold the elapsed milliseconds, which the debug line
			// reports.
			start = System.currentTimeMillis() - start;
			if(KQLOG.debF) KQLOG.D("Startup check " + name + (isError() ? " FAILED" : " OK") + " (" + start + " ms.)");
			// notifyAll wakes every thread blocked in waitFor; isDone reads the same flag under
			// the same lock.
			synchronized(state){
				state[0] = 1;
            	state.notifyAll();
			}   
		} 
	} //End class.

}
