/*
 * Holds the integer codes exchanged as commands and status replies on the client socket, plus two
 * settings read from the directory when the class is first initialized. MECHARMODE picks the
 * character mode used to decode records, and the heartbeat values bound how long a socket read may
 * block. Code that copies MECHARMODE into its own static field, as MEProgramRunner does, gets the
 * value set by the static block, because reading the field forces this class to initialize first.
 */
package mvx.os.movexExplorer;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;

public class MEConstants {
	
	public static final int serverProtocolVersion = 1;
			
	/**
	 * Not final, because it is assigned inside the static block rather than where it is declared.
	 */
	public static int MECHARMODE;

	public static final int MVXPING = 1701;     // connection test
	public static final int MVXPINGRESPONS = 42;  // ping answer

	public static final int MVXLOGON = 921667;
	public static final int MVXLOGON_HB = 921668;
	public static final int MVXLOGON_VERIFY = 921669;

	public static final int MVXPROGRAM = 365261;
	public static final int MVXNG_PROGRAM = 365262;
	public static final int MVXNG_PROGRAM_HB = 365263;
	public static final int MVXPROGRAM_TRUSTED = 365264;

	public static final int MVXMOVEXFUNCTION = 534521;
	public static final int MVXNG_MOVEXFUNCTION = 534522;
	public static final int MVXNG_MOVEXFUNCTION_HB = 534523;
	public static final int MVXMOVEXFUNCTION_TRUSTED = 534524;
	public static final int BCIMOVEXFUNCTION = 434522;
	public static final int BCIMOVEXFUNCTION_TRUSTED = 434523;

	public static final int MVXPGM_SP = 753987;
	public static final int MVXNG_PGM_SP = 753988;
	public static final int MVXNG_PGM_SP_HB = 753989;
	public static final int MVXFNC_SP = 753982;
	public static final int MVXNG_FNC_SP = 753983;
	public static final int MVXNG_FNC_SP_HB = 753984;

	public static final int MVXKILLSERVER = 91289182; // kill server

	public static final int MVXHEARTBEAT = 43112;
	public static final int MVXEXECUTE = 237523;
	public static final int MVXENDPGMSVR = 3487634; // kill this program server

	public static final int MVXREAD = 47635;
	public static final int MVXWRITE = 1298713;
	public static final int MVXFLUSH = 23978612;
	public static final int MVXRUN = 921346;
	
	public static final int MVXTESTDATA = 999999;

	public static final int CPF2203 = 101;
	public static final int CPF2204 = 102;
	public static final int CPF2213 = 103;
	public static final int CPF2217 = 104;
	public static final int CPF2225 = 105;
	public static final int CPF22AD = 106;
	public static final int CPF22E2 = 107; // same as MVXNOTALLOWED
	public static final int CPF22E3 = 108;
	public static final int CPF22E4 = 109;
	public static final int CPF22E5 = 110;
	public static final int CPF22E6 = 111;
	public static final int CPF22E7 = 112;
	public static final int CPF22E9 = 113;
	public static final int CPF3C90 = 114;
	public static final int CPF3CF1 = 115;
	public static final int CPF9872 = 116;
	
	public static final int MVXNOTLICENSED = 201; 
	/**
	 * Both names are the same compile-time constant, so a switch cannot list them as separate
	 * cases.
	 */
	public static final int MVXNOTALLOWED = CPF22E2;   
	public static final int MVXVERIFIED = 401;
	public static final int MVXVERIFIED_SERVERVERSION = 402;

	public static final int MVXSERVEROVERLOADED = 510;
	public static final int MVXSERVERMAINTENANCE = 511;	
	
	public static final int MVXSERVER_OUT_OF_CONNECTIONS= 501;
	public static final int MVX_NO_CONNECTION= 502;
	public static final int MVX_END_CONVERSATION= 503;
	public static final int MVX_ALREADY_CONNECTED= 504;
	public static final int MVX_CONNECTION_FAILED= 505;
	public static final int MVX_ALREADY_DISCONNECTED= 506;
	public static final int MVX_FAILED= 507;
	public static final int MVX_OK= 508;
	
	public static final int MVX_READMODE= 19;
	public static final int MVX_SENDMODE= 20;
	
	/**
	 * Assigned exactly once in the static block, as Java requires of blank final statics.
	 */
	public static final int ME_HB_TIMEOUT_SECS;
	public static final int ME_HB_TIMEOUT_MS;

	static {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		// Any value other than EBCDIC, ignoring case, selects mode 0.
		String mode = mdir.getMeDspCharmode();
		// 1 = EBCDIC, 0 = ASCII
		if (mode.equalsIgnoreCase("EBCDIC"))
			MECHARMODE = 1;
		else
			MECHARMODE = 0;
		
                int timeout = mdir.getMeDspTimeout(900);
                // Values below 20 are raised to 20, so a configured 5 becomes 20.
                if (timeout < 20) // never allow lower than 20 secs
                  timeout = 20;
                ME_HB_TIMEOUT_SECS = timeout;
		// Two extra seconds are added to the configured interval: the default 900 gives 902000 ms,
		// and the floor of 20 gives 22000 ms.
		ME_HB_TIMEOUT_MS = (timeout + 2) * 1000;
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";
}
