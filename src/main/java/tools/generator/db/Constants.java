/*
 * Holds the generator's shared settings as static state. It fixes the column positions in the
 * metadata rows for physical, logical, join, select/omit and JD files, and the values for the
 * timestamp logical file. It also keeps mutable switches such as connection users, row limits and
 * output options. The static block gives those mutable fields their starting values when the class
 * loads, and other code can overwrite them afterwards. Every member is static, so all readers
 * share one copy of each value.
 */
package tools.generator.db;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Constants extends Object {
    
    /**
     * version is not final, yet versionString below is built from it only once, at class load.
     * Assigning version later changes what getVersion returns but leaves versionString as it was.
     */
    public static String version = "12.4.0"; 

    public final static boolean ALL_KEYS = false; // set to true if you want all keys to be added in data class

    public final static boolean compile_JD_files = true;

    // column indexes for physical file metadata
    public final static int colDHFILE = 0;
    public final static int colDHFLDI = 1;
    public final static int colDHFLDT = 2;
    public final static int colDHFLDB = 3;
    public final static int colDHFLDD = 4;
    public final static int colDHFLDP = 5;
    public final static int colDHRFMT = 6;
    public final static int colDHSRCL = 7;
    public final static int colDHFOBO = 8;
    public final static int colDHRFIL = 9;
    public final static int colDHRFLD = 10;
    public final static int JAVATYPE = 11;
    public final static int colFLDISuffix = 12;
    public final static int colDHMAST = 13;
    public final static int colFGMSI5 = 14;
    public final static int colDHDFT = 15;
    public final static int colDHECDE = 16;
    public final static int colDHRFLD_REAL = 17;
    /**
     * noColPF is the number of physical file columns, one past the highest index: indexes 0 to 17
     * give 18.
     */
    public final static int noColPF = 18;

    // column indexes for logical file metadata
    public final static int colAPFILE = 0;
    public final static int colAPKEYF = 1;
    public final static int colAPKSEQ = 2;
    public final static int colAPUNIQ = 3;
    public final static int colAPKEYN = 4;
    public final static int colAPJOIN = 5;
    public final static int colAPNSCO = 6;
    /**
     * In the same way, indexes 0 to 6 give seven logical file columns.
     */
    public final static int noColLF = 7;

    // values for the timestamp logical file
    public final static String timeAPFILE_RR = "RR";
    public final static String timeAPFILE_JD = "JD";
    public final static String timeAPKEYF = "TSTM";
    public final static String timeAPKSEQ = "A";
    public final static String timeAPUNIQ = "I";
    public final static String timeAPKEYN = "";
    public final static String timeAPJOIN = "N";
    public final static String timeAPNSCO = "1";

    // column indexes for join file metadata
    public final static int colJNFILE = 0;
    public final static int colJNDNAM = 1;
    public final static int colJNJFNM = 2;
    public final static int colJNJFD1 = 4;
    public final static int colJNJFD2 = 5;
    public final static int noColJF = 6;

    // column indexes for select/omit metadata
    public final static int colSOFILE = 0;
    public final static int colSOPJVL = 1;
    public final static int colSORULE = 2;
    public final static int colSOCOMP = 3;
    public final static int colSOVALU = 4;
    public final static int colSOFLD = 5;
    /**
     * Indexes 0 to 5 give six select/omit columns.
     */
    public final static int noColSO = 6;

    // column indexes for JD file metadata
    public final static int colJDFILE = 0;
    public final static int colJDFLDI = 1;
    public final static int colJDFLDB = 2;
    public final static int colJDFLDD = 3;
    public final static int colJDFLDP = 4;
    public final static int colJDCUNO = 5;
    public final static int colJDSYID = 6;
    /**
     * Indexes 0 to 6 give seven JD file columns.
     */
    public final static int noColJD = 7;
    
    /**
     * Returns the version field as it is now, not versionString, so the result carries no build
     * time.
     */
    public static String getVersion() {
		return version;
	}    
    
    public static String comment = "";

    public static String jdbcdriver;

    public final static String SUBPROTOCOL = "ODBC";

    public static String user;

    public static String password;

    public static String userIDS;

    public static String passwordIDS;

    public static String createViewUser;

    public static String createViewPwd;

    /**
     * StartMAXROWS and MAXROWS are separate fields that the static block sets to the same value,
     * 2800. Changing one does not change the other.
     */
    public static int StartMAXROWS;

    public static int MAXROWS;

    public final static int MULT_FILE_DEPTH = 22;

    public final static int FORMAT_SIZE = 12;

    public final static int MAX_ROWS_IN_SETCONTENTS = 2000;

    public static boolean TESTMODE;

    public static boolean PrintOnScreen; // false default

    public static boolean HighPreformance;

    public static boolean AlwaysHighPreformance; // if true the "HighPreformance" will

    // always be true.

    public static boolean POOLING;

    public static boolean temp_HighPreformance;

    public static boolean temp_POOLING;

    public final static int MAX_ROWS_FOR_HIGH_PREFORMANCE = 0;

    public static boolean OSS; // false default  

    public static String libraryList; // The liblist.

   
    public static char viewSeparator; 

    public static boolean generateRR; // true default

    public static boolean reuseKeys; // true default

    public static boolean OVRDBF_LF; 

    public static int NROF_BYTES_IN_BLOBLEN;

    public static boolean ERROR; // set to true if an error occurs

    public static String createViewDatabase;

    public static boolean fileDescription;

    public static boolean CREATE_OLD_DEF;

    public static boolean CREATE_OLD_DEF_ORIGINAL;

    public static String OLDSource;

    public static String versionNumber;

    public static boolean xml;

    public static String configPath;

    static {
        // The JDBC-ODBC driver class name is chosen by the JVM's java.vendor property, lower-cased
        // and matched by prefix. Any other vendor gets the sun.jdbc.odbc driver class.
        if (System.getProperty("java.vendor").toLowerCase().startsWith("microsoft")) {
            jdbcdriver = "com.ms.jdbc.odbc.JdbcOdbcDriver";
        } else {
            jdbcdriver = "sun.jdbc.odbc.JdbcOdbcDriver";
        }
        // The static block runs once at class load. It sets the defaults that these non-final
        // fields would otherwise leave as null, false or zero.
        user = "MVXDBUSR";
        password = "<PASSWORD>";
        userIDS = "";
        passwordIDS = "";
        createViewUser = "MVXDBUSR";
        createViewPwd = "<PASSWORD>";

        StartMAXROWS = 2800;
        MAXROWS = 2800;

        TESTMODE = false;

        PrintOnScreen = false; // false default

        HighPreformance = true;

        AlwaysHighPreformance = false; // if true the "HighPreformance" will

        // always be true.

        POOLING = true;

        temp_HighPreformance = false;

        temp_POOLING = false;

        OSS = false; // false default
       

        libraryList = "";

       

        generateRR = true; // true default

        reuseKeys = true; // true default

        OVRDBF_LF = true; 
        

        NROF_BYTES_IN_BLOBLEN = 4;

        ERROR = false;

        createViewDatabase = "";

        fileDescription = true;

        CREATE_OLD_DEF = false;

        CREATE_OLD_DEF_ORIGINAL = false;

        OLDSource = "";

        versionNumber = "";

        xml = false;

        // configPath stays null until other code assigns it, so anything that reads it must handle
        // null.
        configPath = null;
    }

    /**
     * These single-letter type codes are package-private, so only classes in tools.generator.db
     * can use them.
     */
    final static char NOTYPE = 'N';

    final static char INTEGER = 'I';

    final static char LONG = 'L';

    final static char DOUBLE = 'D';

    final static char CHAR = 'C';

    final static char STRING = 'S';

    final static char VARCHAR = 'V';

    /**
     * sdf must be declared above versionString. Static initializers run in textual order, and
     * moving sdf below would leave it null when versionString is built.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("_yyMMdd_HH:mm");

    /**
     * Built once at class load from version plus the load time in the _yyMMdd_HH:mm pattern. For
     * example, 12.4.0 becomes 12.4.0_ followed by the two-digit year, month and day, an underscore
     * and then hour:minute.
     */
    public static String versionString = version + sdf.format(new Date());

}
