/*
 * Holds the shared constants and run-wide switches for the display-file generator. It defines
 * one-character type codes and groups of index constants that name the columns of String[][]
 * tables, with a column count per table for sizing rows. It also holds query labels, the platform
 * line separator and the JDBC driver class, which the static initializer chooses when the class
 * loads. The boolean flags are mutable statics read elsewhere: IDS selects the program query in
 * DBPrograms, and logg decides whether DSPLogg writes any files.
 */
package tools.generator.dsp;

public class Const {

 	static final String BOOLEANS_AS_CHAR[] = {"PXIN93",null};
	static final int MAXROWS = 2000;
	
 	/**
 	 * One-character type codes; NOTYPE ('N') stands for no type.
 	 */
 	static final char NOTYPE 		= 'N';
 	static final char INTEGER 		= 'I';
 	static final char LONG 			= 'L';
 	static final char DOUBLE 		= 'D';
 	static final char CHAR 			= 'C';
 	static final char STRING 		= 'S';
 	static final char BOOLEAN 		= 'B';
 	
	/**
	 * Column positions in a DSPData row, contiguous from 0 to 23, so a row's JAVA_TYPE cell is
	 * row[DSPData_JAVA_TYPE], which is row[13].
	 */
	static final int DSPData_DVRFMT			= 0;
	static final int DSPData_DVFLDI			= 1;
	static final int DSPData_DVFLDT			= 2;
	static final int DSPData_DVFLDB 		= 3;
	static final int DSPData_DVFLDD 		= 4;
	static final int DSPData_DVFLDP			= 5;
	static final int DSPData_DVPOS1			= 6;
	static final int DSPData_L3FIOB			= 7;
	static final int DSPData_DVRFIL			= 8;
	static final int DSPData_DVRFLD			= 9;
	static final int DSPData_MSID 			= 10;
	static final int DSPData_RPG_ARR		= 11;
	static final int DSPData_RPG_ARR_IN		= 12;
	static final int DSPData_JAVA_TYPE		= 13;
	static final int DSPData_R_P_FILE		= 14;
	static final int DSPData_R_FILE_TYPE	= 15;
	static final int DSPData_R_THFLDT		= 16;
	static final int DSPData_R_THFLDB		= 17;
	static final int DSPData_R_THFLDD		= 18;
	static final int DSPData_R_THFLDP		= 19;
	static final int DSPData_R_PF_IN		= 20;
	static final int DSPData_R_JAVA_TYPE	= 21;
	static final int DSPData_R_RPG_ARR		= 22;
	static final int DSPData_R_RPG_ARR_IN	= 23;
	
	/**
	 * Equals the highest DSPData index plus one (23 + 1). Adding a column means giving it index 24
	 * and raising this count, or rows sized with it will be too short.
	 */
	static final int DSPData_Nr_Of_Cols 	= 24;
	
	static final int RecFormats_DWRFMT		= 0;
	static final int RecFormats_DWFLDI		= 1;
	static final int RecFormats_CFMT		= 2;
	
	/**
	 * Three columns, indices 0 to 2.
	 */
	static final int RecFormats_NR_OF_COLS	= 3;
	
	/**
	 * Column positions in a DSKeys row, contiguous from 0 to 19.
	 */
	static final int DSKeys_DHFLDI		= 0;
	static final int DSKeys_DHFLDT		= 1;
	static final int DSKeys_DHFLDB		= 2;
	static final int DSKeys_DHFLDD		= 3;
	static final int DSKeys_DHFLDP		= 4;
	static final int DSKeys_DHRFIL		= 5;
	static final int DSKeys_DHRFLD		= 6;
	static final int DSKeys_JAVA_TYPE	= 7;
	static final int DSKeys_RPG_ARR		= 8;
	static final int DSKeys_RPG_ARR_IN	= 9;
	static final int DSKeys_R_P_FILE	= 10;
	static final int DSKeys_R_FILE_TYPE	= 11;
	static final int DSKeys_R_THFLDT	= 12;
	static final int DSKeys_R_THFLDB	= 13;
	static final int DSKeys_R_THFLDD	= 14;
	static final int DSKeys_R_THFLDP	= 15;
	static final int DSKeys_R_PF_IN		= 16;
	static final int DSKeys_R_JAVA_TYPE	= 17;
	static final int DSKeys_R_RPG_ARR	= 18;
	static final int DSKeys_R_RPG_ARR_IN = 19;
	
    /**
     * Highest DSKeys index 19 plus one.
     */
    static final int DSKeys_Nr_Of_Cols	= 20;
    
    /**
     * Column positions in a DSVari row, 0 to 25. R_PF_ORDER at 25 has no counterpart in the
     * DSPData or DSKeys groups.
     */
    static final int  DSVari_DSRFMT 	= 0;
    static final int  DSVari_DSFLDQ 	= 1;
    static final int  DSVari_DSFLDI 	= 2;
    static final int  DSVari_DSFLDT 	= 3;
    static final int  DSVari_DSFLDB 	= 4;
    static final int  DSVari_DSPOS1 	= 5;
    static final int  DSVari_DSFLIN 	= 6;
	static final int  DSVari_DSGULT 	= 7;
	static final int  DSVari_DSBRFT 	= 8;
	static final int  DSVari_DSBFLD 	= 9;
	static final int  DSVari_DSRFIL 	= 10;
	static final int  DSVari_DSRFLD 	= 11;
	static final int  DSVari_JAVA_TYPE 	= 12;
	static final int  DSVari_RPG_ARR 	= 13;
	static final int  DSVari_RPG_ARR_IN = 14;
	static final int  DSVari_R_P_FILE 	= 15;
	static final int  DSVari_R_FILE_TYPE= 16;
	static final int  DSVari_R_THFLDT 	= 17;
	static final int  DSVari_R_THFLDB 	= 18;
	static final int  DSVari_R_THFLDD 	= 19;
	static final int  DSVari_R_THFLDP 	= 20;
	static final int  DSVari_R_PF_IN 	= 21;
	static final int  DSVari_R_JAVA_TYPE= 22;
	static final int  DSVari_R_RPG_ARR 	= 23;
	static final int  DSVari_R_RPG_ARR_IN = 24;
	static final int  DSVari_R_PF_ORDER 	= 25;
    
    /**
     * Highest DSVari index 25 plus one; it must move together with any new column.
     */
    static final int  DSVari_Nr_Of_Cols 	= 26;
    
    /**
     * Public and not final; the static initializer below assigns it once at class load.
     */
    public static String JDBC_DRIVER ;
    
    static final String SUB_PROTOCOL = "ODBC";
    static final String GENERATOR_VERSION  = "Version: 1.21";
    
    /**
     * When true, DBPrograms queries the schema-qualified TVRECF table and binds five parameters
     * instead of four.
     */
    static boolean IDS=false;
    
    static boolean matrixP=false;
    static boolean dumpMeta=false;
    static boolean timeP=false;
 	static boolean testMode=false;
    /**
     * When false, DSPLogg opens no log files and its print methods write nothing.
     */
    static boolean logg=false;
    
    
    static {
	  // The vendor property is lower-cased so that the prefix match ignores case. Any vendor
	  // string without that prefix gets the other JDBC-ODBC bridge class.
	  if ( (System.getProperty("java.vendor").toLowerCase()).startsWith("microsoft") ) {
	  	JDBC_DRIVER = "com.ms.jdbc.odbc.JdbcOdbcDriver";
	  }
	  else {
	  	JDBC_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";		
	  }

	}
 	

 /////////////// Reffile cache              //////////////////////
	static final int RefFileCache_REF_FILE = 0;
	static final int RefFileCache_THFLDI = 1;
	static final int RefFileCache_THFLDT = 2;
	static final int RefFileCache_THFLDB = 3;
	static final int RefFileCache_THFLDD = 4;
	static final int RefFileCache_THFLDP = 5;
	static final int RefFileCache_RPG_ARR= 6;
	static final int RefFileCache_RPG_ARR_IN= 7;
	static final int RefFileCache_PF_INDEX = 8;
	static final int RefFileCache_REF_FILE_TYPE= 9;
		
	/**
	 * RefFileCache columns run from REF_FILE (0) to REF_FILE_TYPE (9), giving ten.
	 */
	static final int RefFileCache_NR_OF_COLS = 10;
	/**
	 * RefFileType indices 0 to 2; this group has no column-count constant.
	 */
	static final int RefFileType_REF_FILE = 0;
	static final int RefFileType_REF_TYPE= 1;
	static final int RefFileType_PF_FILE= 2;
	/////////////////////////////////////////////////////////////
	
  
   static final String LF = new String(System.getProperty("line.separator"));

// SQL
 static final String dsVariSQL   		= "Subfile";
 static final String dSPDataSQL  		= "Display fields";
 static final String recFormatsSQL 		= "Record Formats";
 static final String dspAttributeSQL 	= "Display Attribute";
 /**
  * These labels name query categories; programsSQL has the same text, "Programs", that DBPrograms
  * passes to addPrepQuestion with its query.
  */
 static final String programsSQL 		= "Programs";
 static final String fileStatusSQL 		= "File status";
 static final String refFileTypeSQL		= "Referred file types";
 static final String refFileInfoSQL		= "Referred file info";


// Mopp
static final String moppeSQL = "Mopp file";


  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";

}
