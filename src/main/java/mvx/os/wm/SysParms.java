/*
 * Holds process-wide system settings in static fields that other code reads through the static
 * getters. Class initialization runs initParameters, which loads most fields from the directory
 * that MvxDirectoryProvider supplies. parseArg then lets one NAME:value argument override a single
 * setting and writes the new value back as the info parameter boot.sysparms.NAME. NOSBM and PROFF
 * are changed only by parseArg, and SYSTICK by neither.
 */
package mvx.os.wm;

import mvx.util.KQLOG;

public class SysParms {

    private static boolean bNOSBM = false;
    private static boolean bCLSRU = true;

    /**
     * initParameters always assigns these four flags together from one KQLOG string, but
     * parseArg's KQLOG option changes only bKQLOG.
     */
    private static boolean bKQLOG = true;     // Local Debugging
    private static boolean bKQLOGI = true;    // Info Messages
    private static boolean bKQLOGT = true;    // Trace Messages
    private static boolean bKQLOGL = true;    // Log Messages

    // --------------------------------------------------------------------
    // Time stamping parameters
    // --------------------------------------------------------------------
    private static boolean bTSTAMP = true;    // KQLOG time stamps

    private static int iBACKLOG = 0;          // no of backlog lines
    private static boolean bPROFF = false;    // KJava Profiler on off
    private static int iGRACE = 5;            // Thread killing grace period

    private static String SYUSR = "MOVEX";    // SYSTEM user
    private static String PSWVALID = "DUMMY"; // Default validation of password

    /**
     * The numeric form of the PSWVALID text, set by parseArg: 0 DUMMY, 1 AS400, 2 SQL, 3 NT, 4
     * LDAP, 5 MDS, 6 LDAPV2.
     */
    private static int passwordValidation = 0; // Default validation of password

    private static int iLOGOUT = 1;           // KQLOG output target
    private static int iLOGCHG = 1440;        // KQLOG change interval ( minutes )
    private static int iLOGCOM = -1;       // KQLOG component log parameters 
    private static int SYSTICK = 10;          // time for sleep buckets

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $";
    
    static {
        // Runs once, when the class is initialized, so every getter already sees the directory
        // values; later parseArg calls replace them one at a time.
        initParameters();
    }
    
    /**
     * The integer reads pass the field's current value, its built-in default, to the directory
     * method, while CLSRU, TSTAMP and KQLOG are read without one.
     */
    static void initParameters() {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        bCLSRU = mdir.getSysparamsCLSRU();
        bTSTAMP = mdir.getSysparamsTstamp();
        iLOGOUT = mdir.getSysparamsLogout(iLOGOUT);
        iLOGCHG = mdir.getSysparamsLogChg(iLOGCHG);
        iLOGCOM = mdir.getSysparamsLogCom(iLOGCOM);
        
        // Only the first character picks the mode: '0' clears all four flags, '1' sets all four,
        // and anything else is read as a list of letters.
        String kql = mdir.getSysparamsKQLOG();
        if (kql.charAt(0) == '0') {
            bKQLOG = bKQLOGI = bKQLOGT = bKQLOGL = false;
        } else if (kql.charAt(0) == '1') {
            bKQLOG = bKQLOGI = bKQLOGT = bKQLOGL = true;
        } else {
            // All flags are cleared first, so only the letters present turn on; "DL" leaves bKQLOG
            // and bKQLOGL true and bKQLOGI and bKQLOGT false, and letters other than D, I, T and L
            // are ignored.
            bKQLOG = bKQLOGI = bKQLOGT = bKQLOGL = false;
            for (int i = 0; i < kql.length(); i++) {
                switch (kql.charAt(i)) {
                case 'D' : bKQLOG = true; break;
                case 'I' : bKQLOGI = true; break;
                case 'T' : bKQLOGT = true; break;
                case 'L' : bKQLOGL = true; break;
                }
            }
        }
        
        iBACKLOG = mdir.getSysparamsBacklog(iBACKLOG);
        iGRACE = mdir.getSysparamsGrace(iGRACE);
    }

    // This flag indicates if submit jobs should be started locally.
    public static boolean getNOSBM() {
        return bNOSBM;
    }
    public static boolean getCLSRU() {
        return bCLSRU;
    }

    public static boolean getKQLOG() {
        return bKQLOG;
    }

    // if true info messages are printed
    public static boolean getKQLOGI() {
        return bKQLOGI;
    }
    // if true trace messages are printed
    public static boolean getKQLOGT() {
        return bKQLOGT;
    }
    // if true log messages are printed
    public static boolean getKQLOGL() {
        return bKQLOGL;
    }

    public static int getBACKLOG() {
        return iBACKLOG;
    }
    public static boolean getTSTAMP() {
        return bTSTAMP;
    }
    public static boolean getPROFF() {
        return bPROFF;
    }
    public static int getGRACE() {
        return iGRACE;
    }

    public static String getSYUSR() {
        return SYUSR;
    }
    /**
     * Returns the numeric code chosen by parseArg, not the PSWVALID text that is stored in the
     * directory.
     */
    public static int getPSWVALID() {
        return passwordValidation;
    }

    public static int getLOGOUT() {
        return iLOGOUT;
    }
    public static int getLOGCHG() {
        return iLOGCHG;
    }
    public static int getLOGCOM() {
        return iLOGCOM;
    }
    public static int getSYSTICK() {
        return SYSTICK;
    }

    /**
     * This routine prints usage info for the system flags
     */
    public static void printUsageInfo() {
        System.err.println("system flags: /dXXXXX:value");
        System.err.println("NOSBM:<0|1> start submit jobs locally");
        System.err.println("CLSCH:<0|1> classloader, cache classes");
        System.err.println("CLSLD:<0|1> classloader, custom loader");
        System.err.println("CLSRU:<0|1> classloader, reuse instances");
        System.err.println("CLSPR:<0|1> classloader, print class file location");
        System.err.println("KQLOG:<0|1> turn off/on KQLOG debugging");
        System.err.println("BACKLOG:<lines> Nr of lines backlog, 0 off");
        System.err.println("TSTAMP:<0|1> turn off/on log timestamp printing");
        System.err.println("PROFF:<0|1> turn off/on profiler");
        System.err.println("GRACE:<seconds> thread killing grace period");
        System.err.println("SYUSR:<name> system user name");
        System.err.println("PSWVALID:<DUMMY|AS400|SQL|NT|LDAP|LDAPV2|MDS> password validation type");
        System.err.println("LOGOUT:<0|1|2|3> change KQLOG output nothing/screen/file/tfile");
        System.err.println("LOGCHG:<minutes> log change value (time), if LOGOUT:3");
        System.err.println("LOGCOM:<number> component log value (bits)");
        System.err.println("");
    }

    /**
     * This routine parses a command line argument
     * and stores the parsed value as an info parameter in the directory.
     */
    public static void parseArg(String arg) {
    	IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
        // Options are matched by prefix, and the value starts right after the colon, so the index
        // passed to charAt or substring equals the prefix length: "NOSBM:" is 6 characters,
        // "TSTAMP:" 7 and "BACKLOG:" 8. For the boolean options only the character '1' gives true,
        // and any other character gives false.
        if (arg.startsWith("NOSBM:")) {
            bNOSBM = (arg.charAt(6) == '1');
            if (KQLOG.debF)
                KQLOG.D("NOSBM=" + bNOSBM);
            mdir.setInfoParameter("boot.sysparms.NOSBM",
            		Boolean.toString(bNOSBM));
        } else if (arg.startsWith("CLSRU:")) {
            bCLSRU = (arg.charAt(6) == '1');
            if (KQLOG.debF)
                KQLOG.D("CLSRU=" + bCLSRU);
            mdir.setInfoParameter("boot.sysparms.CLSRU",
            		Boolean.toString(bCLSRU));
        } else if (arg.startsWith("KQLOG:")) {
            // Only the debug flag changes here; bKQLOGI, bKQLOGT and bKQLOGL keep the values
            // initParameters gave them.
            bKQLOG = (arg.charAt(6) == '1');
            if (KQLOG.debF)
                KQLOG.D("KQLOG=" + bKQLOG);
            mdir.setInfoParameter("boot.sysparms.KQLOG",
            		Boolean.toString(bKQLOG));
        } else if (arg.startsWith("TSTAMP:")) {
            bTSTAMP = (arg.charAt(7) == '1');
            if (KQLOG.debF)
                KQLOG.D("TSTAMP=" + bTSTAMP);
            mdir.setInfoParameter("boot.sysparms.TSTAMP",
            		Boolean.toString(bTSTAMP));
        } else if (arg.startsWith("GRACE:")) {
            // If the text after the colon is not an integer, the error is logged, iGRACE keeps its
            // previous value, and that value is still written to the directory; BACKLOG, LOGOUT,
            // LOGCHG and LOGCOM work the same way.
            try {
                iGRACE = Integer.parseInt(arg.substring(6, arg.length()));
            } catch (NumberFormatException ex) {
                KQLOG.E("Invalid parameter:" + arg);
            }
            if (KQLOG.debF)
                KQLOG.D("GRACE=" + iGRACE);
            mdir.setInfoParameter("boot.sysparms.GRACE",
            		Integer.toString(iGRACE));
        } else if (arg.startsWith("BACKLOG:")) {
            try {
                iBACKLOG = Integer.parseInt(arg.substring(8, arg.length()));
            } catch (NumberFormatException ex) {
                KQLOG.E("Invalid parameter:" + arg);
            }
            if (KQLOG.debF)
                KQLOG.D("BACKLOG=" + iBACKLOG);
            mdir.setInfoParameter("boot.sysparms.BACKLOG",
            		Integer.toString(iBACKLOG));
        } else if (arg.startsWith("SYUSR:")) {
            // Everything after the first six characters becomes the user name, further colons
            // included.
            SYUSR = arg.substring(6);
            if (KQLOG.debF)
                KQLOG.D("SYUSR=" + SYUSR);
            mdir.setInfoParameter("boot.sysparms.SYUSR", SYUSR);
        } else if (arg.startsWith("PROFF:")) {
            bPROFF = (arg.charAt(6) == '1');
            if (KQLOG.debF)
                KQLOG.D("PROFF=" + bPROFF);
            mdir.setInfoParameter("boot.sysparms.PROFF",
            		Boolean.toString(bPROFF));
        } else if (arg.startsWith("PSWVALID:")) {
            // The raw text goes to the directory and the code goes to passwordValidation. Matching
            // is by prefix, so "NTLM" would get code 3.
            PSWVALID = arg.substring(9);
            if (PSWVALID.startsWith("DUMMY")) {
                passwordValidation = 0;
            } else if (PSWVALID.startsWith("AS400")) {
                passwordValidation = 1;
            } else if (PSWVALID.startsWith("NT")) {
                passwordValidation = 3;
            } else if (PSWVALID.startsWith("LDAPV2")) {
                passwordValidation = 6;
            } else if (PSWVALID.startsWith("LDAP")) {
                passwordValidation = 4;
            } else if (PSWVALID.startsWith("MDS")) {
                passwordValidation = 5;
            } else if (PSWVALID.startsWith("SQL")) {
                passwordValidation = 2;
            } else {
                // passwordValidation is not assigned on this path, so it keeps its earlier value,
                // which is 0 unless an earlier PSWVALID argument changed it; the unrecognized text
                // is still stored in the directory.
                KQLOG
                        .E(PSWVALID
                                + " is invalid input for PSWVALID, valid input for are: DUMMY, AS400, SQL, NT, LDAP, LDAPV2, MDS. DUMMY will be used\n");
            }
            if (KQLOG.debF)
                KQLOG.D("PasswordValidation(PSWVALID)=" + PSWVALID);
            mdir.setInfoParameter("boot.sysparms.PSWVALID", PSWVALID);
        } else if (arg.startsWith("LOGOUT:")) {
            try {
                iLOGOUT = Integer.parseInt(arg.substring(7, arg.length()));
            } catch (NumberFormatException ex) {
                KQLOG.E("Invalid parameter:" + arg);
            }
            if (KQLOG.debF)
                KQLOG.D("LOGOUT=" + iLOGOUT);
            mdir.setInfoParameter("boot.sysparms.LOGOUT",
            		Integer.toString(iLOGOUT));
        } else if (arg.startsWith("LOGCHG:")) {
            try {
                iLOGCHG = Integer.parseInt(arg.substring(7, arg.length()));
            } catch (NumberFormatException ex) {
                KQLOG.E("Invalid parameter:" + arg);
            }
            if (KQLOG.debF)
                KQLOG.D("LOGCHG=" + iLOGCHG);
            mdir.setInfoParameter("boot.sysparms.LOGCHG",
            		Integer.toString(iLOGCHG));
        } else if (arg.startsWith("LOGCOM:")) {
            try {
                iLOGCOM = Integer.parseInt(arg.substring(7, arg.length()));
            } catch (NumberFormatException ex) {
                KQLOG.E("Invalid parameter:" + arg);
            }
            if (KQLOG.debF)
                KQLOG.D("LOGCOM=" + iLOGCOM);
            mdir.setInfoParameter("boot.sysparms.LOGCOM",
            		Integer.toString(iLOGCOM));
        } else {
        	// An unknown option only logs an error; no field changes and nothing is written to the
        	// directory.
        	KQLOG.E("Unknown system parameter: " + arg);
        }
    }

}
