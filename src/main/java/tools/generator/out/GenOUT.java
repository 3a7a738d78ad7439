/*
 * Parses command-line options into the shared Constants fields, creates the output directory, and
 * starts one Generate thread for each OUT record name to build. main must run the steps in order:
 * the constructor loads the JDBC driver, and handleArgs fills Constants and returns the name or
 * LIKE pattern. makeDirectories then prepares Constants.outDir. After that, either the single
 * given name is generated, or the names are queried over ODBC and read one at a time through next.
 * A bad argument, a failed connection or a failed query ends the process with exit status 1.
 */
package tools.generator.out;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
* The main method of the generating tool
* is located in this class.
*/
public class GenOUT {
  MetaData meta;
  
  /**
   * Loading the driver class named by Constants.jdbcdriver makes it available to DriverManager,
   * which getAllOutFilesToGenerate needs. If the class is missing, the error is printed and the
   * process exits with status 1.
   */
  public GenOUT() {
    try {
      Class.forName( Constants.jdbcdriver );
    } catch( ClassNotFoundException error ) {
      System.out.println("ERROR: Vital class, "+ Constants.jdbcdriver +", not found.");
      System.out.println(error);
      error.printStackTrace();
      System.exit(1);
    }
  }
  
  /**
  * Makes directories for the generated classes.
  */
  public void makeDirectories() {
    if(Constants.PRINT_ON_SCREEN) System.out.println("outdir1:" + Constants.outDir);
    // Builds the path one backslash-separated segment at a time, so each parent exists before its
    // child is created. For "gen\src\out" it creates gen, then gen\src, then gen\src\out.
    if (!Constants.outDir.equals("")) {
      StringBuffer path = new StringBuffer();
      StringTokenizer ts = new StringTokenizer(Constants.outDir, "\\");
      while(ts.hasMoreElements()) {
        path.append(ts.nextToken());
        File folder = new File(path.toString());
        if (!folder.exists()) folder.mkdir();
        path.append("\\");
      }
    }
    // Final mkdir on the whole path. When the loop has already created it, mkdir just returns
    // false.
    File outFolder = new File(Constants.outDir);
    outFolder.mkdir();
    if(Constants.PRINT_ON_SCREEN) System.out.println("outdir: " + Constants.outDir);
  } //end of makeDirectories
  
  /**
  * Writes usage information.
  */
  public static void usage() {
    System.out.println("usage: [-options] ODBC-source name_of_metadata_table\n" +
    "\n" +
    "where options include:\n" +
    " -o\t\tStores generated files in the directory\n" +
    " -user usr pwd\tSet user and password.\n" +
    " -c\t\tSpecifies a customer number\n" +
    " -s\t\tSprcifies a system id numder\n" +
    " -v\t\tSpecifies a version number (11 default)\n" +
    " -f\t\tSpecifies a file status (WORK default)\n" +
    " -l\t\tSpecifies a schema in the IDS db (ends with . or /)\n" +
    " -d IDS|CASE\tmode where out info can be found(IDS default)\n" +
    " -j IDS|CASE\twhere info about joinfiles can be found(CASE default)\n" +
    " -w\t\tDebug output.\n" +
    " -inst\tgenerate get and set methods for all variables.\n" +
    "\t\t(a Inst innerclass is generated)\n" +
    " -preWrite\tgenerate preWrite and postWrite method calls\n" +
    "\t\t in the WriteXXX methods.\n" +
    " -mediatype\tgenerate new XML features. \n" );
   } //end of usage
  
  /**
  * Handle command line arguments
  */
  private String handleArgs(String[] arguments) {
    // Returns the OUT name or pattern taken from the last argument, or null when none was parsed.
    // Every other value is stored in Constants as a side effect.
    String currOUTFile = null;
    try {
      for(int i=0;i<arguments.length;i++) {
        // Every argument is uppercased before parsing, including the user and password values. The
        // option checks below therefore compare against uppercase names such as "-PREWRITE".
        arguments[i] = arguments[i].toUpperCase();
        if(Constants.PRINT_ON_SCREEN) System.out.println(arguments[i]);}
        if( arguments.length > 0 ) {
          for(int i=0;i<arguments.length;i++) {
            // Options are dispatched on their second character. A lone "-" or a missing value
            // makes charAt or arguments[i+1] throw, and the outer catch turns that into usage and
            // exit status 1.
            if( arguments[i].charAt(0)=='-' ) {
              switch( arguments[i].toUpperCase().charAt(1) ) {
                case 'W': Constants.PRINT_ON_SCREEN = true; break;
                case 'C':
                if(arguments[i].equals("-CONFIGPATH")){
                  Constants.configPath = arguments[i+1].trim();
                  String newCP = "";
                  int tempIndex;
                  int index = 0;
                  // empty entries (",,") are padded with a blank so the tokenizer keeps them
                  while(index >= 0){
                    tempIndex = Constants.configPath.indexOf(",,",index);
                    if(tempIndex<0) {
                      String cp = Constants.configPath.substring(index);
                      newCP = newCP + cp;
                      break;
                    }
                    String cp = Constants.configPath.substring(index,tempIndex);
                    newCP = newCP + cp + ", ";
                    index = tempIndex + 1;
                  }
                  Constants.configPath = newCP;
                  // After padding, "S1,,11,WORK;x" becomes "S1, ,11,WORK;x". The part before the
                  // first ';' then gives syid S1, a blank cuno, vers 11 and fsts WORK. A value
                  // without ';', or with fewer than four fields, throws and ends in usage.
                  String str = Constants.configPath.substring(0,Constants.configPath.indexOf(";"));
                  StringTokenizer st = new StringTokenizer(str,",");
                  if(st.hasMoreElements()){
                    Constants.syid = (String) st.nextElement();
                    Constants.cuno = (String) st.nextElement();
                    Constants.vers = (String) st.nextElement();
                    Constants.fsts = (String) st.nextElement();
                  }
                  i++;
                }else{
                 // Any other option starting with C takes the next argument as the customer number
                 // with single quotes removed, so 'ABC' gives ABC.
                 if(arguments[i+1].charAt(0)!='-'){
                   StringBuffer cuno_temp = new StringBuffer();
                   StringTokenizer ts = new StringTokenizer(arguments[i+1],"'");
                   while(ts.hasMoreElements()) cuno_temp.append(ts.nextToken());
                   Constants.cuno = cuno_temp.toString().toUpperCase();
                   i++;
                 } else {usage();System.exit(1);}
                }
                break;
                // The system id gets the same quote stripping as the customer number.
                case 'S':if(arguments[i+1]!=null&&arguments[i+1].charAt(0)!='-'){
                  StringBuffer id_temp = new StringBuffer();
                   StringTokenizer ts = new StringTokenizer(arguments[i+1],"'");
                   while(ts.hasMoreElements()) id_temp.append(ts.nextToken());
                   Constants.syid = id_temp.toString().toUpperCase();
                   i++;
                 } else {usage();System.exit(1);}
                break;
                case 'V':if(arguments[i+1].charAt(0)!='-'){
                  Constants.vers = arguments[i+1].substring(0, arguments[i+1].length()).toUpperCase();
                  if(Constants.PRINT_ON_SCREEN) System.out.println("vers = " + Constants.vers);i++;
                 }
                 else {usage();System.exit(1);}
                break;
                case 'P':if(arguments[i].equals("-PREWRITE")){Constants.preWrite = true;}
                 else {usage();System.exit(1);}
                break;
                case 'M':if(arguments[i].equals("-MEDIATYPE")){Constants.newInterface = true;}
                 else {usage();System.exit(1);}
                break;
                case 'I':if(arguments[i].equals("-INST")){Constants.genInst = true;}
                 else {usage();System.exit(1);}
                break;
                // User and password are the next two arguments with single quotes stripped. An
                // option starting with U that is not exactly -USER reaches break with no effect.
                case 'U':if(arguments[i].equals("-USER")){
                  StringBuffer user_temp = new StringBuffer();
                  StringTokenizer ts = new StringTokenizer(arguments[i+1],"'");
                  while(ts.hasMoreElements()) user_temp.append(ts.nextToken());
                  Constants.user = user_temp.toString();
                  StringBuffer pwd_temp = new StringBuffer();
                  StringTokenizer ts2 = new StringTokenizer(arguments[i+2],"'");
                  while(ts2.hasMoreElements()) pwd_temp.append(ts2.nextToken());
                  Constants.password = pwd_temp.toString();
                  i+=2;}
                  break;
                case 'F':if(arguments[i+1].charAt(0)!='-'){
                  Constants.fsts = arguments[i+1].substring(0, arguments[i+1].length()).toUpperCase();
                  if(Constants.PRINT_ON_SCREEN) System.out.println("fsts = " + Constants.fsts);i++;
                 }
                 else {usage();System.exit(1);}
                break;
                // Only the value CASE changes the mode. It sets IDS to false, so
                // getAllOutFilesToGenerate runs the TDOCHL query; any other value is consumed and
                // the default stays.
                case 'D':if(arguments[i+1].charAt(0)!='-'){
                   if(arguments[i+1].substring(0, arguments[i+1].length()).equals("CASE")){Constants.IDS = false;
                   if(Constants.PRINT_ON_SCREEN) System.out.println("IDS mode.");}
                   i++;
                 }
                 else {usage();System.exit(1);}
                break;
                // Only the value IDS sets DBIDS; any other value is consumed and ignored.
                case 'J':if(arguments[i+1].charAt(0)!='-'){
                  if(arguments[i+1].substring(0, arguments[i+1].length()).equals("IDS")){
                    Constants.DBIDS = true;if(Constants.PRINT_ON_SCREEN) System.out.println("IDS mode.");}
                    i++;
                  }
                  else {usage();System.exit(1);}
                break;
                // The schema is prefixed directly to TORFLD in buildSQLqTabNames, so it has to
                // carry its own trailing separator.
                case 'L':if(arguments[i+1].charAt(0)!='-'){
                  Constants.schema = arguments[i+1].substring(0, arguments[i+1].length()).toUpperCase();
                  if(Constants.PRINT_ON_SCREEN) System.out.println("ids schema = " + Constants.schema);i++;
                }
                else {usage();System.exit(1);}
                break;
                case 'O':if(arguments[i+1].charAt(0)!='-'){
                  Constants.outDir = arguments[i+1].substring(0, arguments[i+1].length());i++;
                }
                else {usage();System.exit(1);}
                break;
                default:usage();System.exit(1);break;
              }
            } else if (arguments[arguments.length-2].charAt(0)!='-') {
              Constants.database = arguments[arguments.length-2].toUpperCase();
              i++;
              if (arguments[arguments.length-1].charAt(0)!='-') {
                if (arguments[arguments.length-1].length()>3) {
                  // a range like "A--D" becomes a list of LIKE conditions
                  if (arguments[arguments.length-1].charAt(1)=='-' &&
                    arguments[arguments.length-1].charAt(2)=='-') {
                      StringBuffer temp = new StringBuffer(""+arguments[arguments.length-1].charAt(0)+
                      "%PF%' ");
                      // The loop covers the letters strictly between the two bounds, so "A--D"
                      // adds B and C. The upper bound D is appended after the loop without a
                      // closing quote, and buildSQLqTabNames_CASE supplies that quote along with
                      // the trailing P%.
                      for(int j=arguments[arguments.length-1].charAt(0)+1; 
                      j<arguments[arguments.length-1].charAt(3); j++) {
                        temp.append(" OR TDOCHL.DHFILE Like '"+(char)j+"%PF%' ");
                      }
                      temp.append(" OR TDOCHL.DHFILE Like '"+arguments[arguments.length-1].charAt(3)+"%");
                      currOUTFile = temp.toString();
                   } else currOUTFile = arguments[arguments.length-1].toUpperCase();
                 } else currOUTFile = arguments[arguments.length-1].toUpperCase();
                 if(Constants.PRINT_ON_SCREEN) System.out.println("%%%%%%    "+currOUTFile);
                 i++;
              } else {usage();System.exit(1);}
              // "$" is turned into the SQL wildcard %. Its length is under six and it holds '%',
              // so main sends it to the database lookup.
              if (currOUTFile.equals("$")) currOUTFile = "%";
            } else {usage();System.exit(1);}
          } //end of for
        } else {usage();System.exit(1);}
        if( Constants.outDir == null ) Constants.outDir = "";
        } catch(Exception e) {
          usage();
          System.exit(1);
      }
      return currOUTFile;
  } //end of handleArgs
  
  /**
  * Builds a SQL query to generate classes.
  */
  public String buildSQLqTabNames(String tables) {
    // Matches every OVPGNM in TORFLD that starts with the given text. With schema LIB. and text
    // AB, the query reads LIB.TORFLD for names like 'AB%'.
    String q = "select distinct OVPGNM from " + Constants.schema +
    "TORFLD where OVPGNM like '" + tables + "%'";
    if(Constants.PRINT_ON_SCREEN) System.out.println("buildSQLqTabNames:"+q);
    return q;
  }
  
  public String buildSQLqTabNames_CASE(String tables) {
    // Trims and uppercases the text, then lists TDOCHL rows whose DHFTYP is 'P' and whose DHFILE
    // starts with that text followed by P.
    String q = "SELECT DISTINCT TDOCHL.DHFILE " +
    "FROM TDOCHL " +
    "WHERE (TDOCHL.DHFILE Like '"+tables.toUpperCase().trim()+"P%' " +
    "AND DHFTYP = 'P')";
    if(Constants.PRINT_ON_SCREEN) System.out.println("buildSQLqTabNames_CASE:"+q);
      return q;
  }
  
  /**
  * Gets all out files to generate
  */
  public ResultSet getAllOutFilesToGenerate(String tablesToGenerate) {
    // Opens an ODBC connection to Constants.database with the stored credentials and runs the
    // query chosen by Constants.IDS. The returned ResultSet is consumed afterwards through next.
    ResultSet TabDefNames = null;
    Connection conn = null;
    try {
      if(Constants.PRINT_ON_SCREEN) System.out.println("Waiting for connection");
      conn = DriverManager.getConnection("JDBC:ODBC:"+Constants.database,
      Constants.user, Constants.password);
    } catch(Exception e) {
      System.err.println(e.toString());
      System.exit(1);
    }
    try {
      Statement sTabDefNames = conn.createStatement();
      if(Constants.PRINT_ON_SCREEN) System.out.println("Waiting for Query");
      if( Constants.IDS ) {
        TabDefNames = sTabDefNames.executeQuery( buildSQLqTabNames(tablesToGenerate) );
      } else {
        TabDefNames = sTabDefNames.executeQuery( buildSQLqTabNames_CASE(tablesToGenerate) );
      }
      if(Constants.PRINT_ON_SCREEN) System.out.println("Query ready");
    } catch(SQLException e) { //end of try
      System.err.println("ERROR: "+e);
      System.exit(1);
    }  //end of catch
    return TabDefNames;
  }
  
  /**
  * Gets names on OUT records
  */
  public String next( ResultSet TabDefNames ) {
    try {
      // Advances the cursor and returns column one trimmed and uppercased. null marks both the end
      // of the rows and an SQL error, so the loop in main stops in either case.
      if( !TabDefNames.next() ) return null;
      String table = TabDefNames.getString(1).trim().toUpperCase();
      return table;
    } catch( SQLException e ) {
      e.printStackTrace();
      return null;
    }
  }
  
  /**
  * main
  */
  public static void main(String[] args) {
    // Constructing GenOUT first loads the JDBC driver, before handleArgs or any connection runs.
    GenOUT out = new GenOUT();
    String tablesToGenerate = out.handleArgs(args);
    if(tablesToGenerate == null) {usage();System.exit(1);}
    String table;
    boolean generated = false;
    out.makeDirectories();
    Generate gen;
    // A value of fewer than six characters, or one holding a LIKE pattern such as an expanded
    // range, is looked up in the database. Any other value is taken as a complete name, because
    // Generate needs at least six characters to build its file name.
    if(tablesToGenerate.length()<6 || tablesToGenerate.indexOf('%')>=0) {
      ResultSet TabDefNames = out.getAllOutFilesToGenerate(tablesToGenerate);
      // Each name gets its own started Generate thread, so files are built concurrently and main
      // does not wait for them.
      while((table = out.next(TabDefNames)) != null) {
        generated = true;
        gen = new Generate(table);
        gen.start();
      }
    } else {
      generated = true;
      gen = new Generate(tablesToGenerate);
      gen.start();
    }
    // generated is still false here only when the query returned no rows.
    if(!generated){
      System.out.println(tablesToGenerate +" not generated! (No metadata exists for "+tablesToGenerate+" in TORFLD)");
      System.exit(1);
    }
  } //end of main
  
} //end of GenOUT
