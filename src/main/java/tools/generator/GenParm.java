/*
 * Reads program metadata over JDBC and writes a Java source file holding a generated class that
 * extends GenericParm. main passes the command line to handleArgs, which fills the system id,
 * customer number, output directory, data source and program name fields, and then calls run. run
 * finds the program with q1 and loads its variable rows with getSecondData into a matrix through
 * displayResults. It loads field texts with q3 into docmat and passes both to createMethods, whose
 * text is written under outDir. Each table built by displayResults ends with a row whose name is
 * null, and q3 and createMethods expect names starting with "call" ahead of the others.
 */
package tools.generator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.StringTokenizer;

import mvx.util.KQLOG;

/**
 * Generates Parm classes from the program metadata in TCAR2J.
 */
public class GenParm{
   /**
    * Row capacity of each displayResults table; one row is held back for the null end marker, so
    * at most 11999 data rows are kept and any further rows are dropped.
    */
   static final int MAXROWS = 12000;
   static final String        jdbcdriver   = "sun.jdbc.odbc.JdbcOdbcDriver";
   static final String        subprotocol  = "ODBC";
   /**
    * User and password come from the genparm.user and genparm.password system properties, with
    * built-in defaults when these are unset.
    */
   static final String        user         = System.getProperty("genparm.user", "MVXDBUSR");
   static final String        password     = System.getProperty("genparm.password", "DB_PASSWORD");

   /**
    * Set in run from the second connection and used only there to log the URL and driver details.
    */
   static DatabaseMetaData dma;


   /**
    * Filled by -s and -c in handleArgs, with single quotes removed and upper-cased, then placed
    * into the WHERE clauses of getSecondData and q3.
    */
   private String Syid    = new String();
   private String Cuno    = new String();
   /**
    * Program name, taken from the last command-line argument and upper-cased; q1 matches it
    * against DHFILE.
    */
   private String parmList= new String();
   /**
    * Target directory from -o, joined to the generated file name with File.separator in run.
    */
   private String outDir  = new String();
   /**
    * ODBC data source name, taken from the second-to-last argument and upper-cased, then appended
    * to "JDBC:ODBC:" to form the connection URL.
    */
   private String dataSource= new String();

   /**
    * Field texts as rows of field id and text from the q3 query; createMethods scans it up to its
    * null end marker, so run must fill it before calling createMethods.
    */
   private String[][] docmat;

   public GenParm(){
      try{
         jbInit();
      }catch (Exception e){
         e.printStackTrace();
      }
   }

   private void jbInit() throws Exception{}

   // Doubles single quotes so a value can sit inside an SQL string literal
   private static String escapeSql(String value){
      return value == null ? null : value.replace("'", "''");
   }

   // Getting 1st data from TCAR2J
   public String q1(){
      // DISTINCT returns the matching program name once, and only rows whose DHDTAT is 32 count;
      // parmList is escaped because it comes from the command line.
      String tmp =
            "SELECT DISTINCT TCAR2J.DHFILE FROM CASJDTA.TCAR2J TCAR2J "
         +"WHERE (TCAR2J.DHFILE ='"+escapeSql(parmList)+"') "
         +"AND (TCAR2J.DHDTAT=32) ";
         return tmp;
   }

   /*==============================================*/
   /*===========Getting 2nd data from TCAR2J ======*/
   /*==============================================*/
   public String getSecondData(String currentPgmName){
      // The column order fixes the matrix layout that createMethods reads: 0 variable name, 1
      // DHDTAT data type, 2 length, 3 DHDEFT definition type, 4 DHCNT count. The descending DHDTAT
      // order decides which rows come first.
      String tmp =
            "SELECT TCAR2J.DHVNAM, TCAR2J.DHDTAT, TCAR2J.DHLEN,TCAR2J.DHDEFT, TCAR2J.DHCNT  FROM CASJDTA.TCAR2J TCAR2J "
         +"WHERE (TCAR2J.DHSYID='"+Syid+"'"
         +" AND TCAR2J.DHCUNO ='"+Cuno+"'"
         +" AND TCAR2J.DHMAST='"+escapeSql(currentPgmName)+"') "
         +"ORDER BY TCAR2J.DHDTAT DESC";
      return tmp;
   }

   /*==============================================*/
   /*===========Getting 3st data from TFRFLA======*/
   /*==============================================*/
   public String q3(String[][] matrix){
      // The base clause limits rows to the system id, customer and language GB; the code below
      // adds one field id for each non-call variable.
      String tmp =
            "SELECT TFRFLA00.FLFLDI, TFRFLA00.FLFTXT FROM CASJDTA.TFRFLA00 TFRFLA00 "
         +"WHERE (TFRFLA00.FLSYID='"+Syid+"')"
         +" AND (TFRFLA00.FLCUNO='"+Cuno+"') AND (TFRFLA00.FLLANC='GB')"
         ;
      // Leading call rows are skipped. Rows are then read until the null end marker or the next
      // name starting with "call", so every name read must have at least four characters for
      // substring(0,4).
      int row=0;
      while (matrix[row][0]!=null&&matrix[row][0].substring(0,4).equals("call")) row++;
      // The first non-call name goes into an AND clause, and each later one into an OR group that
      // repeats the system, customer and language tests, because AND binds tighter than OR. Names
      // lose their first two characters, so "XXABCD" is looked up as field "ABCD", the same key
      // createMethods searches docmat for.
      if (matrix[row][0]!=null&&!matrix[row][0].substring(0,4).equals("call")){
         KQLOG.D("***************** Q3*****************" +matrix[row][0]+row);
         tmp+=
            "AND (TFRFLA00.FLFLDI='"
            +escapeSql(matrix[row][0].substring(2,matrix[row][0].length()))+"')";
      }
      row++;
      while (matrix[row][0]!=null&&!matrix[row][0].substring(0,4).equals("call")){
         tmp+=
            " OR (TFRFLA00.FLSYID='"+Syid
            +"')"
            +" AND (TFRFLA00.FLCUNO='"+Cuno+"')"
            +" AND (TFRFLA00.FLLANC='GB')"
            +" AND (TFRFLA00.FLFLDI='"+
            escapeSql(matrix[row][0].substring(2,matrix[row][0].length()))+"')";
         row++;
      }
      KQLOG.D("tmp = "+tmp);
      return tmp;
   }

   public void run(){
      KQLOG.D ("run()");
      String[][] matrix=null;
      String currentPgmID = null;
      new StringBuffer();
      FileWriter    fw=null;
      PrintWriter   logFile=null;

      try{
         // Loads the driver class; a failure is only logged, so getConnection below then throws
         // the SQLException that ends the process.
         Class.forName (jdbcdriver);
      }catch (ClassNotFoundException error){
         KQLOG.D ("ERROR: run(), Class not found: " +error);
      }

      try{
         // Turns off DriverManager's log output.
         DriverManager.setLogStream (null);
         // Each statement gets its own connection, so r1 stays open while the queries on s2 and s3
         // run. Only the first connection's warnings are checked.
         Connection conn1 = DriverManager.getConnection (
                               "JDBC:"+subprotocol+":"+dataSource, user, password);
         Connection conn2 = DriverManager.getConnection (
                               "JDBC:"+subprotocol+":"+dataSource, user, password);
         Connection conn3 = DriverManager.getConnection (
                               "JDBC:"+subprotocol+":"+dataSource, user, password);
         checkForWarning (conn1.getWarnings ());

         dma = conn2.getMetaData();

         KQLOG.D ("\r\nConnected to " + dma.getURL ());
         KQLOG.D ("Driver       " + dma.getDriverName ());
         KQLOG.D ("Version      " + dma.getDriverVersion ());

         Statement s1=conn1.createStatement();
         Statement s2=conn2.createStatement();
         Statement s3=conn3.createStatement();
         ResultSet r1=s1.executeQuery(q1());
         // For each program name found, its variable rows become the matrix and an output writer
         // is opened. q3 and createMethods run once after the loop, on the matrix, writer and id
         // left by the last row.
         while(r1.next()){
            currentPgmID = r1.getString(1);
            KQLOG.D ("===============================================");
            KQLOG.D("");
            KQLOG.D(getSecondData(currentPgmID));
            matrix=displayResults(s2.executeQuery(getSecondData(currentPgmID)), 0);
            try{
               // The file name must match the generated class name "c"+id, e.g. outDir "gen" and
               // id "ABC100" give "gen/cABC100.java".
               fw = new FileWriter(outDir+File.separator+"c"+currentPgmID.trim()+".java");
               logFile= new PrintWriter (fw);
            }catch (IOException e){e.printStackTrace();}
         }
         String s = q3(matrix);
         if (s!=null){
            // Field texts are loaded into docmat before createMethods, which reads them for the
            // doc comments of the generated fields.
            ResultSet r3=s3.executeQuery(s);
            docmat=displayResults(r3,0);
            logFile.println(createMethods(currentPgmID, matrix));
            logFile.close();
         }
         s1.close();
         s2.close();
         s3.close();
         conn1.close();
         conn2.close();
         conn3.close();
      }catch (SQLException error){
         error.printStackTrace();
         KQLOG.D ("ERROR: run(), SQL: " +error);
         System.exit (1);
      }catch (NullPointerException error){
         error.printStackTrace();
         KQLOG.D ("ERROR: run(), NullPointerException: " +error);
         System.exit (1);
      }
   }
    public String createMethods(String currentPgmID, String[][] matrix){
       StringBuffer header = new StringBuffer();
       StringBuffer constructor = new StringBuffer();
       StringBuffer priv     = new StringBuffer();
       StringBuffer mmm    = new StringBuffer();
       StringBuffer syncin    = new StringBuffer();
       StringBuffer syncout   = new StringBuffer();
       StringBuffer vars      = new StringBuffer();
       StringBuffer clear     = new StringBuffer();
       int datatype;
       int deftype;
       int row=0;
       String method="*Error*";
       header.append("package mvx.app.plist;\r\n"
                     +"import mvx.app.common.*;\r\n"
                     +"import mvx.util.*;\r\n"
                     +"/**\r\n");

       // The constructor is named "c" plus the trimmed id, which matches both the class name and
       // the file name chosen in run.
       constructor.append("   public c"+currentPgmID.trim()
                          +"(MvxCoreFunc mcf){\r\n"
                          +"      super(mcf);\r\n"
                          +"   }\r\n\r\n");

       // Each leading call row becomes a boolean method that passes its own name to mcf.apCall.
       while (matrix[row][0]!=null && matrix[row][0].substring(0,4).equals("call")){
         // Drops the first five characters and the last one, so "call(OPEN)" gives "OPEN". If the
         // name is too short, the error is logged and the previous method name is used again, or
         // "*Error*" for the first row.
         try{method=matrix[row][0].substring(5,matrix[row][0].length()-1);}
         catch (StringIndexOutOfBoundsException e){
            KQLOG.E(currentPgmID+","+matrix[row][0]);
            e.printStackTrace();
         }
         catch(NullPointerException e){
            KQLOG.E(currentPgmID+","+matrix[row][0]);
            e.printStackTrace();
         }
         mmm.append(
            "   public boolean "+method+"(){\r\n"
            +"      return mcf.apCall(\""+method+"\",this);\r\n"
            +"   }\r\n\r\n");
         row++;
       }
       syncin.append("   public void synSuperIn(MvxCoreFunc ref){\r\n");
       syncout.append("   public void synSuperOut(MvxCoreFunc ref){\r\n");
       clear.append("   public void clear(){\r\n"
                    +"      super.clear();\r\n");
       method="my"+method;
       while(matrix[row][0]!=null){
         KQLOG.E("matrix[row][0]:"+matrix[row][0]+" row = "+row);
         // Rows that still start with "cal" after the leading calls are skipped. For the others,
         // column 3 is parsed as the definition type and column 1 as the data type, both after
         // trim, so a non-numeric value throws NumberFormatException.
         if (!matrix[row][0].substring(0,3).equals("cal")){
            deftype = Integer.valueOf(matrix[row][3].trim()).intValue();
            datatype = Integer.valueOf(matrix[row][1].trim()).intValue();
            // Definition type 16 adds copy lines in both directions between ref and mcf, plus an
            // @see line. Data type 3 copies with move and the other types copy by assignment.
            if (deftype==16){
               if(datatype==3) {
                  syncin.append ("      ref."+
                     matrix[row][0] +".move(mcf."+matrix[row][0]+");\r\n");
                  syncout.append("      mcf."+
                     matrix[row][0] +".move(ref."+matrix[row][0]+");\r\n");
                  header.append(" * @see mvx.app.common.MvxCoreFunc#"+
                                matrix[row][0]+"\r\n");
               }
               else{
                  syncin.append ("      ref."+
                     matrix[row][0] +" = mcf."+matrix[row][0]+";\r\n");
                  syncout.append("      mcf."+
                     matrix[row][0] +" = ref."+matrix[row][0]+";\r\n");
                  header.append(" * @see mvx.app.common.MvxCoreFunc#"+matrix[row][0]+"\r\n");
               }
            }
            // Definition type 17 copies through getDSP() in both sync methods and gets no field.
            // Every other definition type, 16 included, goes on to the documentation lookup.
            if (deftype==17){
               syncin.append("      ref.getDSP()."+
                  matrix[row][0] +" = mcf.getDSP()."+matrix[row][0]+";\r\n") ;
               syncout.append("      mcf.getDSP()."+
                  matrix[row][0] +" = ref.getDSP()."+matrix[row][0]+";\r\n");
            }
            else{
               // The field id is the name without its first two characters. The first docmat row
               // with that id supplies the doc text; when none matches, no doc comment is written.
               String type = matrix[row][0].substring(2,matrix[row][0].length());
               KQLOG.D("type:"+type+"|");
               String doc = null;
               for(int r=0;docmat[r][0]!=null; r++){
                  if(type.equals(docmat[r][0])){
                     doc = docmat[r][1];
                     break;
                  }
               }

               // Only definition types other than 16 and 17 declare a field, chosen by data type,
               // and each gets a matching reset line in clear: 1 int, 3 MvxString, 4 double, 21
               // long, 30 char.
               if (deftype!=16 && deftype!=17){
                  switch(datatype) {
                  case  1:
                     if(doc!=null) vars.append("   /** "+doc+" */\r\n");
                     vars.append("   public int "+ matrix[row][0]+"; //");
                     if (type.length()==4) vars.append("*LIKE " +
                        type+",");
                     vars.append(" length "+matrix[row][2]+"\r\n");
                     clear.append("      "+matrix[row][0]+" = 0;\r\n");
                     break;
                  case  3:
                     if(doc!=null) vars.append("   /** "+doc+" */\r\n");
                     // Definition type 6 makes an array sized by column 4, with each string as
                     // long as column 2, and clear resets it with MvxLang.clear.
                     if (deftype==6){
                        vars.append("   public MvxString[] "+matrix[row][0] +
                           " = MvxLang.newMvxStrings("+
                           Integer.valueOf(matrix[row][4].trim()).intValue() +
                           ", "+
                           Integer.valueOf(matrix[row][2].trim()).intValue() +
                           ");\r\n");
                        clear.append("      MvxLang.clear("+matrix[row][0]+
                           ");\r\n");
                     }
                     else{
                        vars.append("   public MvxString "+matrix[row][0]+
                           " = new MvxString("+
                           Integer.valueOf(matrix[row][2].trim()).intValue() +
                           "); ");
                        if (type.length()==4) vars.append("//*LIKE "+type );
                        vars.append("\r\n");
                        clear.append("      "+matrix[row][0]+".clear();\r\n");
                     }
                     break;
                  case  4:
                     if(doc!=null) vars.append("   /** "+doc+" */\r\n");
                     if (deftype==6){
                        vars.append("   public double[] "+ matrix[row][0]+" = new double[" +
                           matrix[row][4] +"];");
                        clear.append("      MvxLang.clear("+matrix[row][0]+
                           ");\r\n");
                     }
                     else{
                        vars.append("   public double "+ matrix[row][0]+"; //");
                        if (type.length()==4) vars.append("*LIKE "+type+",");
                        vars.append(" length "+matrix[row][2]+"\r\n");
                        clear.append("      "+matrix[row][0]+" = 0.0;\r\n");
                     }
                     break;
                  case 21:
                       if(doc!=null) vars.append("   /** "+doc+" */\r\n");
                       vars.append("   public long "+ matrix[row][0]+"; //");
                       if (type.length()==4) vars.append("*LIKE "+type+",");
                       vars.append(" length "+matrix[row][2]+"\r\n\r\n");
                       clear.append("      "+matrix[row][0]+" = 0;\r\n");
                     break;
                  case 30:
                     if(doc!=null) vars.append("   /** "+doc+" */\r\n");
                     vars.append("   public char "+
                                 matrix[row][0]+"; //*LIKE "+type+
                                 ", length "+matrix[row][2]+"\r\n\r\n");
                     clear.append("      "+matrix[row][0]+
                                  " = ' ';\r\n");
                     break;
                  // An unknown data type emits a "public ???" placeholder line and logs an error
                  // naming the variable and program.
                  default:
                     KQLOG.D("matrix[row][0]:"+
                              Integer.valueOf(matrix[row][1].trim()).intValue());
                     vars.append("public ??? "+
                                 matrix[row][0]+";\r\n");
                     KQLOG.E("Missing type for "+matrix[row][0]+" in "+ currentPgmID);
                     break;
                  }
               }
            }
            // A blank line follows the output of each non-call row.
            vars.append("\r\n");
         }
         row++;
      }
      syncin.append("   }\r\n\r\n");
      syncout.append("   }\r\n\r\n");
      clear.append("   }\r\n\r\n");

      // The class name is "c" plus the trimmed id, and the assembled text ends with the closing
      // brace; priv is empty, so it adds nothing.
      header.append(" */\r\n"
                    +"public class c"
                    +currentPgmID.trim()+" extends GenericParm\r\n"+
                    "{\r\n");
      return ( header.toString()+
               vars.toString()+
               constructor.toString()+
               mmm.toString()+
               syncin.toString()+
               syncout.toString()+
               clear.toString()+
               priv.toString()+
               "\r\n}\r\n");
    }

   /*======================================================================*/
   /* result Container method */
   /*======================================================================*/
   public String[][] displayResults (ResultSet result, int extraCols) throws SQLException{
      KQLOG.D ("displayResults()");
      // Each column is copied as a trimmed string into a MAXROWS-row table with noCols+1+extraCols
      // columns, so at least one spare column stays null; callers index columns by their SELECT
      // order.
      int noCols = result.getMetaData ().getColumnCount ();
      KQLOG.D("noCols: "+noCols);
      int i;
      int row = 0;

      String[][] tabDefContainer = new String[MAXROWS][noCols+1+extraCols];
      try{
         // next() is called before the row check, so after 11999 rows one more result row is
         // fetched and dropped, which keeps the last table row free for the end marker.
         while (result.next () && row<MAXROWS-1){
            for (i = 1; i <= noCols; i++){
                tabDefContainer[row][i-1] = result.getString (i).trim();
            }
            row++;
         }
         KQLOG.D("row: " +row );
      }catch(Exception e ){
         KQLOG.D("ERROR: displayResults, Exception " +e);
         throw new SQLException("displayResults: " + e);
      }
      // The null name in column 0 marks the end of the data, and every caller loops until it. If a
      // column reads as null, trim() throws and the error is passed on to the caller.
      tabDefContainer[row][0] = null;

      KQLOG.D("\r\n");
      row=0;
      while(tabDefContainer[row][0]!=null){
        for (i=1;i<=noCols;i++){
        }
       row++;
      }
      return tabDefContainer;
   }

   /**
   *  Checks and displays any warnings
   */
   private static boolean checkForWarning (SQLWarning warn) throws SQLException{
      // Returns true when the chain holds at least one warning, after logging the SQL state,
      // message and vendor code of each one; run ignores the result.
      boolean rc = false;
      if (warn != null){
         KQLOG.D ("\r\n *** Warning ***\r\n");
         rc=true;
         while (warn != null){
            KQLOG.D ("SQLState: " + warn.getSQLState ());
            KQLOG.D ("Message:  " + warn.getMessage ());
            KQLOG.D ("Vendor:   " + warn.getErrorCode ());
            KQLOG.D ("");
            warn = warn.getNextWarning ();
         }
      }
      return rc;
   }

   /**
    * Prints the command syntax; every caller then exits with status 1.
    */
   public static void usage() {
      System.out.println("usage: [-options] ODBC-source name_of_metadata_table\n" +
         "\n" +
         "where options include:\n" +
         "\t-o\tStores generated files in the directory\n" +
         "\t-c\tSpecifies a customer number\n" +
         "\t-s\tSprcifies a system id numder\n" );
   }

   private boolean handleArgs(String[] arguments) {
      // Upper-case every argument from the third one on
      for(int i=2; i< arguments.length; i++) {
         arguments[i] = arguments[i].toUpperCase();
      }

      if(arguments.length > 0) {
         for(int i = 0; i < arguments.length; i++) {
            // A two-character argument that starts with '-' is an option. Its letter is matched
            // case-insensitively, and its value is the next argument, which i++ then skips.
            if (arguments[i].charAt(0)=='-' && arguments[i].length() == 2) {
               switch(arguments[i].toUpperCase().charAt(1)) {
               case 'S':
                  if (arguments[i+1] == null || arguments[i+1].charAt(0) == '-') {
                     usage();
                     System.exit(1);
                  } else {
                     StringBuffer id_temp = new StringBuffer();
                     // Single quotes are removed by joining the tokens between them, so "'ab1'"
                     // becomes "AB1".
                     StringTokenizer ts = new StringTokenizer(arguments[i + 1], "'");
                     while (ts.hasMoreElements())
                        id_temp.append(ts.nextToken());
                     this.Syid = id_temp.toString().toUpperCase();
                  }
                  i++;
                  break;
               case 'C':
                  if(arguments[i+1].charAt(0) == '-') {
                     usage();
                     System.exit(1);
                  }
                  else {
                     StringBuffer cuno_temp = new StringBuffer();
                     StringTokenizer ts =new StringTokenizer(arguments[i+1],"'");
                     while(ts.hasMoreElements())
                      cuno_temp.append(ts.nextToken());
                     this.Cuno = cuno_temp.toString().toUpperCase();
                  }
                  i++;
                  break;
               case 'O':
                  if(arguments[i+1].charAt(0) == '-') {
                     usage();
                     System.exit(1);
                  } else {
                     // outDir takes the whole next argument. Its case is kept when it is the
                     // second argument, because upper-casing starts at the third.
                     this.outDir = arguments[i + 1].substring(0, arguments[i + 1].length());
                  }
                  i++;
                  break;
               default:
                  usage();
                  System.exit(1);
                  break;
               }
            }
            else if(arguments[arguments.length-2].charAt(0)!='-'){
                this.dataSource = arguments[arguments.length-2].toUpperCase();
                i++;
                if(arguments[arguments.length-1].charAt(0)!='-'){
                    parmList = arguments[arguments.length-1].toUpperCase();
                    i++;
                }
                else {
                   usage();
                   System.exit(1);
                }
            }
            else {
                usage();
                System.exit(1);
            }
   }
} else {
// With no arguments at all, usage is printed and the process exits.
usage();
System.exit(1);
}

if (outDir == null) {
outDir = new String("");
}

// Reached only when parsing succeeds, since each failing path has already exited.
return true;
}

   /*=================================================================*/
   /*============================= Main =====================================*/
   /*=================================================================*/
   public static void main (String[] args){
      KQLOG.stopD();
      KQLOG.D ("In the game...");
      KQLOG.D ("\r\n");
      // Arguments are parsed before run, because run builds its URL, queries and file path from
      // the fields they set.
      GenParm generator=new GenParm();
      generator.handleArgs(args);
      generator.run();
      KQLOG.D ("\r\n");
      KQLOG.D ("...Thank you for running me... or something");
   }
}
