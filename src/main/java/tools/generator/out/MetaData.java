/*
 * Reads the metadata of one out file from database tables over a JDBC-ODBC connection and turns
 * each field row into OutFormat objects, grouped by printer file and by format name. The
 * constructor opens the connection and prepares statements, setCurrOUTName must then set
 * currOUTFile, and createMetaData runs the field query (plus, when Constants.IDS is false, the
 * indicator query), turns the rows into a String matrix, merges indicator conditions into column
 * 10 and hands each row to an OutFormat. getPrefix and getEventMetaData later reuse the same
 * connection and currOUTFile. Most SQL failures are appended to the shared error buffer, which
 * checkMetaData reports together with each format's own error. Most query texts embed
 * Constants.syid, cuno, vers and fsts when they are built, so those values must be set first.
 */
package tools.generator.out;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tools.generator.common.IDSConfig;
import tools.generator.common.Logg;

/**
 * <p>Description: Reads all meta data about the object 'this' represents</p>
 */

public class MetaData
{

   /**
    * Receives error text, the prepared query texts with their parameters under labels, and the
    * final field matrix.
    */
   private Logg 		logg;
   private Connection conn;
   private Statement stmtOutFile;

   /**
    * Prepared on the first getEventMetaData call and reused for every later format, so its text
    * keeps the Constants values of that first call.
    */
   private PreparedStatement stmtEvents;
   private PreparedStatement stmtJDfiles;
   /**
    * Prepared only when Constants.IDS is false, which is also the only case in which
    * createMetaData executes it.
    */
   private PreparedStatement stmtIND;

   /**
    * Both result sets are filled by createMetaData and closed there once the matrices have been
    * built.
    */
   private ResultSet resultOut;
   private ResultSet resultIND;

   /**
    * The out file name; getCurrPgmName needs at least six characters, and in non-IDS mode its last
    * character is replaced by '%' for the indicator pattern.
    */
   public String currOUTFile;

   /**
    * Distinct reference file names in insertion order, filled by addReferenceFile.
    */
   public Vector refFiles = new Vector();
   /**
    * Fields with distinct names, filled by addLocalVariable; the first Field with a given name is
    * kept.
    */
   public Vector localVariables = new Vector();
   /**
    * Maps a full printer file name (matrix column 1) to the first OutFormat created for it; that
    * format's stream file index is reused by later formats of the same file.
    */
   public Hashtable printerFiles = new Hashtable();
   /**
    * Maps a format name (matrix column 2) to a Vector of the OutFormats with that name, one per
    * printer file suffix.
    */
   public Hashtable vecFormats = new Hashtable(); // Väggar utanpå
   /**
    * Keyed by the printer file name from its seventh character on plus the format name, so one
    * OutFormat collects all rows of that pair.
    */
   public Hashtable formats = new Hashtable();    // innerväggar



   /**
    * Prefix cache for getPrefix: prefixTable maps a reference file to its prefix, and
    * old_JDfilesPrefix keeps the last prefix read, starting as "".
    */
   private String old_JDfile = "";
   private String old_JDfilesPrefix = "";
   private Hashtable prefixTable = new Hashtable();
   private ResultSet resultJDfiles = null;

   /**
    * Collects error text; any content makes checkMetaData return false and is what getError
    * returns.
    */
   StringBuffer error = new StringBuffer();

   //colDS are added to avoid constants
   public static final int colDSFILE = 0;
   /**
    * Column indices of the matrix built by fixIndicators; getIndicator compares columns 0 (file),
    * 4 (format) and 1 (field) and appends column 3, the condition, joined according to column 2.
    */
   public static final int colDSFLDI = 1;
   public static final int colDSANOR = 2;
   public static final int colDSINDI = 3;
   public static final int colDSRFMT = 4;
   public static final int colDSCONO = 5;
   public static final int colDSSYID = 6;
   /**
    * Width of the indicator matrix rows, one more than the highest column index above.
    */
   public static final int noColIN = 7;   
   
   public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";

   // ***********************************************************************************************************
   // * constructor
   // ***********************************************************************************************************
   public MetaData(String database, String user, String password, Logg logg)
   {

      // The connection URL, user and password are taken from Constants, so Constants must be set
      // before construction; the parameters other than logg are not read.
      this.logg = logg;

      try
      {
         // When this fails, conn stays null and the constructor returns without preparing any
         // statement; createMetaData then returns at once through its null check.
         conn = DriverManager.getConnection("JDBC:ODBC:" + Constants.database, Constants.user, Constants.password);
      }
      catch (SQLException e)
      {
         error.append(e);
         logg.printError(e.toString());

         e.printStackTrace();
         return;
      }

      if (Constants.PRINT_ON_SCREEN) System.out.println("preparing statements...");

      try
      {
         stmtOutFile = conn.createStatement();

         // Building either query text reads Constants.syid, cuno and vers now; the DBIDS variant
         // also runs the inheritance lookup of getSYID_CUNO_VERS on this connection.
         if (!Constants.DBIDS)
            stmtJDfiles = conn.prepareStatement(jdFilesQuery_DBCASE());
         else
            stmtJDfiles = conn.prepareStatement(jdFilesQuery_DBIDS());

         // The indicator query text is also registered with logg under the label "Indicators",
         // which createMetaData uses when it logs the parameter of that query.
         if (!Constants.IDS)
         {
            stmtIND = conn.prepareStatement(indicatorQuery_CASE());
            logg.addPrepQuestion(indicatorQuery_CASE(), "Indicators"); 
         }
  
      }
      catch (SQLException e)
      {
         // An error here leaves the connection open while the statements after the failing one
         // stay null.
         error.append(e);
         logg.printError(e.toString());
         e.printStackTrace();
      }
   }

   // ***********************************************************************************************************
   // * Fills the hashtables with metadata (formats, ...)
   // ***********************************************************************************************************
   public void createMetaData()
   {
      // Without a connection nothing is filled and the hashtables stay as they were.
      if (conn == null) return;
      try
      {


         // LOG 
         if (!Constants.IDS)
         {
            // This block only records the query texts and their parameter values in the log; the
            // queries themselves run in the block after it.
            logg.addPrepQuestion(outFileQuery_CASE(), "Fields and Formats");
            String[] outArgs = {currOUTFile + "%"};
            logg.addParamPrepQuestion("Fields and Formats", outArgs);
            // The indicator pattern drops the last character of the out file name, e.g. "PRG001X"
            // gives "PRG001%", while the field pattern keeps it, giving "PRG001X%".
            String[] args = {currOUTFile.substring(0,currOUTFile.length()-1) + '%'};
            logg.addParamPrepQuestion("Indicators", args);
         } else {
            logg.addPrepQuestion(outFileQuery(), "Fields and Formats");
            String[] outArgs = {currOUTFile};
            logg.addParamPrepQuestion("Fields and Formats", outArgs);
         }            

         if (!Constants.DBIDS)
         {
            logg.addSQLQuestion(jdFilesQuery_DBCASE(), "Reference Files");
         } else {
            logg.addSQLQuestion(jdFilesQuery_DBIDS(), "Reference Files");
         }
         
         // Metadata part
         if (!Constants.IDS)
         {
			// The statement is reused on every call, so earlier parameters are cleared before the
			// new pattern is bound.
			stmtIND.clearParameters();
			stmtIND.setString(1, currOUTFile.substring(0,currOUTFile.length()-1) + '%'); //Hardcoded %
            resultIND = stmtIND.executeQuery();     
            // A new statement is prepared on each call; it is closed later through
            // resultOut.getStatement().
            PreparedStatement stmtOut = conn.prepareStatement(outFileQuery_CASE());
            stmtOut.setString(1, currOUTFile + "%");
            resultOut = stmtOut.executeQuery();
         }else{
            // IDS mode matches OVPGNM exactly instead of with a LIKE pattern.
            PreparedStatement stmtOut = conn.prepareStatement(outFileQuery());
            stmtOut.setString(1, currOUTFile);
            resultOut = stmtOut.executeQuery();
         }
      }
      catch (SQLException e)
      {
         // After an error here resultOut may still be null, in which case createMatrix records
         // that no metadata exists and returns an empty matrix.
         error.append(e);
         logg.printError(e.toString());
         e.printStackTrace();        
      }

      // With the new interface, Constants.mediaType becomes true only when the count query finds
      // no TORECF format of this program lacking a TOPAGE row.
      if (Constants.newInterface)
      {
         try
         {
            PreparedStatement stmtMediaType = conn.prepareStatement(mediaTypeSupportQuery(currOUTFile));
            stmtMediaType.setString(1, currOUTFile);
            ResultSet r = stmtMediaType.executeQuery();
            Constants.mediaType = checkMediaType(r);
            stmtMediaType.close();
         }
         catch (SQLException e)
         {
            e.printStackTrace();
         }
      }
      
      // createMatrix marks the end of the data with a null in column 0 of the row after the last
      // one read.
      String[][] outMatrix = createMatrix(resultOut);
      
      if (!Constants.IDS) {

		// resultIND only exists in non-IDS mode, which is why the indicator merge is limited to
		// that mode.
		String[][] matrixIND = fixIndicators(resultIND);

    	 // Column 10 of every row is overwritten with the indicator condition, or "" when none
    	 // matches.
    	 outMatrix = modifyMatrixForIND(outMatrix, matrixIND);
      }

      logg.printMatrix(outMatrix, "Fields & Formats", Constants.HEADINGS);

      try 
      {
         // The per-call statement of resultOut is closed before the result set itself, as both
         // came from this call.
         if (resultIND != null) resultIND.close();
         if (resultOut != null) resultOut.getStatement().close();
         if (resultOut != null) resultOut.close();
      }
      catch (SQLException f)
      {
         error.append(f);
         logg.printError(f.toString());      
         f.printStackTrace();
      }

      OutFormat outFormat = null;
      String lastFormat = "";
      int counter = -1;

      // Rows after the last data row were never written, so the loop ends at the first row whose
      // column 1 is null; a null result set therefore gives no iterations.
      for (int i = 0; i < outMatrix.length && outMatrix[i] != null && outMatrix[i][1] != null; i++)
      {
         if (Constants.PRINT_ON_SCREEN) System.out.println(outMatrix[i][0]);

         // The key uses the printer file name from index 6 on, e.g. column 1 "PRG001PF" and column
         // 2 "HEAD" give "PFHEAD"; column 1 must have at least six characters.
         outFormat = (OutFormat)formats.get(outMatrix[i][1].substring(6) + outMatrix[i][2]);

         if (outFormat == null)
         {
            outFormat = new OutFormat(this);

            // figure out which stream file this format will have
            int c = 0;
            // A printer file seen for the first time gets the next stream file index, starting at
            // 0; e.g. formats in PRG001PF, PRG001PF and PRG001P2 get indices 0, 0 and 1.
            if (!printerFiles.containsKey(outMatrix[i][1])) {  // new prntr-file
               counter = counter + 1;
               c = counter;
               printerFiles.put(outMatrix[i][1], outFormat);
            } else {
               // the printer-file already exists
               c = ((OutFormat)printerFiles.get(outMatrix[i][1])).getStreamFileIndex();
            }

            // set index/first stream file for this format
            outFormat.setStreamFileIndex(c);

            formats.put(outMatrix[i][1].substring(6) + outMatrix[i][2], outFormat);
         }

         // The format-name vector is created on first use, so vecFormats only holds names that
         // occur in the matrix.
         Vector vecFormat = (Vector)vecFormats.get(outMatrix[i][2]);
         if (vecFormat == null)
         {
            vecFormat = new Vector();
            vecFormats.put(outMatrix[i][2], vecFormat);
         }

         // only add fomat if prtfile+formatname doesn't already exists
         String formatNameAndPrtFile =  (outMatrix[i][1].substring(6) + outMatrix[i][2]);
         // The same OutFormat comes back from formats for every row of a pair, so this scan keeps
         // it in the vector once; it compares suffix plus format name, which must equal the key
         // built above.
         Enumeration en;
         boolean exists = false;
         en = vecFormat.elements();
         while (en.hasMoreElements())
         {
            OutFormat format = (OutFormat)en.nextElement();
            if ((format.getPrinterFileNameSuffix() + format.getFormatName()).equals(formatNameAndPrtFile))
            {
               exists = true;
            }
         }
         if (!exists)
         {
            vecFormat.addElement(outFormat);
         }

         // Every row is passed on, including the second and later rows of an OutFormat that
         // already exists.
         outFormat.addRow(outMatrix[i]);
      }

   }

   // ***********************************************************************************************************
   // Checks if any error in the out file or if there is some error when reading metadata
   // ***********************************************************************************************************
   public boolean checkMetaData()
   {
      // Errors gathered while reading already make the result false before any format is checked.
      boolean ok = true;
      if (error.length() > 0)
      {
         System.out.println(error);
         System.out.println();
         ok = false;
      }
      // ok is ANDed with isOK of every format, so one failing format makes the whole result false.
      for (Enumeration en = formats.elements(); en.hasMoreElements();)
      {
         OutFormat format = (OutFormat)en.nextElement();
         ok &= format.isOK();

         if (Constants.PRINT_ON_SCREEN)
         {
            System.out.println("OutFormat is OK = " + format.isOK());
            if (!format.isOK()) System.out.println("error = " + format.getError());
         }
         //put output to log file
         logg.printError(format.getError());
         error.append(format.getError());
      }
      return ok;
   }

   public String getError()
   {
      return error.toString();
   }

   // ***********************************************************************************************************
   // * Makes a matrix out of the result set
   // ***********************************************************************************************************
   private String[][] createMatrix( ResultSet result )
   {
      // Starts with Constants.MAXROWS rows of Constants.NOCOLS columns and grows through sizeUp
      // while rows keep arriving.
      String[][] tabDefContainer = new String[ Constants.MAXROWS ][ Constants.NOCOLS ];
      int row=0;
      // A null result set leaves row 0 empty, so callers see no rows, and records the missing
      // metadata as an error.
      if(result==null)
      {
         tabDefContainer[ 0 ][ 0 ] = null;
         error.append("No metadata exists for out file!\n");
         logg.printError("No metadata exists for out file!\n");
      }
      else
      {
         try
         {
            // sizeUp raises Constants.MAXROWS, which also raises this limit, so reading continues
            // as long as each doubling happens in time.
            while (result.next() && Constants.MAXROWS-1 > row)
            {
               if (Constants.PRINT_ON_SCREEN) System.out.print("." + row);

               // Growing two rows before the limit keeps room for the null end marker written
               // after the loop at index row.
               if ( row >= Constants.MAXROWS - 2 )
               {
                  tabDefContainer = sizeUp( tabDefContainer, Constants.NOCOLS );
               }

// Minimum printed widths used only for the screen echo; with screen printing on, it needs at least
// Constants.NOCOLS entries.
int[] len = {6,8,8,6,1,2,1,6,6,4,4,1,1,9};

               // JDBC columns are numbered from 1, so column i lands in array column i - 1.
               for (int i = 1; i <= Constants.NOCOLS ; i++)
               {
                  // A NULL column becomes "".
                  String value = result.getString(i);
                  tabDefContainer[ row ][ i - 1 ]= (value == null) ? "" : value.trim();

                  if (Constants.PRINT_ON_SCREEN) 
                  {
							String val = tabDefContainer[ row ][ i - 1 ].trim();
							// Spaces are printed before a short value, so it ends right-aligned;
							// e.g. "AB" with width 6 prints four spaces then "AB".
							if (val.length() < len[i-1])
							{
								for (int j = val.length(); j < len[i-1]; j++)
								{
									System.out.print(" ");
								}
							}
                     	System.out.print(tabDefContainer[ row ][ i - 1 ].trim()+ "  ");
                  }
               }

               if (Constants.PRINT_ON_SCREEN) System.out.println();


               row++;

            }
         }
         catch (Exception e)
         {
            error.append(e);
            logg.printError(e.toString());
            e.printStackTrace();
            if (Constants.PRINT_ON_SCREEN) System.out.println("ERROR: displayResults, Exception "+currOUTFile+", "+e);
         }
         // The end marker that callers stop at; on an exception it is written after the last
         // complete row.
         tabDefContainer[ row ][ 0 ] = null;
         // "#BIG" in the first cell flags that reading stopped at the row limit.
         if (row == Constants.MAXROWS - 1)
         {
            tabDefContainer[ 0 ][ 0 ] = "#BIG";
         }

      }

      return tabDefContainer;
   }

   /**
    * Doubles the row count, e.g. 100 rows become 200, keeping the existing row arrays and adding
    * new empty rows after them.
    */
   private String[][] sizeUp( String[][] tabDef, int colSize )
   {
      int length = tabDef.length;
      int newLength = length * 2;

      if (Constants.PRINT_ON_SCREEN) System.out.println("resize from " + length + " to " + newLength + " rows");

      String[][] ret = new String[ newLength ][ colSize ];

      System.arraycopy( tabDef, 0, ret, 0, length );

      for ( int i = 0; i < length; i++)
      {
         ret[ i ] = tabDef[ i ];
      }

      // Constants.MAXROWS is changed globally, so every matrix built later starts at the larger
      // size.
      Constants.MAXROWS = newLength;

      return ret;
   }
   // ***********************************************************************************************************
   // Add reference file to vector if not already exist
   // ***********************************************************************************************************
   public void addReferenceFile(String refFile)
   {
      // contains uses equals, so a name already present is ignored and the order of first
      // insertion is kept.
      if (!refFiles.contains(refFile))
      {
         refFiles.addElement(refFile);
      }

   }


   // ***********************************************************************************************************
   // Add local variable to vector if not already exist
   // ***********************************************************************************************************
   public void addLocalVariable(Field field)
   {
      // Fields are matched by name only, so a second Field with a known name is dropped even if
      // its other data differ.
      boolean found = false;
      for (Enumeration en = localVariables.elements(); en.hasMoreElements();)
      {
         if (((Field)en.nextElement()).getName().equals(field.getName())) found = true;
      }

      if (!found) localVariables.addElement(field);


   }

   // ***********************************************************************************************************
   // Returns the name of the first printer file in the all formats,
   // which normnally is the name of the program without the 'O'
   // ***********************************************************************************************************
   public String getFirstPrinterFileName()
   {
      // Built from the program name, e.g. out file "PRG001X" gives "PRG001PF".
      return getCurrPgmName() + "PF";
   }

   // ***********************************************************************************************************
   // Returns the out file name
   // ***********************************************************************************************************
   public String getCurrOUTName()
   {
      return currOUTFile;
   }

   // ***********************************************************************************************************
   // Returns the name of the program without the 'O'
   // ***********************************************************************************************************
   public String getCurrPgmName()
   {
      // Takes the first six characters, so a shorter out file name throws
      // StringIndexOutOfBoundsException.
      return currOUTFile.substring(0,6);
   }

   // ***********************************************************************************************************
   // Sets the current out file name and
   // the IDS config if any IDS config path is used
   // ***********************************************************************************************************
   public void setCurrOUTName(String currOUTFile)
   {
      this.currOUTFile = currOUTFile;

      // With a config path, syid, cuno, vers and fsts for this out file are loaded under
      // "OUTDATA"; a null config leaves them unchanged.
      if (Constants.configPath != null)
      {
    	  PreparedStatement configStmt = IDSConfig.prepareConfigQuery(conn, Constants.schema, Constants.configPath);
 		  IDSConfig conf = IDSConfig.getConfigFromConfigPath(configStmt, currOUTFile, "OUTDATA");
		  // Query texts built after this point use the new values, so this call has to come before
		  // createMetaData.
		  if (conf != null) {
   		  Constants.syid = conf.syid;
		  Constants.cuno = conf.cuno;
		  Constants.vers = conf.vers;
		  Constants.fsts = conf.fsts;
		  }
      }
    
   }





   // ***********************************************************************************************************
   // * Returns the Logg
   // ***********************************************************************************************************
   public Logg getLogg()
   {
      return logg;
   }

   // ***********************************************************************************************************
   // Gets the prefix from the reference file
   // ***********************************************************************************************************
   public String getPrefix(String JDfile)
   {
      if (Constants.PRINT_ON_SCREEN) System.out.print("Get prefix for " + JDfile + "...->");

      // A cached file returns its stored prefix without touching the database.
      if (!prefixTable.containsKey(JDfile))
      {
         old_JDfile = JDfile;
         PreparedStatement st = null;

         try
         {
            // Each uncached lookup builds its query through createSyidCunoVers, which itself may
            // run several queries.
            st = conn.prepareStatement( jdFilesQuery_DBIDS(JDfile) );
            st.setString(1, JDfile);
            resultJDfiles = st.executeQuery();

            boolean hit = false;
            // Only the first row is read, i.e. the first in FISYID DESC, FICUNO DESC order.
            if (resultJDfiles.next())
            {
               hit = true;
               old_JDfilesPrefix = (resultJDfiles.getString(1)).trim();
               if (Constants.PRINT_ON_SCREEN) System.out.println(" '" + old_JDfilesPrefix + "'");
            }
            // Without a row the error is recorded, and old_JDfilesPrefix still holds the previous
            // prefix (or ""), which is then cached and returned for this file.
            if (!hit)
            {
               error.append("No metadata exists for reference file " + JDfile + ".\n");

               logg.printError("No metadata exists for reference file " + JDfile + ".\n");
            }

            prefixTable.put(JDfile, old_JDfilesPrefix);

            if (Constants.PRINT_ON_SCREEN) System.out.println("..." + old_JDfilesPrefix);
            return old_JDfilesPrefix;
         }
         catch (SQLException e)
         {
            error.append(e);
            logg.printError(e.toString());

            if (Constants.PRINT_ON_SCREEN)
            {
               System.out.println("MSGPF: " + e.toString());
               e.printStackTrace();
            }
         }
         finally
         {
            try
            {
               if (resultJDfiles != null) resultJDfiles.close();
               if (st != null) st.close();
            }
            catch (SQLException f)
            {
               error.append(f);
               logg.printError(f.toString());               
               f.printStackTrace();
            }
         }
         if (Constants.PRINT_ON_SCREEN) System.out.println("...null");

         // null is returned only after an SQL error; nothing is cached then, so a later call
         // queries again.
         return null;
      }

      if (Constants.PRINT_ON_SCREEN) System.out.println("..." + (String)prefixTable.get(JDfile));

      return (String)prefixTable.get(JDfile);

   }

   // ***********************************************************************************************************
   // Gets lines and events from TOPAGE
   // ***********************************************************************************************************
   public String[][] getEventMetaData(String formatName)
   {
      // Rows come back with five trimmed columns in the order of eventsQuery: OQPAGE, OQRFMT,
      // OQLSTN, OQLINN, OQLINT.
      ResultSet resultEvents = null;
      // Starts with room for 100 event rows and grows. The result is cut to the rows read, so no rows gives an empty
      // array, while null means an SQL error.
      String[][] result = new String[100][5];
      int counter;
      if (Constants.PRINT_ON_SCREEN) System.out.println("Get eventMetaData for " + formatName + "...");

      try
      {

         if (stmtEvents == null) stmtEvents = conn.prepareStatement(eventsQuery());
         stmtEvents.clearParameters();
         // Parameter 1 is the format name and parameter 2 the out file, matching the two
         // placeholders in eventsQuery.
         stmtEvents.setString(1, formatName);
         stmtEvents.setString(2, currOUTFile);


        counter = 0;
         resultEvents = stmtEvents.executeQuery();
         while (resultEvents.next())
         {
            // When the array is full it doubles; e.g. the 101st row grows it from 100 to 200 rows.
            if (counter == result.length)
            {
               String[][] bigger = new String[result.length * 2][5];
               System.arraycopy( result, 0, bigger, 0, counter );
               result = bigger;
            }
            for (int i = 0; i < 5; i++)
            {
               result[counter][i] = resultEvents.getString(i+1).trim();
            }
            counter++;
         }

         // The copy holds exactly the rows read, so the caller can use its length directly.
         String[][] tempResult = new String[counter][5];
         System.arraycopy( result, 0, tempResult, 0, counter );

         return tempResult;



      }

      catch (SQLException e)
      {
         error.append(e);
         logg.printError(e.toString());
         if (Constants.PRINT_ON_SCREEN)
         {
            System.out.println("Error in EventMetaData: " + e.toString());
            e.printStackTrace();
         }

      }
      finally
      {
         try
         {
            if (resultEvents != null) resultEvents.close();
         }
         catch (SQLException f)
         {
            error.append(f);
            logg.printError(f.toString());
            f.printStackTrace();
         }
      }

      // Reached only after an SQL error, since the try block returns on success.
      return null;

   }


   //new interface
   private String mediaTypeSupportQuery(String fileName)
   {
      // Counts TORECF formats of the program that have no TOPAGE row with the same keys; the left
      // join leaves OQRFMT null for those formats.
      String q = "SELECT count(*) FROM "+ Constants.schema + "TORECF TORECF  " +
                 "left outer join " + Constants.schema + "TOPAGE TOPAGE "+
                 "on TORECF.DOPGNM=TOPAGE.OQPGNM "+
                 "AND TORECF.DOSYID= TOPAGE.OQSYID "+
                 "AND TORECF.DOCUNO=TOPAGE.OQCUNO "+
                 "AND TORECF.DOVERS=TOPAGE.OQVERS "+
                 "AND TORECF.DOFSTS=TOPAGE.OQFSTS  "+
                 "and TORECF.DORFMT = TOPAGE.OQRFMT  "+
                 "WHERE  "+
                 "TORECF.DOPGNM=?  "+
                 "AND TORECF.DOSYID='"+Constants.syid+"' "+
                 "AND TORECF.DOCUNO='"+Constants.cuno+"'  "+
                 "AND TORECF.DOVERS="+Constants.vers+" "+
                 "AND TORECF.DOFSTS='"+Constants.fsts+"' "+
                 "AND TOPAGE.OQRFMT is null";

      return q;
   }


   private boolean checkMediaType(ResultSet result)
   {
      try
      {
         // Only a first column reading "0" gives true; any other count gives false.
         if (result.next())
         {
            String res = result.getString(1);
            if (res == null | res.equals("0"))
            {
               result.close();
               return true;
            }
         }
         result.close();         
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      return false;
   }


   // ***********************************************************************************************************
   // The query to get all metadata information about the 'out' file
   // ***********************************************************************************************************
   private String outFileQuery()
   {
      // The select order fixes the matrix columns read later: 1 is the printer file, 2 the format,
      // 3 the field and 10 the visible indicator; the last column is 'newEvent' when OQPAGE equals
      // OQRFMT.
      String q = "select distinct OVPGNM,DOSMNM,OVRFMT,OVFLDI,OVFLDT,OVFLDL,OVFLDP,OVRFIL,OVOFLD,OVECDE,OVVIND,OVIIND,DORFTP, " +
                 "case when OQPAGE=OQRFMT then 'newEvent' else 'newLine' end " +
                 "from " + Constants.schema + "TORFLD " +
                 "left outer join " + Constants.schema + "TORECF " +
                 "on (OVSYID=DOSYID " +
                 "and OVCUNO=DOCUNO " +
                 "and OVVERS=DOVERS " +
                 "and OVFSTS=DOFSTS " +
                 "and OVPGNM=DOPGNM " +
                 "and OVRFMT=DORFMT) " +
                 "left outer join " + Constants.schema + "TOPAGE " +
                 "on (OVSYID=OQSYID " +
                 "and OVCUNO=OQCUNO " +
                 "and OVVERS=OQVERS " +
                 "and OVFSTS=OQFSTS " +
                 "and OVPGNM=OQPGNM " +
                 "and OVRFMT=OQRFMT) " +
                 "where OVPGNM=? " +
                 "and OVSYID='" + Constants.syid + "' " +
                 "and OVCUNO='" + Constants.cuno + "' " +
                 "and OVVERS=" + Constants.vers + " " +
                 "and OVFSTS='" + Constants.fsts + "' ";

      if (Constants.PRINT_ON_SCREEN) System.out.println("outQueryFile:\n" + q );

      return q;
   }


   //*********DBCASE*********************************************************************************************
   // Gets the prefix from TDOCHL
   // ***********************************************************************************************************
   private String jdFilesQuery_DBCASE()
   {
      // The prefix is the first two characters of DHFLDI; rows match the exact syid and cuno,
      // either one blank, or both blank.
      String tmp = "select  SUBSTR(TDOCHL.DHFLDI, 1 , 2) , TDOCHL.DHSYID, TDOCHL.DHCUNO from " + Constants.schema + "TDOCHL " +
                   "where (TDOCHL.DHFTYP = 'F' or TDOCHL.DHFTYP = 'L')  " +
                   "and TDOCHL.DHFOBO = 1 " +
                   "and TDOCHL.DHFILE LIKE ? " +
                   "and ((TDOCHL.DHSYID = '" + Constants.syid + "' and TDOCHL.DHCUNO = '" + Constants.cuno + "' )" +
                   "or (TDOCHL.DHSYID = '" + Constants.syid + "' and TDOCHL.DHCUNO = '' )" +
                   "or (TDOCHL.DHSYID = '' and TDOCHL.DHCUNO = '" + Constants.cuno + "' )" +
                   "or (TDOCHL.DHSYID = '' and TDOCHL.DHCUNO = '' ))" +
                   "order by TDOCHL.DHSYID DESC, TDOCHL.DHCUNO DESC ";


      if (Constants.PRINT_ON_SCREEN) System.out.println("jdFilesQuery:\n" + tmp );

      return tmp;
   }


    // Looks up the logical view along the inherited syid/cuno/vers chain
    private String[][] createSyidCunoVers(String strLookUp, String idsschema, String syid, String cono, String vers)
    {
    	// With a config path, the matrix comes from the config and no query runs.
    	if (Constants.configPath != null)
    	{
        	return IDSConfig.getConfigStringMatrix(Constants.configPath);
    	}
 		
    	// This will effectively be returned after the query is executed
        String[][] matrix = null;
        ResultSet result = null;
        ////////////////////////////////////////////////////////////////////////
        // Create the query
        ////////////////////////////////////////////////////////////////////////
        String strSQL = "select TSSRCM, TSSYID, TSCUNO, TSVERS, TDFSTS from " + idsschema.toUpperCase() + "TSRCMA"
                      + " left join " + idsschema.toUpperCase() + "TSLOCA"
                      + " on TDSYID = TSSYID"
                      + " and TDCUNO = TSCUNO"
                      + " and TDVERS = TSVERS"
                      + " and TDSRCM = TSSRCM"
                      + " and TDCOTY = TSSRCT"
                      + " and TDCOST = TSSTAT"
                      + " left join " + idsschema.toUpperCase() + "TSVPTF"
                      + " on YYSYID = TDSYID"
                      + " and YYCUNO = TDCUNO"
                      + " and YYVERS = TDVERS"
                      + " and YYSTAT = '20'"
                      + " and YYPTFS = TDPTFS"
                      + " where ";
        String level1SQL = "(TSSYID = '" + syid.toUpperCase() + "'"
                         + " and TSCUNO = '" + cono.toUpperCase() + "'"
                         + " and TSVERS = " + vers.toUpperCase() + ""
                         + " and TSSRCT = 'LOGVIEW'"
                         + " and (TSSRCM = ?" ;
  

		level1SQL += ")";
       
        String tmpSQL1 = level1SQL;

     
        // Inheritance chain of syid/cuno/vers, starting with the given one
   	    String[] SYID = new String[30];
		// The chain arrays hold at most 30 entries, and counter indexes the entry being looked up.
		String[] CUNO = new String[30];
		int[] VERS = new int[30];

		// Entry 0 is the given syid/cuno/vers in upper case; vers must parse as an integer.
		SYID[0] = syid.toUpperCase();
		CUNO[0] = cono.toUpperCase();
		VERS[0] = Integer.parseInt(vers.toUpperCase());
		boolean hasMore = true;
    
		String negstrSQL = "";

		String strSQL2 = "select TVSID1, TVCUN1, TVVER1 from " + idsschema.toUpperCase() + "TSVERS"
          + " where TVSYID = ?"
          + " and TVCUNO = ?"
          + " and TVVERS = ?"
          + " and TVIHER = '1'" ;
		  		  
		try
		{
			PreparedStatement stmt = conn.prepareStatement(strSQL2);
			int counter = 0;
			
           if (Constants.PRINT_ON_SCREEN) System.out.println("LF cono/divi getter:"+ strSQL2 +" (syid/cuno)");

			// Each pass looks up the inheritance row (TVIHER '1') of the current entry and appends
			// its target as the next entry; the loop ends when no row is returned.
			do
			{
				if (Constants.PRINT_ON_SCREEN) System.out.println(SYID[counter]+"/"+CUNO[counter]+"/"+VERS[counter]);
								
				try
				{
					stmt.clearParameters();
					
		            
					//Sets blank instead of empty string          
                    if (SYID[counter].equals("")) SYID[counter] = " ";
                    // An empty value is bound as a single blank, and the blank is kept in the
                    // chain entry itself.
                    if (CUNO[counter].equals("")) CUNO[counter] = " ";
                  
					stmt.setString(1, SYID[counter]);
					stmt.setString(2, CUNO[counter]);
					stmt.setInt(3, VERS[counter]);
					result = stmt.executeQuery();
					// Only the first of the returned rows is used as the next entry.
					matrix = rS2Matrix(result,3,3);
				}
				catch(SQLException e)
				{
					matrix = null;
					System.out.println("ERROR in getWhere." + '\n' + e);
				} finally {
   					try
   					{
                  			if (result != null) result.close();
               			}
               			catch (SQLException f){}
				}

				// A null first cell means the lookup found nothing or failed, which ends the
				// chain.
				if(matrix != null && matrix[0][0] != null)
				{
				
					if (Constants.PRINT_ON_SCREEN)
					{
						System.out.println("SYID="+matrix[0][0]);
						System.out.println("CUNO="+matrix[0][1]);
						System.out.println("VERS="+matrix[0][2]);
						
					}


		            
					SYID[counter+1] = matrix[0][0];
					CUNO[counter+1] = matrix[0][1];
					VERS[counter+1] = Integer.parseInt(matrix[0][2]);
					hasMore = true;
				}
				else
				{ 
					hasMore = false;
				}
				counter++; 
			}while(hasMore);
			stmt.close();
		} 
		catch(SQLException f)
		{
		}
			// Builds one OR branch per chain entry; each branch after the first excludes TSSRCM
			// names already found as LOGVIEW at any earlier entry, so a name resolves at the first
			// level of the chain where it exists.
			int counter=0;		 
			
			while((CUNO[counter]) != null)
			{
			  
				negstrSQL = "";
			  
				for(int i=counter-1; i>=0; i--)
        		{
        			negstrSQL += " and TSSRCM not in";
        			negstrSQL += "(select TSSRCM from " + idsschema.toUpperCase() + "TSRCMA where ";
        			negstrSQL += "TSSYID = '" + SYID[i] + "'";
        			negstrSQL += " and TSCUNO = '" + CUNO[i] + "'";
        			negstrSQL += " and TSVERS = " + VERS[i] + "";
        			negstrSQL += " and TSSRCT = 'LOGVIEW')";
        		}

				
				tmpSQL1 = "(TSSYID = '" + SYID[counter] + "'" 
			   			+ " and TSCUNO = '" + CUNO[counter] + "'"
            			+ " and TSVERS = " + VERS[counter] + ""
            			+ " and (TSSRCT = 'LOGVIEW' or TSSRCT = 'TABLE')"
          				+ " and (TSSRCM = ?" ;
				tmpSQL1 = tmpSQL1 + ")";
				if (counter > 0) 
				{
				// Closes the previous branch before the next one; e.g. two entries give "(A... and
				// (TSSRCM = ?)) or (B... and (TSSRCM = ?) and TSSRCM not in (...A...)".
				strSQL = strSQL + ") or ";
				}
				strSQL = strSQL + tmpSQL1;
				if (counter > 0) strSQL = strSQL + negstrSQL;
				
				
				counter++;
			}
      	    
      	    // Closes the last open branch; the query has one placeholder per chain entry.
      	    strSQL = strSQL + ")";

           if (Constants.PRINT_ON_SCREEN)
              System.out.println("\n" + strSQL);

		  // Every placeholder is bound to the same searched name.
		  int lookUps = counter;
		  counter = 0;
		  try
		  { // SQL
			 PreparedStatement stmt = conn.prepareStatement(strSQL);
			 for (int i = 1; i <= lookUps; i++)
			 {
				stmt.setString(i, strLookUp);
			 }
			 result = stmt.executeQuery();
			 // Five columns in select order: TSSRCM, TSSYID, TSCUNO, TSVERS and TDFSTS.
			 matrix = rS2Matrix(result, 5, 5);
			 stmt.close();
		  }
		  catch(SQLException e)
		  {
			 System.out.println("ERROR in getCUNO getSYID or getVERS." + '\n' + "---------------" +
								strSQL + "-------------\n" + e);
		  } finally {
   					try
   					{
                  			if (result != null) result.close();
               			}
               			catch (SQLException f){}
		  }

			 
			
		  // This loop only echoes rows to the screen and stops at the null end marker.
		  while(matrix[counter][0] != null)
		  {
             if (Constants.PRINT_ON_SCREEN)
             {
                System.out.println(matrix[counter][0]+"  "+ matrix[counter][1]);
                System.out.println(matrix[counter][0]+"  "+ matrix[counter][2]);
                System.out.println(matrix[counter][0]+"  "+ matrix[counter][3]);
                System.out.println(matrix[counter][0]+"  "+ matrix[counter][4]);
             }
    		counter++;
		  }                      
		 
		 return matrix;		
    }
    
	
	   /**
	    * Same layout rules as createMatrix: noCols columns are read into rows of width colSize,
	    * NULL becomes "", and the end is marked by a null first cell, but errors are only printed.
	    */
	   public String[][] rS2Matrix(ResultSet result, int noCols, int colSize)
	   {
			String[][] tabDefContainer = new String[ Constants.MAXROWS ][ colSize ];
			int row=0;
			if(result==null)
			{
			tabDefContainer[ 0 ][ 0 ] = null;
			}
			else
			{
			try
			{
			   // Growth through sizeUp raises the shared Constants.MAXROWS, as in createMatrix.
			   while ((result.next()) && (Constants.MAXROWS-1 > row))
			   {

				if ( row >= Constants.MAXROWS - 2 )
				{
				   tabDefContainer = sizeUp( tabDefContainer, colSize );
				}

				for (int i = 1; i <= noCols ; i++)
				{
				   String value = result.getString(i);
				   tabDefContainer[ row ][ i - 1 ]= (value == null) ? "" : value.trim();
				}


			   row++;

			   }
			}
			catch(Exception e)
			{
			  e.printStackTrace();
			  System.out.println("ERROR: displayResults, Exception , "+e);

			}
			tabDefContainer[ row ][ 0 ] = null;
			if (row == Constants.MAXROWS - 1)
			{
			   tabDefContainer[ 0 ][ 0 ] = "#BIG";
			}

		 }

		 return tabDefContainer;
	   }
	   

	/**
	 * Follows the inheritance chain to its end and returns that syid, cuno and vers; e.g. A/B/11
	 * inheriting from C/D/11, which has no row, returns C, D, 11.
	 */
	private String[] getSYID_CUNO_VERS(String syid, String cuno, String vers)
	{
		String[] syid_cuno_vers = new String[3];

      //Get the where statement.
      String strSQL2 = "select TVSID1, TVCUN1, TVVER1 from " + Constants.schema.toUpperCase() + "TSVERS"
        + " where TVSYID = ?"
        + " and TVCUNO = ?"
        + " and TVVERS = ?"
        + " and TVIHER = '1'" ;
		  
    ResultSet result = null;
		int counter = 0;
    try
    {
      PreparedStatement stmt = conn.prepareStatement(strSQL2);
      try
      {
        // A key already visited ends the loop, so a chain that loops back returns the repeated
        // entry instead of querying forever.
        Vector visited = new Vector();
        while(true)
        {
				// Return if inherited from oneself
				syid_cuno_vers[0] = syid;
				syid_cuno_vers[1] = cuno;
				syid_cuno_vers[2] = vers;
				if (visited.contains(syid + "/" + cuno + "/" + vers)) break;
				visited.addElement(syid + "/" + cuno + "/" + vers);

          stmt.clearParameters();

          // The blank replaces an empty value only for binding, but it is also what is returned
          // when this entry ends the chain.
          if (syid.equals("")) syid = " ";
          if (cuno.equals("")) cuno = " ";
          stmt.setString(1, syid);
          stmt.setString(2, cuno);
          stmt.setInt(3, (Integer.parseInt(vers)));
          result = stmt.executeQuery();
      
				if(result.next())
				{
					syid = result.getString(1);
					cuno = result.getString(2);
					// vers is carried as text and parsed back to an int for the next query.
					vers = "" + result.getInt(3);
				}
				else 
				{
					syid_cuno_vers[0] = syid;
					syid_cuno_vers[1] = cuno;
					syid_cuno_vers[2] = vers;
					break;
				}
			}
      }
      catch(SQLException e)
      {
        System.out.println("ERROR in getWhere." + '\n' + e);
      } 
      finally 
      {
        try
        {
          if (result != null) result.close();
        }
        catch (SQLException f){}
      }
       
    } 
		catch(SQLException f)
		{
		} 
      
		// After an SQL error the entry set last is returned, starting with the given values.
		return syid_cuno_vers;		  
	}

   // ***********************************************************************************************************
   // Gets the prefix from TFINAM
   // ***********************************************************************************************************
   private String jdFilesQuery_DBIDS()
   {
   	  // Only syid and cuno of the chain end are used; the four OR branches pair the current and
   	  // inherited values in every combination.
   	  String[] syid_cuno = getSYID_CUNO_VERS(Constants.syid, Constants.cuno, Constants.vers);
   	
      String tmp = "select  FIPRFX , FISYID, FICUNO from " + Constants.schema + "TFINAM " +
                   "where FIFILE = ? " +
                   "and FIVERS = " + Constants.vers +
                   " and ((FISYID = '" + Constants.syid + "' and FICUNO = '" + Constants.cuno + "' )" +
                   " or (FISYID = '" + Constants.syid + "' and FICUNO = '" + syid_cuno[1] + "' )" +
                   " or (FISYID = '" + syid_cuno[0] + "' and FICUNO = '" + Constants.cuno + "' )" +
                   " or (FISYID = '" + syid_cuno[0] + "' and FICUNO = '" + syid_cuno[1] + "' ))" +
                   " order by FISYID DESC, FICUNO DESC ";

      if (Constants.PRINT_ON_SCREEN) System.out.println("jdFilesQuery_IDS:\n" + tmp );

      return tmp;
   }

    private String jdFilesQuery_DBIDS(String fileNamne)
    {
        // Each row of the lookup matrix adds one OR branch for its syid and cuno to the exact
        // current pair.
        String[][] syid_cuno =
            createSyidCunoVers(fileNamne, Constants.schema, Constants.syid, Constants.cuno, Constants.vers);
        String tmp =
            "select  FIPRFX , FISYID, FICUNO from " + Constants.schema +
            "TFINAM " + "where FIFILE = ? " + "and FIVERS = " +
            Constants.vers + " and ((FISYID = '" + Constants.syid +
            "' and FICUNO = '" +
            Constants.cuno + "' )";
        // Matrices with at most four columns take syid and cuno from columns 0 and 1; wider ones
        // from columns 1 and 2, which for the five-column lookup are TSSYID and TSCUNO.
        if (syid_cuno == null || syid_cuno[0].length <= 4)
        {
            for (int i = 0;
                 i < syid_cuno.length && syid_cuno[i][0] != null; i++)
            {
                tmp += "or (FISYID = '" + syid_cuno[i][0] +
                "' and FICUNO = '" +
                syid_cuno[i][1] + "' )";
            }
        }
        else
        {
            for (int i = 0;
                 i < syid_cuno.length && syid_cuno[i][0] != null; i++)
            {
                tmp += "or (FISYID = '" + syid_cuno[i][1] +
                "' and FICUNO = '" +
                syid_cuno[i][2] + "' )";
            }
        }
        // Closes the OR group; the descending order decides which row getPrefix reads first.
        tmp += ") order by FISYID DESC, FICUNO DESC ";

        if (Constants.PRINT_ON_SCREEN)
            System.out.println("jdFilesQuery_IDS:\n" + tmp);

        return tmp;
    }

   // ***********************************************************************************************************
   // * returns the query for the lines and events of a format in TOPAGE
   // ***********************************************************************************************************
   private String eventsQuery()
   {

      // The five selected columns match the five columns copied per row in getEventMetaData.
      String tmp="select OQPAGE,OQRFMT,OQLSTN,OQLINN,OQLINT from " + Constants.schema + "TOPAGE  "+
                 "where OQRFMT=?  "+
                 "and OQPGNM = ? "+
                 "and OQSYID='"+Constants.syid+"'  "+
                 "and OQCUNO='"+Constants.cuno+"'  "+
                 "and OQVERS="+Constants.vers+" "+
                 "and OQFSTS='"+Constants.fsts+"' ";

      if (Constants.PRINT_ON_SCREEN) System.out.println("jdFilesQuery_IDS:\n" + tmp );

      return tmp;
   }

   // ***********************************************************************************************************
   // The query to get all metadata information about the 'out' file
   // ***********************************************************************************************************
   private String outFileQuery_CASE()
   {
      // Builds 14 columns, or 15 with DSSEQN, in the order createMetaData and modifyMatrixForIND
      // index; the CASE expressions fill defaults such as 'A' for a blank DSDATP and ' 0' for an
      // empty DSNDEC.
      String q = "select DISTINCT substring(TSTMFD.DSFILE, 1, 6), TSTMFD.DSFILE, " + //0+1
                 " (case when substring(TSTMFD.DSFLDI, 2, 6) = 'ENDOFR' then 'LSTEND' " + // for done backward compatibility with dc-programs
                 " when substring(TSTMFD.DSFLDI, 2, 5) = 'THING' then 'NOTHING' " + //for done backward compatibility with dc-programs
                 "else TSTMFD.DSRFMT end) as DSRFMT, " + //2
                 " (case when TSTMFD.DSSUBR='COMESF' then 'NEWEVENT' " +
                 "when TSTMFD.DSFLDI like 'PXALPH%' then TSTMFD.DSOFLD " +
                 "else TSTMFD.DSFLDI end) DSFLDI, " + //3
                 " (case when TSTMFD.DSDATP =' ' then 'A' else TSTMFD.DSDATP end) DSDATP, " + //4
                 " (case when TSTMFD.DSDATP='P' then cast((TSTMFD.DSFLEN/2+1) as decimal(5,0)) " +
                 "else TSTMFD.DSFLEN end) as DSFLDB, " + //5
                 " (case when TSTMFD.DSNDEC ='' " +
                 " then ' 0' " +
                 "else TSTMFD.DSNDEC end) DSFLDP, " +  //6
                 "(case when TSTMFD.DSLIKE = '1' then ' ' " +
                 "when TSTMFD.DSFSRC='CDSLDA' then 'CDSLDA' " +
                 "when TSTMFD.DSDTST<>'0' then ' ' " +
                 "when substring(TSTMFD.DSFSRC, 7, 1)='J' then " +
                 "(case when substring(TSTMFD.DSFSRC, 8, 1)>'A' then TSTMFD.DSFSRC else substring(TSTMFD.DSFSRC, 1, 6) end) " +
                 "when substring(TSTMFD.DSFSRC, 1, 6)=substring(TSTMFD.DSFILE, 1, 6) then ' ' " +
                 "when TSTMFD.DSFSRC='' then ' ' " +
                 "else substring(TSTMFD.DSFSRC, 1, 6) end) DSRFIL, " + //7
                 "(case when TSTMFD.DSSUBR='COMESF' then 'NEWEVENT' " +
                 "when TSTMFD.DSFLDI like 'PXALPH%' then TSTMFD.DSOFLD " +
                 "when TSTMFD.DSFLDI not like 'PXALPH%' then (case when TSTMFD.DSOFLD <> '' then TSTMFD.DSOFLD " +
                 "else TSTMFD.DSFLDI end) " +
                 "else TSTMFD.DSFLDI end) DSOFLD, " + //8
                 " TSTMFD.DSECDE, " + //9
                 " ' ' as DSVIND, " + //10
                 "' ' as DSIIND, " + //11
                 "(case when EVENT.DSSUBR='COMESF' then 'H' else 'L' end) as DSRFTP," + //12
                  " (case when EVENT.DSSUBR='COMESF' then 'newEvent' else 'newLine' end) as PAGE"; //13

       // For any vers other than "11", DSSEQN is selected and added to ORDER BY; selecting it
       // keeps that ordering valid together with DISTINCT.
       if (!(Constants.vers.equals("11")))
      {
  	 
         q += ", TSTMFD.DSSEQN ";
      }
      
      // The self join finds the COMESF row of the same file and format; its presence makes DSRFTP
      // 'H' and the last column 'newEvent'.
      q += " from " + Constants.schema + "TSTMFD TSTMFD " +

          " left join " + Constants.schema + "TSTMFD EVENT" +
          " on(TSTMFD.DSFILE=EVENT.DSFILE ";

      q += " and TSTMFD.DSSYID=EVENT.DSSYID" +
          " and TSTMFD.DSCUNO=EVENT.DSCUNO" +
          " and TSTMFD.DSRFMT=EVENT.DSRFMT " +
          " and EVENT.DSSUBR='COMESF'" +
          " )" +


          " where TSTMFD.DSFILE like ? " +
          " and TSTMFD.DSFLDI <> '*TIME' " +
          " and TSTMFD.DSFLDI <> '*BLANK' " +
          " and TSTMFD.DSFLDI not like '*IN%' " +
          " and TSTMFD.DSFLDI not like '_ENDOFR%' " +
          " and TSTMFD.DSSYID = '" + Constants.syid + "'" +
          " and TSTMFD.DSCUNO = '" + Constants.cuno + "'" +
          " and TSTMFD.DSSUBR<>'COMESF'" +
          " order by DSRFMT,";
	           
          if (!(Constants.vers.equals("11")))
          {
          q += "TSTMFD.DSSEQN,";
       }
     
       q += "DSDATP, DSFLDI";

      if (Constants.PRINT_ON_SCREEN) System.out.println("outQueryFile:\n" + q );

      return q;
   }

   // ***********************************************************************************************************
   // The query to get all indikators information about the 'out' file
   // ***********************************************************************************************************
    private String indicatorQuery_CASE()
	{
        // Only rows with a non-empty DSFLIN are read; the order groups rows by file with syid and
        // cuno descending, which is what fixIndicators and getIndicator rely on.
        String tmp = "select  DISTINCT TSTMFO.DSFILE, TSTMFO.DSFLDI, TSTMFO.DSANOR, "+
                "TSTMFO.DSFLIN, TSTMFO.DSRFMT, TSTMFO.DSSYID, TSTMFO.DSCUNO " +
                "from "+Constants.schema+"TSTMFD TSTMFO where " +
                "( TSTMFO.DSFILE like ? ) " +
                "and TSTMFO.DSFLIN <> '' " +
				"order by  TSTMFO.DSFILE, TSTMFO.DSSYID DESC, TSTMFO.DSCUNO DESC, "+
                "TSTMFO.DSFLDI, TSTMFO.DSRFMT, TSTMFO.DSANOR";

     if (Constants.PRINT_ON_SCREEN) System.out.println("INDIKATORS ( \n" + tmp);
	 return tmp;
    } //end of indicatorQuery_CASE()


 

   // ***********************************************************************************************************
   // This part fixes the indicators
   // The indikators are saved in the table TSTMFD with a four character syntax,
   // optionally starting with 'N' and ending with '0' or '1'.
   // They are converted to conditions (IN.. or !IN..); only rows of the current syid/cuno
   // or of the same file as the previous row are written to the tab def. array.
   // ***********************************************************************************************************
   private String[][] fixIndicators(ResultSet result)
   {
      String[][] tabDefContainer = new String[ Constants.MAXROWS ][ noColIN ];
      int row=0;
      // The first row is kept only if its syid and cuno equal the configured ones, as check_FILE
      // starts as "".
      String check_CONO = Constants.cuno.toUpperCase();
      String check_SYID = Constants.syid.toUpperCase();
      String check_FILE = new String("");

          try
      {
         while (result.next() && Constants.MAXROWS-1 > row)
         {
          
                  String temp_CONO= result.getString(7).trim();
                  String temp_SYID= result.getString(6).trim();
                  String temp_FILE= result.getString(1).trim();
                  
          
            // After the first row, a row is kept when it has the same file as the row before or
            // the same syid and cuno; the values of skipped rows still become the new comparison
            // values.
            if ((check_CONO.equals(temp_CONO) && check_SYID.equals(temp_SYID)) ||
                (check_FILE.equals(temp_FILE)))   //if equality between query rows
            {
             //note that IDS doesn't have CONO, SYID, so these might be empty ('' or '   ')
                tabDefContainer[row][MetaData.colDSFILE]=temp_FILE;
                tabDefContainer[row][MetaData.colDSCONO]=temp_CONO;
                tabDefContainer[row][MetaData.colDSSYID]=temp_SYID;

                tabDefContainer[row][MetaData.colDSFLDI]=result.getString(2).trim();
                tabDefContainer[row][MetaData.colDSANOR]=result.getString(3).trim();
                tabDefContainer[row][MetaData.colDSRFMT]=result.getString(5).trim();

                // E.g. "12A1" gives "IN12", "12A0" gives "!IN12", "N120" gives "IN12" and "N121"
                // gives "!IN12"; a four-character value ending in any other character leaves the
                // cell null.
                String temp = result.getString(4).trim();
                //here we handle our shortened indicator syntax from query.
                if (temp.length() == 4) //ev. replace with constant
                {
                    if(temp.charAt(temp.length()-1) == '0' && temp.charAt(0) != 'N')
                    {
                        tabDefContainer[row][MetaData.colDSINDI]="!IN"+
                                temp.substring(0,2);
                    }
                    else if(temp.charAt(temp.length()-1) == '1' && temp.charAt(0) != 'N')
                    {
                        tabDefContainer[row][MetaData.colDSINDI]="IN"+
                                temp.substring(0,2);
                    }
                    else if(temp.charAt(temp.length()-1) == '0' && temp.charAt(0) == 'N')
                    {
                        tabDefContainer[row][MetaData.colDSINDI]="IN"+
                                temp.substring(1,3);
                    }
                    else if(temp.charAt(temp.length()-1) == '1' && temp.charAt(0) == 'N')
                    {
                        tabDefContainer[row][MetaData.colDSINDI]="!IN"+
                                temp.substring(1,3);
                    }


                }
                else
                {
                    //String of unknown syntax
                    tabDefContainer[row][MetaData.colDSINDI]="//Indikator for " + tabDefContainer[row][MetaData.colDSFLDI] + " is wrong formated!";

                   // The condition cell gets a comment text instead of a condition, so generated
                   // code shows the bad value while the error is logged.
                   logg.printError("Format error in indikator for " + tabDefContainer[row][MetaData.colDSFLDI]);
                }
                row++;

            }
          check_FILE = temp_FILE;
          check_CONO = temp_CONO;
          check_SYID = temp_SYID;

         } // while (result.next()) SLUT
      }
      catch(Exception e)
      {
		   logg.printError("displayResults, Exception "+currOUTFile+", "+e);
        
     	 System.out.println("displayResults, Exception "+currOUTFile+", "+e);
         e.printStackTrace();
      }

      // End marker for getIndicator, which stops at a null first cell.
      tabDefContainer[ row ][ 0 ] = null;
      if (row == Constants.MAXROWS - 1)
      {
         tabDefContainer[ 0 ][ 0 ] = "#BIG";
      }

      return tabDefContainer;
   }
    private String[][] modifyMatrixForIND (String[][] matrix, String[][] indMatrix)
	{
		// Each row is matched by printer file (column 1), format (column 2) and field (column 3),
		// one scan of the indicator matrix per row.
		for (int i = 0; i < matrix.length && matrix[i][0] != null; i++)
            {


									// Column 10 of each out-file row, the visible condition, is
									// replaced by the indicator condition, or by "" when no
									// indicator row matches.
									matrix[i][10] = getIndicator(indMatrix, matrix[i][3], matrix[i][2], matrix[i][1]);

			}
			return matrix;
	}

   // ***********************************************************************************************************
   // * Builds the indicator condition for a field from the indicator matrix,
   // * connected by prtFile==row[file], format==row[format] and field==row[field]
   // * else returns an empty String("")
   // ***********************************************************************************************************
    public static String getIndicator(String[][] ind,String field,String format,String prtFile)
    {

        StringBuffer getIN = new StringBuffer(""); // now with buffer
        int row = 0;
        boolean firstTime = true;
 		


		 {
			 

			 // First search until the first format like that
			  while(ind[row][0] != null && (!prtFile.equals(ind[row][0])
									|| !format.equals(ind[row][4]) || !field.equals(ind[row][1])))

            {

              // Skips rows until one matches all three of printer file, format and field, or the
              // end marker is reached.
              row++;

            }
			// and building the condition string from the matching rows
			while(ind[row][0] != null && prtFile.equals(ind[row][0])
					  && format.equals(ind[row][4]) && field.equals(ind[row][1]))

            {
				// The operator is taken from the row being appended: "A" gives &&, anything else
				// ||, and the first row's value is ignored; e.g. IN12, then !IN13 with "A", then
				// IN14 with "O" gives "IN12 && !IN13 || IN14".
				if(!firstTime)
				{
					if(ind[row][2].equals("A")) //anor is a synonym for andor!
					{
					getIN.append(" && ");
					}
					else
			    	{
			    	getIN.append(" || ");
               		}

				}
				getIN.append(ind[row][3]);

				firstTime = false;
                // Only the first consecutive run of matching rows is used; later matches after a
                // non-matching row are not read.
                row++;

            }
		}
		// An empty string when no row matched, which is what modifyMatrixForIND stores in column
		// 10.
		return getIN.toString();
	}
}
