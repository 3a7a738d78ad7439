/*
 * Holds the generator's shared settings as mutable statics, the type codes that Field assigns, and
 * the mapping from field names to the expressions that generated code uses to reach them.
 * isDimLocal and getDimField agree with each other: the names that getDimField routes to a "PB."
 * expression are exactly the ones isDimLocal reports as not local.
 */
package tools.generator.out;

public class Constants {

public static final String version = "3.11";
/**
 * Type codes stored in Field.javaType. NOTYPE marks a field whose type is missing or not
 * recognised.
 */
public static final int NOTYPE = 0;
public static final int CHAR = 1;
public static final int STRING = 2;
public static final int INTEGER = 3;
public static final int DOUBLE = 4;
public static final int LONG =5;

public static final String SUBPROTOCOL = "ODBC";
	
static public boolean PRINT_ON_SCREEN = false;
static{
	// Chooses between two JDBC-ODBC driver class names using the java.vendor system property.
	if( System.getProperty("java.vendor").toLowerCase().startsWith("microsoft") )
		jdbcdriver = "com.ms.jdbc.odbc.JdbcOdbcDriver";
	else
		jdbcdriver = "sun.jdbc.odbc.JdbcOdbcDriver";
}
static public String jdbcdriver;
static public String outDir;
static public String user;
static public String password;
static public String cuno = "";
static public String syid = "";
static public String fsts = "";
/**
 * Field.getWriteMethod compares this with "11" to decide how indicator conditions are emitted.
 */
static public String vers = "0";
static public String database;
static public String schema = "";
static public int MAXROWS = 1000;
/**
 * Equals the number of entries in HEADINGS.
 */
static public int NOCOLS = 14;
static public boolean IDS = true;
static public boolean DBIDS = false;
static public boolean preWrite = false;
static public boolean genInst = false;
static public boolean mediaType = false;
static public boolean newInterface = false;
static public String configPath =  null;


/**
 * Returns false for DSUSS, PATIM, PADAT and any name starting with "ZD". These are the same names
 * that getDimField maps to "PB." expressions.
 */
static public boolean isDimLocal(String field){
	if( field.equals("DSUSS") || field.equals("PATIM") || field.equals("PADAT") )
		return false;
	else if( field.startsWith("ZD") )
		return false;
	else
        return true;
}

/**
 * For example, "ZDABC" maps to "PB.LDAZD.ABC" with the "ZD" removed. An ordinary name such as
 * "QTY" becomes "inst.QTY" when genInst is set, and stays "QTY" otherwise.
 */
static public String getDimField(String field, boolean genInst){
	if( field.equals("DSUSS") )
		return "PB.DSUSS";
	else if( field.equals("PATIM") )
		return "PB.PATIM";
	else if( field.equals("PADAT") )
		return "PB.PADAT";
	else if( field.startsWith("ZD") )
		return "PB.LDAZD."+field.substring(2);
	else{
		if( genInst )
			return "inst."+field;
		else
			return field;
	}
}



/**
 * Column headings in row order. Field's constructor reads fieldRow using these same indices, so
 * index 3 is the field name and index 11 is the unvisible indicators.
 */
static public String[] HEADINGS ={
	"PROGRAM|NAME",
	"PRINTERFILE|NAME",
	"FORMAT|NAME",
	"FIELD|NAME",
	"FIELD|TYPE",
	"FIELD|LENGTH",
	"NUMBER|OF|DECIMALS",
	"REFERENCE|FILE",
	"REFERENCE|FIELD",
	"EDIT|CODE",
	"VISIBLE|ON|INDICATORS",
	"UNVISIBLE|ON|INDICATORS",
	"FORMAT|TYPE",
	"PAGE|FORMAT"
};

}
