/*
 * Loads the field, key, join and select/omit definitions of one table at a time from a metadata
 * database over JDBC-ODBC and keeps them as null-terminated string matrices for a code generator.
 * The constructor opens a connection and prepares statements for one of two SQL dialects, chosen
 * by the IDS flag. reloadMeta, or reloadMPDMOPMeta for a set of referenced files, then fills
 * matrixSO, matrixPFkol, matrixLF and matrixJF in that order, and each stage reads what the
 * previous one left. In IDS mode, buildLogicalFileGetterSQL or its config-path variant must first
 * fill the per-file SYID/CUNO/VERS/FSTS hashtables, because every IDS query builder inlines values
 * from them. Every matrix ends at the first row whose column 0 is null, and Constants.MAXROWS,
 * shared through a static field, sets its size and grows when sizeUp doubles a matrix.
 */
package tools.generator.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import mvx.util.KQLOG;

/**
 * The matrix getters read whatever the most recent reloadMeta or reloadMPDMOPMeta call left, so
 * one instance describes one file at a time and each reload replaces what earlier callers saw.
 */
public class MetaDataIDS implements MetaData {
	/**
	 * Static, so every instance reports the same string through getVersion.
	 */
	public static String version="12.4.0";

	public String getVersion() {
		return version;
	}

	//**********FIELDS********************************************************************************************

	final boolean PRINT_ON_SCREEN = Constants.PrintOnScreen;
	/**
	 * Key rows of the logical files, seven columns as read by rS2Matrix: view or file name (cut to
	 * its two-character suffix by trimmaMLF), key field, key sequence or index, unique flag, key
	 * number, join flag and a numeric code.
	 */
	private  String[][] matrixLF;
	/**
	 * Field matrix, 18 columns wide. Columns 0 to 5 hold file, field id, type, length, digits and
	 * decimals, column 8 the sequence, 9 and 10 a source or reference file and field, 11 the java
	 * type code from addJavaTypes and 12 the name suffix from addColFldiSuffix.
	 */
	public   String[][] matrixPFkol;
	/**
	 * Join definitions, six columns per row, loaded only when the field matrix holds more than one
	 * file block.
	 */
	private  String[][] matrixJF;
	/**
	 * Select/omit rules, six columns per row; in IDS mode SelectOmitForIds drops timestamp rows
	 * and recodes column 2.
	 */
	private  String[][] matrixSO;
	/**
	 * matrixPFkol split into blocks by file name: the first index is the block (0 is the first
	 * file of the matrix), the second the row, the third the column; a null row ends each block.
	 */
	private  String[][][] multipleMeta;
        /**
         * Four values from the first matching TFINAM row; only the IDS branch of reloadMeta
         * assigns it, so it stays null in the other mode and when no row matched.
         */
        private  String[] functionProgramsMetadata = null;
	public   MDBLogg logg;
	/**
	 * Connection opened by the constructor; every prepared statement and the IDS query builders
	 * run on it, while reloadMPDMOPMeta, getAllJoinFiles and getTable open connections of their
	 * own.
	 */
	private  Connection conn;

	private String currPFName ;
	private String syid="";
	private String cono="";
	/**
	 * SYID and CUNO of the current file, taken from the selection on each reloadMeta; an empty
	 * value is replaced by a single space before it is bound or inlined.
	 */
	private String syidPF="";
	private String cunoPF="";
	private String vers="";
	private String fsts="";
	/**
	 * Inserted directly in front of every IDS table name after upper-casing, so it has to carry
	 * its own trailing separator: a value "lib." gives "LIB.TFIFLD".
	 */
	private String idsschema="";
	private String syidTest="";
	private String conoTest="";
	/**
	 * Sequence number (column 8) of the last row addJavaTypes typed; trimmaMLF gives a generated
	 * timestamp field the sequence maxFobo+1.
	 */
	private int maxFobo=0;
	private boolean isMoreFiles;

	//**********ResultSet
	ResultSet resultPF=null,
	resultLF=null,
	resultJF=null,
	resultSO=null,
	resultJD=null,
	resultFTYP=null;

	//**********PreparedStatements
	PreparedStatement stmtPF,
	                  stmtPF2,
	                  stmtLF,
	                  stmtJF, stmtGen,
	                  stmtSO,
	                  stmtJD,
	                  stmtFTYP;
        /**
         * The IDS statements are plain Statements because their SQL text is rebuilt for every file
         * with the lookup-table values inlined, so there is nothing fixed to prepare.
         */
        Statement stmtPF_Not_Prepared, stmtPFIDS, stmtLFIDS, stmtJFIDS, stmtSOIDS, stmtJDIDS, stmtFunctionProgsMetadata;
	/**
	 * Set by trimmaMLF when the first logical file suffix is J followed by a digit; reloadMeta
	 * copies it into isJoinFile when the field matrix holds only one file block.
	 */
	private boolean onlyJoin=false;
	private boolean isJoinFile=false;
	/**
	 * Set by trimmaMLF when the file has no logical files and its own name ends in J plus a letter
	 * A to Z other than W; no timestamp field is then added.
	 */
	private boolean JDFile=false;
	/**
	 * True only after reloadMPDMOPMeta; it makes getMPF read matrixPFkol directly, makes getMJF
	 * and getMultFile return null, and raises the constant seventh column of the IDS key query
	 * from 1 to 2.
	 */
	private boolean isLF_nPF=false;
	/**
	 * Reset by addJavaTypes and set by getJavaType whenever a field has type V.
	 */
	private boolean containsBLOB=false;
	/**
	 * Set once in the constructor; it picks the credentials, which statements exist and which SQL
	 * dialect every later load uses.
	 */
	private boolean isIDS = false;

	//	**********CONSTRUCTOR***************************************************************************************
	public static long superTime = System.currentTimeMillis();
	public static long time;
	private String database = "";

	/**
	 * Copies the selection values used when SQL is built, opens the shared connection with the IDS
	 * or the standard credentials, and creates the statements that reloadMeta and
	 * getFileTypeDescription reuse for every file.
	 */
	public MetaDataIDS(MDBLogg inLogg, String database, Tables chosenTables, boolean IDS){
		this.database = database;
                isIDS = IDS;
		logg =inLogg;
		currPFName = chosenTables.getCurrPFName();
		syid = chosenTables.getSyid();
		cono = chosenTables.getCono();
		vers = chosenTables.getVers();
		fsts = chosenTables.getFsts();
		idsschema = chosenTables.getIdsschema();

		try{
			if(IDS){
				conn = DriverManager.getConnection("JDBC:ODBC:" + database, Constants.userIDS, Constants.passwordIDS);
			}else {
			  conn = DriverManager.getConnection("JDBC:ODBC:" + database, Constants.user, Constants.password);
			}
			if(PRINT_ON_SCREEN) System.out.println("preparing statements");
                        // stmtJD is prepared only in the non-IDS branch; its one user,
                        // replaceFLDB, runs only when column 15 of the field matrix is set, and
                        // the IDS matrix builders never fill that column.
                        if(isIDS) {
                                stmtPFIDS = conn.createStatement();
                                stmtLFIDS = conn.createStatement();
                                stmtJFIDS = conn.createStatement();
                                stmtSOIDS = conn.createStatement();
                                stmtFunctionProgsMetadata = conn.createStatement();
                                stmtFTYP=conn.prepareStatement(fileTypeIDS());
                        }
			else {
                                // The non-IDS SQL text depends only on the constructor's SYID and
                                // CONO, which are inlined now, so per-file values are bound later
                                // through the ? parameters.
                                stmtPF=conn.prepareStatement(buildSQLqPFDef_PFSyidCuno());
                                stmtLF=conn.prepareStatement(buildSQLqLFDef());
				stmtJF=conn.prepareStatement(buildSQLqJFDef());
				stmtSO=conn.prepareStatement(buildSQLqSODef());
				stmtJD=conn.prepareStatement(buildSQLqForJD());
				stmtFTYP=conn.prepareStatement(fileType());
			}
			if(PRINT_ON_SCREEN) System.out.println("Statements prepared");
		}catch (SQLException e){
			logg.Eprintln("ERROR" + chosenTables.getCurrPFName() +e.toString());
			if(PRINT_ON_SCREEN) System.out.println("ERROR: constructor: " + e);
		}
	}

	/**
	 * Set by checkMatrix when the field matrix is empty; reloadMeta returns it when every stage
	 * ran without an SQL failure.
	 */
	private boolean errorInMetaData=false;

	//**********RELOAD********************************************************************************************
	public boolean reloadMeta(Tables chosenTables){
	    String[] joins=null;
		// syidCunoFstsQueryForLF adds one clause per key of syidLFTable, so entries from the
		// previous file would otherwise pull its views into this file's IDS queries.
		joinLFVector.removeAllElements();
		syidLFTable.clear();
		cunoLFTable.clear();
		versLFTable.clear();
		fstsLFTable.clear();
		syidTable.clear();
		cunoTable.clear();
		versTable.clear();
		errorInMetaData=false;
		isLF_nPF = false;
		isMoreFiles = false;
		currPFName = chosenTables.getCurrPFName();
		syidPF =chosenTables.getSyidPF();
		cunoPF =chosenTables.getCunoPF();
		ResultSet resultat = null;
		ResultSet rsetProgsMetadata;

		String pf_query, pf_join;
		String[][] delResultat = null;
		String[] joinLfs;

		// sizeUp may have doubled MAXROWS while the previous file was loaded; every file starts
		// again from the configured size.
		Constants.MAXROWS=Constants.StartMAXROWS;

		// An empty SYID or CUNO is used as a single space, the same substitution the inheritance
		// lookups make.
		if(syidPF.equals("")) {syidPF=" ";}
		if(cunoPF.equals("")) {cunoPF=" ";}

		if(PRINT_ON_SCREEN) System.out.println("fileName = " + currPFName);

                // The joined files are found first so that the lookup tables also get versions for
                // them; which builder fills the tables depends on whether a config path of
                // explicit SYID,CUNO,VERS,FSTS layers is set.
                if(isIDS) {
                    joins=getAllJoinFiles(currPFName);
                    if(Constants.configPath == null) {
                        buildLogicalFileGetterSQL(currPFName, joins);
                    }
                    else {
                        buildLogicalFileGetterSQLfromConfigPath(Constants.configPath, currPFName, joins);
                    }
                }

                try {

			if(isIDS) {
                                resultSO = stmtSOIDS.executeQuery(buildSQLqSODefIDS_SyidCuno(currPFName));
			} else {
				stmtSO.clearParameters();
				if(Constants.PrintOnScreen) {
					System.out.println("syidPF='" + syidPF+"'");
					System.out.println("cunoPF='" + cunoPF+"'");
					System.out.println("syid='" + syid+"'");
					System.out.println("cuno='" + cono + "'");
					System.out.println("currPFName:'" + currPFName + "'");
				}
				// The trailing % makes LIKE match every file whose name starts with the table
				// name: "ABCDEF" matches ABCDEF, ABCDEF10 and ABCDEFJA.
				stmtSO.setString(1, currPFName + '%');
				resultSO=stmtSO.executeQuery();
			}
			// Six columns are read in both modes; the IDS query's seventh column only serves its
			// ORDER BY.
			matrixSO=rS2Matrix(resultSO, 6, 6);
			if(isIDS) {matrixSO = SelectOmitForIds(matrixSO);}
		}catch (SQLException e){
			if(PRINT_ON_SCREEN) System.out.println("MSGSO: "+ e.toString());
			logg.Eprintln("Select/Omit error: " + chosenTables.getCurrPFName() +e.toString());
			return true;
		}finally{
			try {
				if(resultSO!=null)resultSO.close();
			}catch (SQLException f){}//ignore
		}

		try{
                            if(isIDS) {
				// IDS fields come from two queries: PF_Query for the table's own fields, then
				// PF_Join_Query for the fields of its join views; the two results are merged.
				pf_query = PF_Query(currPFName);

				resultPF   = stmtPFIDS.executeQuery(pf_query);
				resultat = resultPF;

				String[][] resultat2;
				resultat2 = createNewQueryMatrix(currPFName, resultat);
				delResultat = null;

				matrixPFkol = resultat2;
				joinLfs = getAllJoinLogicalFiles();
				// When no join view is known, resultPF still refers to the base result set that
				// createNewQueryMatrix has already read, and the merge below runs only if that
				// yields a row.
				if(joinLfs.length > 0){
					pf_join = PF_Join_Query(currPFName, joins, joinLfs);
					resultPF = stmtPFIDS.executeQuery(pf_join);
				}
				resultat = resultPF;
				delResultat =createNewJoinQueryMatrix(resultat);

				if(delResultat[0][0] != null){
					//**************** merge the matrix's
					matrixPFkol=mergeMatrix(matrixPFkol, delResultat);
				}

                            // Looked up with the SYID/CUNO of the PF and the selection's version,
                            // not the constructor values.
                            String FunctionProgramsMetadataQuery =
                                    getFunctionProgramsMetadataQuery(currPFName, syidPF, cunoPF, chosenTables.getVers());
                            if(PRINT_ON_SCREEN) {
                                System.out.println("FunctionProgramsMetadataQuery:" + "\n" + FunctionProgramsMetadataQuery);
                                System.out.println("***************************");
                            }
                            functionProgramsMetadata = null;
                            rsetProgsMetadata = stmtFunctionProgsMetadata.executeQuery(FunctionProgramsMetadataQuery);
                            // Only the first row is kept, as a four-value array.
                            if(rsetProgsMetadata.next()) {
                                functionProgramsMetadata = new String[4];
                                functionProgramsMetadata[0] = rsetProgsMetadata.getString(1);
                                functionProgramsMetadata[1] = rsetProgsMetadata.getString(2);
                                functionProgramsMetadata[2] = rsetProgsMetadata.getString(3);
                                functionProgramsMetadata[3] = rsetProgsMetadata.getString(4);
                            }
			}else{
                                stmtPF.clearParameters();
				stmtPF.setString(1,syidPF);
				stmtPF.setString(2,cunoPF);
				// Names longer than 9 characters are bound exactly; shorter ones get a trailing %,
				// so "ABCDEF" also matches its logical files such as ABCDEF10.
				if(currPFName.length()>9){
					stmtPF.setString(3,currPFName);
				}else{
					stmtPF.setString(3,currPFName + '%');
				}

                                resultPF=stmtPF.executeQuery();

                                // Sixteen query columns go into 18-wide rows, leaving columns 16
                                // and 17 free in this path.
                                matrixPFkol=rS2Matrix(resultPF, 16, 18);
			}

			// addJavaTypes must run before checkMatrix: checkMatrix turns blank columns into null,
			// and getJavaType calls charAt on the type column.
			matrixPFkol=addJavaTypes(matrixPFkol);

			matrixPFkol=addColFldiSuffix(matrixPFkol);

			matrixPFkol=checkMatrix(matrixPFkol);

			// Drops a row whose field id equals that of the row kept just before it, so only
			// adjacent duplicates go: field ids A, A, B, A become A, B, A.
			matrixPFkol = removeDuplicateRows(matrixPFkol,1);// 1 = DHFLDI

			 // Column 15 is checked on the first row only; replaceFLDB then checks every row.
			 if(matrixPFkol[0][15] != null && !matrixPFkol[0][15].equals("null")) {
				 matrixPFkol=replaceFLDB(matrixPFkol);
			 }

			// Built here so that getMPF, which reads block 0, works while trimmaMLF runs.
			multipleMeta=getMultipleMeta(matrixPFkol, 18);//18=noColPF.

		}catch (SQLException e){
			if(PRINT_ON_SCREEN) System.out.println("MSGPF: " + e.toString());
			logg.Eprintln("ERROR" +chosenTables.getCurrPFName() + e.toString());
			return true;
		}finally {
			try {
				if(resultPF!=null)resultPF.close();
			}catch (SQLException f){}//ignore
		}

		try
	  	{
                    if(isIDS)
                    {
                        // The IDS key query covers every name recorded in the lookup tables, that
                        // is the table and the views and files found for it.
                        resultLF=stmtLFIDS.executeQuery(buildSQLqLFDefIDS_SyidCuno_12_1_8(currPFName));
                    }
                    else
                    {
                        stmtLF.clearParameters();
                        if(currPFName.length()>9){
                            stmtLF.setString(1,currPFName);
                        }else{
                            stmtLF.setString(1,currPFName + '%');
                        }
                        resultLF=stmtLF.executeQuery();
                    }
                    // Exception rather than SQLException, so runtime exceptions from trimmaMLF,
                    // which indexes into matrixPFkol, also end the load with true.
                    matrixLF = rS2Matrix(resultLF,  7, 7);
                    matrixLF = trimmaMLF(matrixLF);
	    }
	    catch (Exception  e)
	    {
		    if(PRINT_ON_SCREEN) System.out.println("MSGLF: " + e.toString());
		    logg.Eprintln("ERROR" +chosenTables.getCurrPFName() + e.toString());
		    return true;
	    }
	    finally
	    {
		    try{
			    if(resultLF!=null)resultLF.close();
		    }catch (SQLException f){return true;}
	    }

		// Rebuilt because trimmaMLF may have appended a timestamp field to matrixPFkol through
		// setRowLastInPF.
		multipleMeta=getMultipleMeta(matrixPFkol, 18);//18=noColPF.

		// A non-null first row in block 1 means the field matrix holds rows of more than one file
		// name, which is what marks a join file here.
		if(multipleMeta[1][0][0]!=null){
			isJoinFile=true;
			System.out.print(" is a join file");

		    // Clears the shared Constants.temp_HighPreformance flag for every later use, not only
		    // for this file.
		    Constants.temp_HighPreformance = false;

			try {
				if(isIDS){
					resultJF=stmtJFIDS.executeQuery(buildSQLqJFDefIDS_SyidCuno(currPFName));
				}else{
					stmtJF.clearParameters();
					if(currPFName.length()>9){
						 // Bound with the first file name of the field matrix, upper-cased and
						 // trimmed, using the same length rule as the field query.
						 stmtJF.setString(1,getMPF(0,0).toUpperCase().trim());
					 }else{
						 stmtJF.setString(1,getMPF(0,0).toUpperCase().trim() + '%');
					 }
					resultJF=stmtJF.executeQuery();
				}
				matrixJF=rS2Matrix(resultJF, 6, 6);
			}catch (SQLException e){System.out.println("MSGJF: " + e.toString());
				logg.Eprintln("ERROR" +chosenTables.getCurrPFName() +e.toString());
				return true;
			}finally{
				try {
					if(resultJF!=null)resultJF.close();
				}catch (SQLException f){return true;}
			}
		}else{
		    // With a single file block the flag follows onlyJoin, which trimmaMLF has just set.
		    isJoinFile=onlyJoin;
		}

		 return errorInMetaData;

	}
	//////////////////////////////////////end of reloadMeta

    private boolean bigger(String nameA, String nameB, int fileNameLength)
    {
            if(nameA == null) return false;
            else if(nameB == null || fileNameLength == nameA.length()) return true;
            else
            {
                    String aSuff = nameA.substring(nameA.length() - 2);
                    String bSuff = nameB.substring(nameB.length() - 2);
                    // J is mapped to 'Ö' (char 214), which compares greater than any ASCII letter
                    // or digit, so J suffixes sort last: "10" against "JA" compares '1' with 'Ö'
                    // and returns true.
                    aSuff = aSuff.replace('J', 'Ö');
                    bSuff = bSuff.replace('J', 'Ö');
                    if(aSuff.charAt(0) > bSuff.charAt(0)) return false;
                    else if(aSuff.charAt(0) < bSuff.charAt(0)) return true;
                    else if(aSuff.charAt(1) >= bSuff.charAt(1)) return false;
                    else if(aSuff.charAt(1) < bSuff.charAt(1)) return true;
                    else return false;
            }
    }

    /**
     * Merges the base fields with the join-view fields. nameA is always a base row, and base rows
     * carry the base file name, whose length equals fileNameLen, so every base row comes first and
     * the join rows follow in query order. Rows are shared by reference, not copied.
     */
    private String[][] mergeMatrix(String[][] matrixPFkol, String[][] delResultat)
    {

            if(matrixPFkol==null || matrixPFkol[0][0]==null){return delResultat;}

            // Counts the rows before the terminator; the result has room for them plus every row
            // slot of delResultat, so its terminator row always fits.
            int cma=0; for(;matrixPFkol[cma][0]!=null;cma++);

            String newMatrix[][]=new String[cma+delResultat.length][];
            int c1=0; int c2=0;
            boolean finished=false;
            int fileNameLen = matrixPFkol[0][0].length();
            for(int c=0;c<newMatrix.length;c++)
            {
                    // When both inputs reach their terminators, the null row of delResultat is
                    // copied as the result's terminator and the loop ends.
                    if(matrixPFkol[c1][0] == null && delResultat[c2][0] == null)
                    {
                            newMatrix[c] = delResultat[c2++];
                            break;
                    }
                    else if(bigger(matrixPFkol[c1][0], delResultat[c2][0], fileNameLen)) newMatrix[c] = matrixPFkol[c1++];
                    else newMatrix[c] = delResultat[c2++];
            }
            return newMatrix;
    }

  /**
   * For each row with a column 15 value, reads length, digits and decimals of that referenced
   * file's field through stmtJD and writes them into columns 3 to 5. Only the first result row is
   * used; the query sorts SYID and CUNO descending, so blank, generic rows come after specific
   * ones. A failure is logged and the loop continues with the next row.
   */
  private String[][] replaceFLDB(String[][] matrixJD){
    for(int rowPF=0;matrixJD[rowPF][0]!=null;rowPF++){
		if(matrixJD[rowPF][15] != null && !matrixJD[rowPF][15].equals("null")) {
			try {
				stmtJD.setString(1,matrixJD[rowPF][15] + '%');
				stmtJD.setString(2,matrixJD[rowPF][1] + '%');//FLDI
				resultJD=stmtJD.executeQuery();
				if(resultJD.next()) {
					for(int i=1;i<=3;i++){
						matrixJD[rowPF][2+i]=resultJD.getString(i).trim();
					}
				}
			}
			catch (Exception e){
				logg.Eprintln("ERROR: displayResults, Exception " + currPFName + ", " + e);
				e.printStackTrace();
				if(PRINT_ON_SCREEN) System.out.println("ERROR: displayResults, Exception " + currPFName + ", " + e);
		   	}
			finally
			{
				try{if(resultJD!=null)resultJD.close();}catch (SQLException f){} //ignore
			}
		}
	} return matrixJD;
  }

  /**
   * Loads the fields of several referenced files at once. isLF_nPF is set so that the getters read
   * matrixPFkol directly and skip multipleMeta. It loads select/omit rules, then the fields on a
   * separate connection, then the key rows, and no join definitions. A connection or field-query
   * failure ends the JVM through System.exit(1); select/omit and key failures are only logged.
   */
  public  void reloadMPDMOPMeta(Tables chosenTables, String database, String[] refFiles){
	Constants.temp_HighPreformance=  false;
	isLF_nPF=  true;
	isMoreFiles= false;

	currPFName=chosenTables.getCurrPFName();

	ResultSet MPDMOPrs=null;
	Statement sMPDMOP;

	//******************SO
        Connection conn = null;
        // Unlike reloadMeta, this does not clear the lookup tables first and does not consult the
        // config path.
        if(isIDS) buildLogicalFileGetterSQL(currPFName, getAllJoinFiles(currPFName));
	try{
		if(isIDS) {
                    resultSO = stmtSOIDS.executeQuery(buildSQLqSODefIDS_SyidCuno(currPFName));
		} else {
			stmtSO.clearParameters();
			if(Constants.PrintOnScreen){
				System.out.println("syidPF='" + syidPF + "'");
				System.out.println("cunoPF='" + cunoPF + "'");
				System.out.println("currPFName:'" + currPFName + "'");
			}
			stmtSO.setString(1, currPFName + '%');
			resultSO=stmtSO.executeQuery();
		}
		matrixSO=rS2Matrix(resultSO,  6,  6);
                if(isIDS) {matrixSO = SelectOmitForIds(matrixSO);}
	}
	catch (SQLException e){
		if(PRINT_ON_SCREEN) System.out.println("MSGSO: " + e.toString());
		logg.Eprintln("Select/Omit error: " + chosenTables.getCurrPFName() + e.toString());
	}
	finally{
		try {if(resultSO!=null)resultSO.close();}catch (SQLException f){}//ignore
	}

	try
	{
		// A separate connection is opened for the field query and closed in the finally block
		// below; the constructor's connection stays open.
		if(PRINT_ON_SCREEN) System.out.println("Waiting for connection");
		if(isIDS){
			conn = DriverManager.getConnection("JDBC:ODBC:" + database, Constants.userIDS, Constants.passwordIDS);
		}else{
			conn = DriverManager.getConnection("JDBC:ODBC:" + database, Constants.user, Constants.password);
		}
	}
	catch (SQLException e){logg.Eprintln("ERROR: "+e);System.out.println(e.toString());System.exit(1);}

	try {
		sMPDMOP=conn.createStatement();

		if(PRINT_ON_SCREEN) System.out.println("Waiting for Query");
		if(isIDS){
			MPDMOPrs=sMPDMOP.executeQuery(buildSQLqPF_MPDMOP_DefIDS_SyidCuno(refFiles));
		}else{
			// The non-IDS query takes a SYID/CUNO pair per referenced file from the selection.
			MPDMOPrs=sMPDMOP.executeQuery(buildSQLqPF_MPDMOP_DefSyidCuno(refFiles, chosenTables.getCurrRelatedFilesSyid(), chosenTables.getCurrRelatedFilesCuno()));
		}
		if(PRINT_ON_SCREEN) System.out.println("Query ready");
		// rS2MatrixMOP keeps only the first row per file and field, since several reference rows
		// can match.
		matrixPFkol=rS2MatrixMOP(MPDMOPrs, 16, 18);
		// addMaster must run before addJavaTypes: addMaster moves column 11 to 13, and
		// addJavaTypes then writes the type code into column 11.
		matrixPFkol=addMaster(matrixPFkol);
		matrixPFkol=addJavaTypes(matrixPFkol);
		matrixPFkol=addColFldiSuffix(matrixPFkol);
		matrixPFkol=checkMatrix(matrixPFkol);
	}
	catch (SQLException e)
	{
		logg.Eprintln("ERROR: "+e); System.out.println("ERROR: makeIThappen(): " + e);
		System.exit(1);
	}
	finally
	{
		try {if(conn!=null)conn.close();}catch (SQLException f){}//ignore
	}

		try
	   {
	      if(isIDS){
			  resultLF = stmtLFIDS.executeQuery(buildSQLqLFDefIDS_SyidCuno_12_1_8(currPFName));
		    }else{
		    	stmtLF.clearParameters();
	    		if(currPFName.length()>9){
	    			stmtLF.setString(1,currPFName);
	    		}else{
	    			stmtLF.setString(1,currPFName + '%');
	    		}
	      		resultLF=stmtLF.executeQuery();
	      }

	      matrixLF = rS2Matrix(resultLF,  7, 7);
	      matrixLF = trimmaMLF(matrixLF);
	      // In IDS mode the key numbers are renumbered so that each referenced file's keys restart
	      // at zero.
	      if(isIDS) {matrixLF = fixMOPIndexForFields(matrixLF);}

	   }
	   catch (Exception e)
	   {
	      if(PRINT_ON_SCREEN) System.out.println("MSGLF: " + e.toString());
	      logg.Eprintln("ERROR" +chosenTables.getCurrPFName() + e.toString());
	   }
	   finally
	   {
	      try{if(resultLF!=null)resultLF.close();}catch (SQLException f){}//ignore
	   }
  }

  /**
   * Prints the rows of block 0 of multipleMeta when screen output is on, each value followed by
   * '%'.
   */
  public void printMatrix(int col){
      int rad=0;
      if(PRINT_ON_SCREEN){
          while(multipleMeta[0][rad][0]!=null){
              for(int i=0; i<col; i++){
                  System.out.print(""+multipleMeta[0][rad][i]+"%");
              }
              rad++;
              System.out.print("\n");
          }
      }
  }

	/**
	 * Distinct file names from column 0 of the field rows, in first-seen order; the count is the
	 * divisor fixMOPIndexForFields uses.
	 */
	private String[] getMPDMOP_PFs(){
		Vector addedVars= new Vector();
		int row=0;
		while(getMPF(row,0)!=null && row<Constants.MAXROWS){
			if(!addedVars.contains(getMPF(row,0))){
				addedVars.addElement(getMPF(row,0));
			}
			row++;
		}
		String[] temporary= new String[addedVars.size()];
		for(int i=0; i<addedVars.size();i++){
			temporary[i]=(String)addedVars.elementAt(i);
		}
		return temporary;
	}

  /**
   * Column 4 of a key row is its key number. A batch is a run of rows whose numbers keep rising;
   * when a number does not rise, the batch is taken to be the max+1 rows before it, and each of
   * its numbers becomes number % ((max+1) / files). Example with 2 files and numbers 0 to 5 in one
   * batch: mod 3 gives 0,1,2,0,1,2.
   */
  public String[][] fixMOPIndexForFields(String[][] matrix){

	  // The fields caused by MOP files has to be renumbered.
	  int row=0;
	  String[] PFs=getMPDMOP_PFs();
	  int nrOfRFs=PFs.length;
	  String[][] newMatrix;
	  newMatrix=new String[matrix.length][];
	  int rowCounter=0;

	  if(matrix[0][0]!=null){
		  int totalNrOfFieldsInLF=-1;
		  int mod;
		  while(matrix[row][0]!=null){
			  if(Integer.valueOf(matrix[row][4]).intValue()>totalNrOfFieldsInLF){
				  totalNrOfFieldsInLF=Integer.valueOf(matrix[row][4]).intValue();
			  }else{
				  // The row that breaks the rise does not update the maximum; the next row
				  // restarts the count at -1.
				  int startRow=row-(totalNrOfFieldsInLF+1);
				  mod=(totalNrOfFieldsInLF+1)/nrOfRFs;
				  for(int i=startRow; i<row;i++){
					  matrix[i][4]=""+(Integer.valueOf(matrix[i][4]).intValue()%mod);
				  }
				  totalNrOfFieldsInLF=-1;
			  }
			  row++;
		  }
		  //fix last batch
		  int startRow=row-(totalNrOfFieldsInLF+1);
		  mod=(totalNrOfFieldsInLF+1)/nrOfRFs;
		  for(int i=startRow; i<row;i++){
			  matrix[i][4]=""+(Integer.valueOf(matrix[i][4]).intValue()%mod);
		  }
	  }

	  return matrix;
  }

  public boolean containsJoinFile(){
	  return isJoinFile;
  }

  public boolean onlyJoinFiles(){
	  return onlyJoin;
  }

  public boolean isJDFile(){
	  return JDFile;
  }

  public boolean hasBLOB(){return containsBLOB;}

  public boolean isLFnPF(){
	  return isLF_nPF;
  }

  /**
   * True when a field id ends in TSTM and its length column is "26"; getMPF reads the combined
   * matrix in multi-file mode and block 0 otherwise.
   */
  public boolean hasTimeStamp(){
	int row=0;
	 while(getMPF(row,1)!=null){//FLDI
       if(getMPF(row,1).endsWith("TSTM") && getMPF(row,3).equals("26")){
          return true;
       }
       row++;
     }
	 return false;
  }

  public int getMultFileLength(){
	  return multipleMeta.length;
  }

	//**********GETMULTIPLEMETA***********************************************************************************
	private String[][][] getMultipleMeta(String[][] tabDef, int noKolumns){
		int x=0;
		int y=0;
		int z=0;
		String thisFile, join, next_join;
		String [][][] extraFiles=new String[22][Constants.MAXROWS ][noKolumns];
		thisFile=tabDef[0][0];
		boolean firstTimeOnlyForPrint=true;
		int length=0;
		for(int row=0; (tabDef[row][0]!=null && Constants.MAXROWS-1>row); row++){
			if(!tabDef[row][0].equals(thisFile)){
				length = tabDef[row][0].length();
				// join is a single character, the second-to-last of the name: "ABCDEFJA" gives
				// "J".
				join = tabDef[row][0].substring(length-2,length-1);
				next_join = tabDef[row][0].substring(length-2,length);
				// *******************if join file then do like below (for join files)***********************
				if(join.equals("J")){
					thisFile=tabDef[row][0];
					extraFiles[x][y][0]=null;
					x++;
					y=0;
				}
				// *******************if not join file then ***********************
				else{
					thisFile=tabDef[row][0];
					extraFiles[x][y][0]=null;
					extraFiles[x+1][y][0]=null;
					x++;
					y=0;
					if(firstTimeOnlyForPrint==true){
						 logg.Wprintln("LF->nPF in: " + tabDef[0][0]);
						 firstTimeOnlyForPrint=false;
						 if(Constants.PrintOnScreen)System.out.println("LF->nPF in: " + tabDef[0][0] + ", " + thisFile);
					 }
				 }
			}
			// Copies the 18 values into the block's own row, so later edits of matrixPFkol do not
			// reach multipleMeta until it is rebuilt.
			for(z=0; z<18; z++) extraFiles[x][y][z]=tabDef[row][z];
			y++;
		} extraFiles[x+1][0][0]=null;
		return extraFiles;
	}

	//**********SETROWLASTINPF************************************************************************************
	public void setRowLastInPF(String[] theRow){
		int row=0;
		int noCol=0;
		while(matrixPFkol[row][0]!=null && Constants.MAXROWS-1>row){
			row++;
		}
		//******* If last row in noTSTM-file is TSTM, don't continue.
		if(matrixPFkol[row-1][1].endsWith("TSTM")){return;}
		else if(Constants.MAXROWS-1<=row){logg.Wprintln(currPFName + ": array out of bounds in setRowLastInPf()");return;}
		if(PRINT_ON_SCREEN) {
			System.out.println("theRow.length = " + theRow.length);
			System.out.println("Constants.noColPF = 18");
		}
		if(theRow.length<18) {noCol=theRow.length;} else {noCol=18;}
		for(int i=0; i<noCol; i++){
			matrixPFkol[row][i]=theRow[i];
		}
		if(PRINT_ON_SCREEN) System.out.println("In setRowLastInPF");
		matrixPFkol[row+1][0]=null;
	}

	//**********GETMULTIPLE***************************************************************************************
	public String getMPF(int x, int y){
		if(isLF_nPF){ return matrixPFkol[x][y];}
		return getMultFile(0,x,y);
	}

	public String getMLF(int x, int y){
		if(matrixLF==null)return null;
		return matrixLF[x][y];
	}

	public String getMJF(int x, int y){
		// Multi-file loads do not read join definitions, so there is none to return.
		if(isLF_nPF) return null;
		return matrixJF[x][y];
	}

	public String getMSO(int x, int y){
		if(matrixSO==null)return null;
		return matrixSO[x][y];
	}
	/**
	 * Returns null before any load and in multi-file mode, where multipleMeta is not rebuilt and
	 * would be out of date.
	 */
	public String getMultFile(int x, int y, int z){
		if(multipleMeta==null)return null;
		if(isLF_nPF) return null;
		return multipleMeta[x][y][z];
	}


//*********************RS2MATRIX************************************************************************************************
	private String[][] sizeUp(String[][] tabDef, int colSize){
	 int length = tabDef.length;
	 int newLength = length*2;
	 if(Constants.PrintOnScreen) System.out.println("resize from "+length+" to "+newLength+" rows");
	 String[][] ret=new String[newLength][colSize];
	 System.arraycopy(tabDef,0, ret,0,length);

	 for(int i=0;i<length;i++) ret[i]=tabDef[i];
	 // MAXROWS is static and shared, so the loops bounded by it keep going and later allocations
	 // use the new size until reloadMeta resets it.
	 Constants.MAXROWS = newLength;
	 return ret;
	}


   /**
    * Reads the join-view field query: 12 columns go into fixed positions of an 18-wide row, column
    * 0 holding the view name and column 9 the source file. Calling trim on a null value throws;
    * the exception is logged and the rows read so far are kept.
    */
   public String[][] createNewJoinQueryMatrix(ResultSet result){
	String [][] tabDefContainer;
	tabDefContainer=new String [Constants.MAXROWS   ][18];
	int row=0;

	if(result==null){tabDefContainer[0][0]=null;}
	else {
		try	{
			while(result.next() && Constants.MAXROWS-1>row)
			{
				// Growing at MAXROWS-2 happens before the bound MAXROWS-1 > row can stop the loop,
				// so large results keep being read.
				if(row >= Constants.MAXROWS - 2) {
					tabDefContainer = sizeUp(tabDefContainer, 18);
				}
				tabDefContainer[row][0] = result.getString(1).trim(); // FVVIEW
				tabDefContainer[row][1] = result.getString(2).trim(); // FTFLDI
				tabDefContainer[row][2] = result.getString(3).trim(); // FLDT
				tabDefContainer[row][3] = result.getString(4).trim(); // FLDB
				tabDefContainer[row][4] = result.getString(5).trim(); // FLDD
				tabDefContainer[row][5] = result.getString(6).trim(); // FLDP
				tabDefContainer[row][13] = result.getString(7).trim(); // FTMAST
				tabDefContainer[row][10] = result.getString(8).trim(); // FTRFLD
				tabDefContainer[row][14] = result.getString(9).trim(); // FGMSI5
				tabDefContainer[row][16] = result.getString(10).trim(); // FGECDE
				tabDefContainer[row][8] = result.getString(11).trim(); // FVMSEQ

				tabDefContainer[row][9] = result.getString(12).trim(); // FTFILE
				row++;
			}
		}
		catch (Exception e)
		{
			logg.Eprintln("ERROR: displayResults, Exception " + currPFName + ", " + e);
			e.printStackTrace();
			if(PRINT_ON_SCREEN) System.out.println("ERROR: displayResults, Exception " + currPFName + ", " + e);
		}

		// The terminator follows the last row read; "#BIG" replaces the first name only when
		// exactly MAXROWS-1 rows were read.
		tabDefContainer[row][0]=null;
		if(row==Constants.MAXROWS-1){tabDefContainer[0][0]="#BIG";}
	}
   return tabDefContainer;
}

	/**
	 * Same reading pattern as createNewJoinQueryMatrix for the base field query, which returns no
	 * file name, so pfName is stored as both file name (column 0) and source file (column 9).
	 */
	public String[][] createNewQueryMatrix(String pfName, ResultSet result){
		String [][] tabDefContainer;
		tabDefContainer=new String  [Constants.MAXROWS   ][18];
		int row=0;

		if(result==null){tabDefContainer[0][0]=null;}
		else {
			try	{
				while(result.next() && Constants.MAXROWS-1>row)
				{
					if(row >= Constants.MAXROWS - 2) {
						tabDefContainer = sizeUp(tabDefContainer, 18);
					}
						tabDefContainer[row][0] = pfName;
						tabDefContainer[row][1] = result.getString(1).trim(); // FTFLDI
						tabDefContainer[row][2] = result.getString(2).trim(); // FLDT
						tabDefContainer[row][3] = result.getString(3).trim(); // FLDB
						tabDefContainer[row][4] = result.getString(4).trim(); // FLDD
						tabDefContainer[row][5] = result.getString(5).trim(); // FLDP
						tabDefContainer[row][13] = result.getString(6).trim(); // FTMAST
						tabDefContainer[row][10] = result.getString(7).trim(); // FTRFLD
						tabDefContainer[row][14] = result.getString(8).trim(); // FGMSI5
						tabDefContainer[row][16] = result.getString(9).trim(); // FGECDE
						tabDefContainer[row][8] = result.getString(10).trim(); // FTMSEQ
						tabDefContainer[row][9] = pfName; //pfName
						row++;
				}
			}
			catch (Exception e)
			{
				logg.Eprintln("ERROR: displayResults, Exception " + currPFName + ", " + e);
				e.printStackTrace();
				if(PRINT_ON_SCREEN) System.out.println("ERROR: displayResults, Exception " + currPFName + ", " + e);
			}
			tabDefContainer[row][0]=null;
			if(row==Constants.MAXROWS-1){tabDefContainer[0][0]="#BIG";}
		}
		return tabDefContainer;
	}

	/**
	 * Copies the first noCols columns of each result row into columns 0 to noCols-1, trimming each
	 * value and storing SQL NULL as "". Exceptions are logged and the rows read so far stay; a
	 * null result set gives an empty matrix.
	 */
	public String[][] rS2Matrix(ResultSet result, int noCols, int colSize){
		String [][] tabDefContainer;
		tabDefContainer=new String  [Constants.MAXROWS]   [0+colSize];
		int row=0;

		if(result==null){tabDefContainer[0][0]=null;}
		else {
		try
		{
             while(result.next() && Constants.MAXROWS-1>row)
			 {
					if(row >= Constants.MAXROWS - 2) {
						tabDefContainer = sizeUp(tabDefContainer, colSize);
					}

					for(int i=1; i<=noCols;i++)
					{
						String value=result.getString(i);
						tabDefContainer[row][i-1]=(value==null)?"":value.trim();
					}
					row++;

             }
		 }
	  	 catch (Exception e)
		 {
			logg.Eprintln("ERROR: displayResults, Exception " + currPFName + ", " + e);
			e.printStackTrace();
			if(PRINT_ON_SCREEN) System.out.println("ERROR: displayResults, Exception " + currPFName + ", " + e);
	     }
		tabDefContainer[row][0]=null;
		if(row==Constants.MAXROWS-1){tabDefContainer[0][0]="#BIG";}
		}

		return tabDefContainer;
	}

        /**
         * Adjusts IDS select/omit rows in place: a row whose field (column 5) ends in TSTM is
         * removed by shifting the later rows up one, and the same index is then checked again.
         * Column 2 is recoded: blank and "OR" become "S", "AND" becomes "A".
         */
        public String[][] SelectOmitForIds(String[][] tabDefContainer)
        {
                int row = 0;
                if(tabDefContainer[row][0] != null)
                {
                    while(tabDefContainer[row][0] != null)
                    {
                            if(tabDefContainer[row][5] != null && tabDefContainer[row][5].endsWith("TSTM"))
                            System.arraycopy(tabDefContainer, row+1, tabDefContainer, row, (tabDefContainer.length - row - 1));
                            else
                            {
                                    if(tabDefContainer[row][2] != null)
                                    {
                                            if(tabDefContainer[row][2].trim().equals("")) tabDefContainer[row][2] = "S";
                                                else if(tabDefContainer[row][2].trim().equals("AND")) tabDefContainer[row][2] = "A";
                                                    if(tabDefContainer[row][2].trim().equals("OR")) tabDefContainer[row][2] = "S";
                                                        row++;
                                    }
                            }
                    }
                }
                    return tabDefContainer;
        }



/**
 * Works like rS2Matrix but keeps only the first row for each file and field; the caller orders the
 * query so that the most specific reference row comes first.
 */
public String[][] rS2MatrixMOP(ResultSet result, int noCols, int colSize){
	String [][] tabDefContainer;
	tabDefContainer=new String  [Constants.MAXROWS]   [0+colSize];
	int row=0;

	if(result==null){tabDefContainer[0][0]=null;}
	else {
	try
	{
	 Vector fields = new Vector();
     while(result.next() && Constants.MAXROWS-1>row)
	 {
	 	 if(row >= Constants.MAXROWS - 2) {
	 	 	tabDefContainer = sizeUp(tabDefContainer, colSize);
	 	 }

		 // Values are stored before the duplicate check; a row whose file+field key was already
		 // kept does not advance row, so the next result row overwrites that slot.
		 for(int i=1; i<=noCols;i++){
			 String value=result.getString(i);
			 tabDefContainer[row][i-1]=(value==null)?"":value.trim();
		 }

		// only the first row per file and field is kept
		if(fields.contains(tabDefContainer[row][0]+tabDefContainer[row][1])==false){
			if(Constants.PrintOnScreen){ System.out.println(tabDefContainer[row][1]+" "+row); }
			fields.addElement(tabDefContainer[row][0]+tabDefContainer[row][1]);
			row++;
		}

     }//while
	 }
  	 catch (Exception e)
	 {
		logg.Eprintln("ERROR: displayResults, Exception " + currPFName + ", " + e);
		e.printStackTrace();
		if(PRINT_ON_SCREEN) System.out.println("ERROR: displayResults, Exception " + currPFName + ", " + e);
     }
	tabDefContainer[row][0]=null;
	if(row==Constants.MAXROWS-1){tabDefContainer[0][0]="#BIG";}
	}

	return tabDefContainer;
}

	//**********CHECKMATRIX***************************************************************************************
	public String[][] checkMatrix(String [][] tabDefContainer){
            int row=0;
            int length = tabDefContainer[0].length;
            if(tabDefContainer[0][0]!=null)
            {
                while(tabDefContainer[row][0]!=null)
                {
                        for(int i=0;i<length;i++)
                        {
                                if(tabDefContainer[row][i]!=null && (tabDefContainer[row][i].equals("") || tabDefContainer[row][i].equals(" ")))
                                {
                                        tabDefContainer[row][i]=null;
                                }
                        }
                        row++;
                }
            }
            else
            {
                errorInMetaData = true;
                logg.loggError("\nNo logical files or no fields in table!");
            }
            return tabDefContainer;
	}

        /**
         * Removes, by shifting the later rows up, each row whose value in the given column equals
         * the last non-null value kept; rows with a null value stay and do not change the
         * comparison value.
         */
        private String[][] removeDuplicateRows(String[][] tabContainer, int chechColumnNr)
        {
            int row = 0;
            String oldColValue = null;
            if(tabContainer[row][0] != null)
            {
                while(tabContainer[row][0] != null)
                {
                        if (tabContainer[row][chechColumnNr] != null)
                        {
                            if (tabContainer[row][chechColumnNr].equals(oldColValue))
                            {
                            System.arraycopy(tabContainer, row + 1, tabContainer, row, (tabContainer.length - row - 1));
                            continue;
                            }
                            oldColValue = tabContainer[row][chechColumnNr];

                        }
                        row++;
                }
            }
            return tabContainer;
        }

	//**********ADDMASTER*****************************************************************************************
	public String[][]  addMaster(String [][] tabDefContainer){
	 int row=0;
	 if(tabDefContainer[row][0]!=null){
	  while(tabDefContainer[row][0]!=null){
		// Each column is copied out before it is overwritten: 15 goes to 17 before 13 moves into
		// 15, and 11 goes to 13 before 12 is moved.
		tabDefContainer[row][17]=tabDefContainer[row][15];
		tabDefContainer[row][16]=tabDefContainer[row][14];
		tabDefContainer[row][15]=tabDefContainer[row][13];
		tabDefContainer[row][13]=tabDefContainer[row][11];
		if(tabDefContainer[row][13].equals("")){
		 tabDefContainer[row][13]=null;
		}
		tabDefContainer[row][11]=null;
		tabDefContainer[row][14]=tabDefContainer[row][12];

		tabDefContainer[row][12]=null;
		row++;
	   }
	   if(row < 0){
		if(Constants.PrintOnScreen){System.out.println("--------------------------Columns < 0, no high preformance.");}

		Constants.temp_HighPreformance=  false;
  	   }
	 }
	return tabDefContainer;
}

	//**********ADDJAVATYPES**************************************************************************************
	public String[][]  addJavaTypes(String [][] tabDefContainer)  {
         int row=0;

		 boolean NO_DATA_TYPE=false;
		 containsBLOB=false;
		 char javaType='N';

		 if(tabDefContainer[row][0]!=null){
			while(tabDefContainer[row][0]!=null && !NO_DATA_TYPE){
			  javaType=getJavaType(tabDefContainer[row][2],tabDefContainer[row][3],tabDefContainer[row][4],tabDefContainer[row][5]);
			  if(javaType== 'N') NO_DATA_TYPE=true;
			  // shorten the length of varchar fields by 4
			  if(javaType== 'V') tabDefContainer[row][3] = ""+(Integer.valueOf(tabDefContainer[row][3]).intValue() - 4);
			  row++;
			  // row has already moved on, so row-1 is the row that was just typed.
			  tabDefContainer[row-1][11]=""+javaType;
			}
                        maxFobo=Integer.parseInt(tabDefContainer[row-1][8]);
			if(NO_DATA_TYPE){tabDefContainer[0][0]="#NO_DATA_TYPE";}
		 }
		 return tabDefContainer;
	   }

	/**
	 * Column 12 gets the field id without the two-character prefix of the first field, with '_'
	 * added when the rest starts with a digit; fields with another prefix keep their whole id.
	 * With prefix "AB": "ABNAME" gives "NAME", "AB2VAL" gives "_2VAL", "CDTEXT" stays "CDTEXT".
	 */
	public String[][] addColFldiSuffix(String [][] tabDefContainer){
   	 	  int row = 0;
		  if(tabDefContainer[0][1]!=null){
			  String prefix = tabDefContainer[row][1].substring(0,2);
			  char startLetter;

                          while(tabDefContainer[row][0]!=null){
				  if(tabDefContainer[row][1].substring(0,2).equals(prefix)){
					  tabDefContainer[row][12] = tabDefContainer[row][1].substring(2);
					  startLetter = tabDefContainer[row][12].charAt(0);
					  if( '0'<=startLetter && startLetter<='9'){//numeric
						 tabDefContainer[row][12] = "_" + tabDefContainer[row][12];
					  }
				  }
				  else{tabDefContainer[row][12] = tabDefContainer[row][1];}
				  row++;
			  }
		  }
		  return tabDefContainer;
	   }

	//**********TRIMMA_MLF****************************************************************************************
	public String[][] trimmaMLF(String [][] mLF){

	  int row=0;
	  if(mLF[row][0]!=null){
		while(mLF[row][0]!=null){
			// The timestamp field name is built from the first two characters of the first field
			// id plus "TSTM", e.g. "AB" gives "ABTSTM".
			if(mLF[row][1].equals("*NONE")){mLF[row][1]=matrixPFkol[0][1].substring(0,2)+"TSTM";}
			row++;
		}
	  }

	  row=0;
	  // Name written into column 0 of the copied RR rows when RR generation is on.
	  String RR_file = "¤¤";

	  if( !(mLF[0][0] == null || mLF[0][0].equals("RR")) ){
		int pfRow=0;
		while(matrixPFkol[pfRow][0]!=null && Constants.MAXROWS-1>pfRow){pfRow++;}
		if(matrixPFkol[pfRow-1][1].endsWith("TSTM")){
		}
	  }

	   if(mLF[0][0] != null){
		   while(mLF[row][0] != null){
			   // From here on column 0 holds only the suffix: "ABCDEF10" becomes "10".
			   mLF[row][0] = mLF[row][0].substring(mLF[row][0].length()-2);
			   row++;
		}
	  }

	  JDFile=false;

	  // A first suffix such as "J1" marks the file as having only join views; the rest of the
	  // method is skipped.
	  if(mLF[0][0]!=null && mLF[0][0].charAt(0)=='J' && (mLF[0][0].charAt(1)>='0' && mLF[0][0].charAt(1)<='9')){
		onlyJoin=true;
		isJoinFile=true;
		if(Constants.PrintOnScreen){System.out.println("only join files!");}
		return mLF;
	  }
	  onlyJoin = false;

	  // Without any logical file a single-row RR key on the timestamp field is created, unique
	  // ("I") and in ascending order ("A").
	  if(mLF[0][0] == null){ // If file has no LF, check if it is a JD file.
		mLF[0][0] = "RR";
		mLF[1][0] = null;
		if(mLF[0][0].equals("RR")){
			mLF[0][1]=matrixPFkol[0][1].substring(0,2)+"TSTM";
			mLF[0][2]="A";
			mLF[0][3]="I";
			mLF[0][4]="";
			mLF[0][5]="N";
			mLF[0][6]="1";
			// The suffix of the file's own name decides: J followed by A to Z except W is a JD
			// file, whose key keeps that suffix and gets no timestamp field.
			String tempSuffix = getMPF(0,0).substring(getMPF(0,0).length()-2, getMPF(0,0).length());
			char suffixLetter = tempSuffix.charAt(1);
			if(tempSuffix.charAt(0)=='J' && suffixLetter>='A' && suffixLetter<='Z' && suffixLetter!='W'){
				mLF[0][0] = matrixPFkol[0][0].substring(matrixPFkol[0][0].length()-2);
				JDFile=true;
				if(Constants.PrintOnScreen){System.out.println(" No TimeStamp generated in this interface.");}
				logg.Wprintln("No TimeStamp generated in file: " + matrixPFkol[0][0] + " (Its an JD-file)");
			}else{
				mLF[0][0] = "RR";
				// New timestamp field: type "A", length "26", 0 digits and decimals, columns 6 and
				// 7 copied from the first field, sequence maxFobo+1 (40 gives "41"), java type "S"
				// and suffix "TSTM".
				String[] newPfRow = {matrixPFkol[0][0], matrixPFkol[0][1].substring(0,2)+"TSTM", "A",
						"26", "0", "0", matrixPFkol[0][6], matrixPFkol[0][7],
						""+(maxFobo+1), matrixPFkol[0][9], "TSTM",
						"S", "TSTM", null};
				setRowLastInPF(newPfRow);
				logg.Wprintln("---------------RR in file: " + matrixPFkol[0][0]);
			}
		}
	  }
	  else if(Constants.generateRR && !mLF[0][0].equals("RR") && !isLFnPF()){
		if(PRINT_ON_SCREEN) System.out.println("Generating RR-file.");
		String[][] temp = new String[mLF.length][mLF[0].length];
		String firstLF = null;
		int tempRow;
		// Looks for the first logical file whose unique column (3) is "Y"; without one, the first
		// logical file is used.
		for(tempRow=0; firstLF==null && mLF[tempRow][0]!=null; tempRow++){
			if(mLF[tempRow][3].equals("Y")){firstLF = mLF[tempRow][0];}
		}
		if(firstLF==null){
			firstLF = mLF[0][0];
			tempRow = 1;
		}
		// The for loop steps past the matching row before its condition fails, so one step back
		// reaches it: a match on row 2 leaves tempRow at 3, then 2. The fallback sets 1, which
		// becomes 0.
		tempRow--;
		int i=0;
		// copy the rows of the first LF as RR rows in front of the list
		while(firstLF.equals(mLF[tempRow][0])){
			System.arraycopy(mLF[tempRow], 0, temp[i], 0, mLF[tempRow].length);
			temp[i][0] = RR_file;
			// The RR copy is marked non-unique.
			temp[i][3] = "N";
			i++;
			tempRow++;
		}
		// Moves all rows down by the number copied, dropping that many rows off the end of the
		// array, then puts the RR rows at the top.
		System.arraycopy(mLF, 0, mLF, i, mLF.length - i);
		System.arraycopy(temp, 0, mLF, 0, i);
	  }

	  return mLF;
	}

	//**********GETJAVATYPE***************************************************************************************
	// Maps a field's data type to a one-letter java type code, 'N' when the type is not supported.
	public char getJavaType(String DHFLDT, String DHFLDB, String DHFLDD, String DHFLDP){
	 char javaType='N';
	 int test=0;
         // Only the first character of the type is read, so a null or empty type throws before any
         // case is tried.
         switch(DHFLDT.charAt(0))
         {
            // Only a length of exactly "1" gives 'C'; every other alphanumeric length gives 'S'.
            case 'A': test = (int) DHFLDB.charAt(0); if(DHFLDB.length() < 2 && DHFLDB.charAt(0) == '1') javaType = 'C'; else javaType = 'S'; break;
            case 'B':
                // Without decimals, a one-character digit count (0 to 9) gives 'I' and a longer
                // one 'L'; any decimals give 'D'.
                if(DHFLDP.equals("0"))
                { if (DHFLDD.length() < 2) javaType = 'I'; else javaType = 'L'; }
                else javaType = 'D'; break;
            case 'E':
            case 'G':
            case 'J':
            case 'O':
                javaType= 'N';
                logg.Wprintln("WARNING: Ilegal datatype in " + currPFName + ". \n\tDatatype:"
                    +  " DHFLDT=" + DHFLDT + ", DHFLDB=" + DHFLDB + ", DHFLDD=" + DHFLDD + ", DHFLDP=" +DHFLDP);
            break;
            case 'P':
            case 'S':
                // Without decimals: a one-character digit count gives 'I', more than 18 digits
                // gives 'D' and 10 to 18 give 'L'; "15" gives 'L', "20" gives 'D'.
                if(DHFLDP.equals("0"))
                {
                    if (DHFLDD.length() < 2) javaType = 'I';
                    else if (Integer.parseInt(DHFLDD) > 18) javaType = 'D';
                    else javaType = 'L';
                }
                else javaType = 'D'; break;
            // Also records that the file holds a V field, read through hasBLOB.
            case 'V':
		 javaType= 'V';
		 containsBLOB=true;
                break;
            // An unknown type is logged as an error, while the known unsupported types above only
            // give a warning.
            default:
                javaType= 'N';
                logg.Eprintln("ERROR: Couldn't recognize datatype in " + currPFName.toUpperCase() + " , DHFLOT");
            break;
	}
	return javaType;
 }

 //******************PREPAREDQUERYSDEFINITIONS*****************************************************************
 private String buildSQLqPFDef_PFSyidCuno() {
	// The reference field is matched without its first two characters when its trimmed value is
	// longer than 4 characters, e.g. "ABNAME" is compared as "NAME".
	String tmp = "select DISTINCT TDOCHL.DHFILE, TDOCHL.DHFLDI, TDOCHL.DHFLDT, TDOCHL.DHFLDB, TDOCHL.DHFLDD, TDOCHL.DHFLDP, TDOCHL.DHRFMT, TDOCHL.DHSRCL, TDOCHL.DHFOBO, TDOCHL.DHRFIL, TDOCHL.DHRFLD,  TDOCHL.DHMAST, COALESCE(TFRFGE.FGMSI5 ,' '), substring(TDOCHL.DHDFT, 3), TDOCHL.DHECDE, TDOCHL.DHRFL2 from TDOCHL TDOCHL left outer join TFRFGE TFRFGE on ((case when length( trim(trailing ' ' from TDOCHL.DHRFLD)) > 4 then substring(TDOCHL.DHRFLD, 3) else TDOCHL.DHRFLD end)=TFRFGE.FGFLDI) ";
        tmp += "where (TDOCHL.DHRFLD = ''  or TFRFGE.FGFLDI is NULL or TFRFGE.FGSYID = TDOCHL.DHSYID and TFRFGE.FGCUNO = TDOCHL.DHCUNO or TFRFGE.FGSYID = '' and TFRFGE.FGCUNO = '' ) ";
        tmp += "and ( (TDOCHL.DHSYID = ? and TDOCHL.DHCUNO = ?) and (TDOCHL.DHFTYP = 'F'  or TDOCHL.DHFTYP = 'L' ) or (TDOCHL.DHFTYP = 'L' and ((TDOCHL.DHSYID = '" + syid.toUpperCase() + "' and TDOCHL.DHCUNO = '" + cono.toUpperCase() + "') or (TDOCHL.DHSYID = '' and TDOCHL.DHCUNO = ''))) ) ";
        tmp += "and TDOCHL.DHFILE LIKE ? ";
        tmp += "order by TDOCHL.DHFILE, TDOCHL.DHFOBO";
	if(PRINT_ON_SCREEN) System.out.println("buildSQLqPFDef_______PF( \n"+tmp);

	return tmp;
 }

/**
 * Parameters: 1 file LIKE, 2 field LIKE. Rows of the constructor's SYID/CONO, of either one alone,
 * or of neither can match.
 */
private String buildSQLqForJD(){
	 String tmp="select TDOCHL.DHFLDB, TDOCHL.DHFLDD, TDOCHL.DHFLDP, TDOCHL.DHCUNO, TDOCHL.DHSYID from TDOCHL TDOCHL WHERE(((TDOCHL.DHSYID='"+
	                 syid.toUpperCase() + "')"+
					 " AND (TDOCHL.DHCUNO='"+cono.toUpperCase()+"'))"+
					 " OR((TDOCHL.DHSYID='"+ syid.toUpperCase()+"')"+
					 " AND (TDOCHL.DHCUNO=''))"+
					 " OR((TDOCHL.DHSYID='')"+
					 " AND (TDOCHL.DHCUNO='"+cono.toUpperCase()+"'))"+
					 " OR ((TDOCHL.DHSYID='')"+
					 " AND (TDOCHL.DHCUNO='')))";

     tmp+="and (TDOCHL.DHFTYP = 'F' or TDOCHL.DHFTYP = 'L') ";
	 tmp+="and TDOCHL.DHFILE LIKE ? ";
	 tmp+="and TDOCHL.DHFLDI like ? ";
	 // Descending order puts non-blank SYID and CUNO before blank ones, since the empty string
	 // sorts lowest; replaceFLDB reads only the first row.
	 tmp+="order by TDOCHL.DHSYID DESC, TDOCHL.DHCUNO DESC ";
	if(PRINT_ON_SCREEN) System.out.println("buildSQLqPFDef( \n"+tmp);
	return tmp;
}

 /**
  * One OR branch per referenced file that has a SYID, each with its own SYID/CUNO and a LIKE on
  * the file name; the file names are inlined, not bound.
  */
 private String buildSQLqPF_MPDMOP_DefSyidCuno(String[] PFs, String[] syids, String[] cunos) {
        String tmp = "select DISTINCT TDOCHL.DHFILE, TDOCHL.DHFLDI, TDOCHL.DHFLDT, TDOCHL.DHFLDB, TDOCHL.DHFLDD, TDOCHL.DHFLDP, TDOCHL.DHRFMT, TDOCHL.DHSRCL, TDOCHL.DHFOBO, TDOCHL.DHRFIL, TDOCHL.DHRFLD,  TDOCHL.DHMAST, COALESCE(TFRFGE.FGMSI5 ,' '), substring(TDOCHL.DHDFT, 3), TDOCHL.DHECDE , TDOCHL.DHRFL2 , TFRFGE.FGSYID, TFRFGE.FGCUNO from TDOCHL TDOCHL left outer join TFRFGE TFRFGE on ((case when length( trim(trailing ' ' from TDOCHL.DHRFLD)) > 4 then substring(TDOCHL.DHRFLD, 3) else TDOCHL.DHRFLD end)=TFRFGE.FGFLDI) ";
	tmp += "where (TDOCHL.DHRFLD = ''  or TFRFGE.FGFLDI is NULL or TFRFGE.FGSYID = TDOCHL.DHSYID and TFRFGE.FGCUNO = TDOCHL.DHCUNO or TFRFGE.FGSYID = '' and TFRFGE.FGCUNO = '' ) \nand (";
	for(int i = 0; i<PFs.length; i++){
		if(syids[i] != null){
			if(i > 0) tmp += " or ";
			tmp += "\n(( (TDOCHL.DHSYID = '"+syids[i]+"' and TDOCHL.DHCUNO = '"+cunos[i]+"') and (TDOCHL.DHFTYP = 'F'  or TDOCHL.DHFTYP = 'L' ) "+
			"or (TDOCHL.DHFTYP = 'L' and ((TDOCHL.DHSYID = '"+syid.toUpperCase()+"' and TDOCHL.DHCUNO = '"+cono.toUpperCase()+"') or (TDOCHL.DHSYID = '' and TDOCHL.DHCUNO = ''))) ) ";
			tmp += " and TDOCHL.DHFILE LIKE '";
			tmp += PFs[i]+"%' )";
		}
	}
	// The reference SYID and CUNO are sorted descending within each field, so the first row
	// rS2MatrixMOP keeps is the most specific one.
	tmp+=") order by TDOCHL.DHFILE, TDOCHL.DHFOBO, TFRFGE.FGSYID desc, TFRFGE.FGCUNO desc";
	if(PRINT_ON_SCREEN) System.out.println("buildSQLqPF_MPDMOP_Def( \n"+tmp);
    return tmp;
}


 /**
  * Logical-file key rows of the constructor's SYID/CONO; blank generic rows count only for files
  * with no specific entry. The nr column sorts files whose characters 7 and 8 are digits or "RR"
  * before the others. Parameter 1 is the file LIKE pattern.
  */
 private String buildSQLqLFDef() {
    String tmp="select TFDACP.APFILE, TFDACP.APKEYF ,TFDACP.APKSEQ, TFDACP.APUNIQ, TFDACP.APKEYN, TFDACP.APJOIN, TFDACP.APNSCO, TFDACP.APSYID, TFDACP.APCUNO, (case when substr(TFDACP.APFILE, 7,2) between '00' and '99' then 0 when substring(TFDACP.APFILE, 7,2) = 'RR' then 0 else 1 end) nr from TFDACP where ((TFDACP.APSYID = '"+syid.toUpperCase() +"' "+
    "and TFDACP.APCUNO = '"+cono.toUpperCase()+"') or ("+
    " TFDACP.APSYID = '' "+
    "and TFDACP.APCUNO = '' "+
		"and TFDACP.APFILE not in (" +
		"select TFDACP.APFILE from TFDACP where TFDACP.APFTYP = 'L' and (TFDACP.APSYID = '"+syid.toUpperCase()+"' and TFDACP.APCUNO = '"+cono.toUpperCase()+"')))" +
                ")" +
    "and TFDACP.APFTYP = 'L' "+
    "and (TFDACP.APFILE like ? )"+
    "order by nr, TFDACP.APFILE, TFDACP.APSYID, TFDACP.APCUNO, TFDACP.APJOIN, FXFILE, TFDACP.APKEYN";
    if(PRINT_ON_SCREEN) System.out.println("buildSQLqLFDef( \n"+tmp);
    return tmp;
}

/**
 * Join definitions of the specific or the blank SYID/CUNO, only rows with JNJFRM other than 0,
 * sorted by file.
 */
private String buildSQLqJFDef() {
    String tmp="select TFDJOI.JNFILE, TFDJOI.JNDNAM,TFDJOI.JNJFNM, TFDJOI.JNJFD1, TFDJOI.JNJTNM, TFDJOI.JNJFD2 from TFDJOI where ((TFDJOI.JNSYID = '"+syid.toUpperCase()+"' "+
    "and TFDJOI.JNCUNO = '"+cono.toUpperCase()+"' ) or"+
            " (TFDJOI.JNSYID = '' "+
    "and TFDJOI.JNCUNO = '' ))" +
    "and (TFDJOI.JNFILE like ? )" +
    " and (TFDJOI.JNJFRM<>0) "+
    "order by TFDJOI.JNFILE";
    if(PRINT_ON_SCREEN) System.out.println("buildSQLqJFDef( \n"+tmp);
    return tmp;
}

/**
 * Select/omit rows with a non-empty field, sorted by file and sequence; parameter 1 is the file
 * LIKE pattern.
 */
private String buildSQLqSODef() {
    String tmp    ="select TFDSEL.SOFILE, TFDSEL.SOPJVL, TFDSEL.SORULE, TFDSEL.SOCOMP, TFDSEL.SOVALU, TFDSEL.SOFLD from TFDSEL TFDSEL where (TFDSEL.SOFILE LIKE ?) and ((TFDSEL.SOSYID = '"+syid.toUpperCase()+"' "+
                      "and TFDSEL.SOCUNO = '"+cono.toUpperCase()+"' )"+
                      "or (TFDSEL.SOSYID = '' "+
                      "and TFDSEL.SOCUNO = '' ))"+
                      "and TFDSEL.SOFLD <> '' " +
                      "order by TFDSEL.SOFILE, TFDSEL.SOPJVL ";
    if(PRINT_ON_SCREEN) System.out.println("********buildSQLqSODef( \n"+tmp);
    return tmp;
}

/**
 * Returns {type, description} from the first row of stmtFTYP: column 1 (a two-letter prefix in one
 * dialect, FITX03 in the other) and column 4. Both are null when no row matched or the query
 * failed.
 */
public String[] getFileTypeDescription(){
	String ftyp=null;
	String  fdesc=null;
	try {
                stmtFTYP.clearParameters();
	    if(currPFName.length()>9){
	        stmtFTYP.setString(1,currPFName);
	    }else{
	        stmtFTYP.setString(1,currPFName + '%');
	    }
                resultFTYP=stmtFTYP.executeQuery();
		if(resultFTYP.next()){
			ftyp= resultFTYP.getString(1).trim();
			fdesc = resultFTYP.getString(4).trim();
		}

	} catch (SQLException e){
		if(PRINT_ON_SCREEN) System.out.println("MSGPF: "+ e.toString());
		logg.Eprintln("ERROR" +currPFName + e.toString());
	}
	finally
	{
		try {if(resultFTYP!=null)resultFTYP.close();}catch (SQLException f){}//ignore
	}
	return new String[]{ftyp, fdesc};
}

/**
 * Only descriptions starting with MF, SF, TF, WF or HF count; column 1 is their first two
 * characters, and descending SYID/CUNO puts specific rows first.
 */
public String fileType(){
	String temp= "select substr(TSRCMA.TSTX40,1 ,2), TSRCMA.TSSYID , TSRCMA.TSCUNO, TSRCMA.TSTX40 from TSRCMA TSRCMA where TSRCMA.TSSRCM like ? and (TSRCMA.TSTX40 like 'MF%' or TSRCMA.TSTX40 like 'SF%' or TSRCMA.TSTX40 like 'TF%' or TSRCMA.TSTX40 like 'WF%' or TSRCMA.TSTX40 like 'HF%') order by TSRCMA.TSSYID DESC, TSRCMA.TSCUNO DESC";
	if(PRINT_ON_SCREEN) System.out.println("filetype:\n"+temp);
	return temp;
}

/**
 * File names from TFINAM joined to their TABLE sources, for the constructor's SYID, CONO and
 * version; parameter 1 is the file LIKE pattern.
 */
public String fileTypeIDS(){
	String temp= "select FITX03, FISYID, FICUNO, TSTX40 from " +
	" "+idsschema.toUpperCase()+"TFINAM as FI "+
	"join "+idsschema.toUpperCase()+"TSRCMA as TS on "+
	"(TS.TSSYID=FI.FISYID  "+
	"and TS.TSCUNO=FI.FICUNO "+
	"and TS.TSVERS=FI.FIVERS "+
	"and TS.TSSRCM=FIFILE) "+
	"where FI.FISYID = '"+syid+"' "+
	"and FI.FICUNO = '"+cono+"' "+
	"and FI.FIVERS = "+vers+" "+
	"and FI.FIFILE like ? "+
	"and TS.TSSRCT = 'TABLE'";

	if(PRINT_ON_SCREEN) System.out.println("filetype:\n"+temp);
	return temp;
}



  /**
   * Reads the TABMAP rows of one file, three columns, into a matrix of at most 5000 rows. Any
   * failure sets the shared Constants.ERROR flag; the result is null when the statement or the
   * query failed.
   */
  public String[][] getInitValues(String filename){
	Statement stmt;
	ResultSet result=null;
	String[][] matrix=null;
	 try {
		 stmt=conn.createStatement();

	 try {
		 result=stmt.executeQuery(getCreateInitValues(filename));
		 matrix = rS2BigMatrix(result,3,3);
	 } catch (SQLException e){
		 Constants.ERROR=true;
		 logg.loggError("ERROR in query: " + getCreateInitValues(filename) +"\n"+ e);
	 }
	 finally
	 {
		try { if(result!=null)result.close(); }catch (SQLException f){Constants.ERROR=true;}
	 }
	 }
	 catch(SQLException e)
	 {
		 Constants.ERROR=true;
		 logg.loggError("" + e);
	 }

	 return matrix;
  }

  /**
   * File name, SYID, CONO, version and status are inlined; the version goes in unquoted, so it
   * must be numeric text.
   */
  public String getCreateInitValues(String filename){
	  String query = "select TMFFLD,TMTMAP,TMMFLD from "+idsschema.toUpperCase()+"TABMAP "+
	  				 "where TMSRCM = '"+filename+"'"+
	  				 " and TMSYID='"+syid+"'"+
	  				 " and TMCUNO='"+cono+"'"+
	  				 " and TMVERS="+vers+
	  				 " and TMFSTS='"+fsts+"'";
	  if(Constants.PrintOnScreen) System.out.println(query);
	  return query;
  }

  /**
   * Returns the drop/create view script for the join views of a file, or "" when the metadata
   * query fails.
   */
  public String CreateView(String filename){
		ResultSet result=null;
		String[][] matrix=null;
		try {
			PreparedStatement stmt2=conn.prepareStatement(getCreateViewMetaData(filename));

			try {
				stmt2.clearParameters();
				if(filename.length()>9){
										stmt2.setString(1,filename);
									}else{
										stmt2.setString(1,filename + '%');
									}
				result=stmt2.executeQuery();

				matrix = rS2BigMatrix(result,3,3);
			} catch (SQLException e){
				System.out.println("ERROR in CreateView.");
			}
			finally
			{
				try { if(result!=null)result.close(); }catch (SQLException f){}//ignore
			}
		}
		 catch(SQLException e)
		 {System.out.println("ERROR in CreateView.\n"+e);}

		if(Constants.PrintOnScreen)	System.out.println("matrix="+matrix);
		if(matrix==null) return "";
		return createViewString(matrix);
  }

 /**
  * Rows for join views (J as the seventh character) other than suffixes JA to JD, whose reference
  * file does not start with the excluded prefix. Column 2 is the first six characters of the
  * reference file, a dot and the field: "ABCDEF00" with "XXNAME" gives "ABCDEF.XXNAME".
  */
 public String getCreateViewMetaData(String filename){
        String temp=
        	    "select DISTINCT DHFILE, DHRFIL, substring(DHRFIL,1,6)||'.'||DHFLDI, DHFOBO from TDOCHL where DHFILE like '______J%' and DHFILE like ? and not DHRFIL like 'MVXFR%' and not DHFILE like '______JA%' and not DHFILE like '______JB%' and not DHFILE like '______JC%' and not DHFILE like '______JD%' and DHFTYP = 'L' "+
				"order by DHFILE, DHFOBO";
        System.out.println(temp);
        return temp;
 }

 /**
  * Builds " where (a = b and c = d)" from the join field pairs of a view, or returns null when no
  * pair was found or the statement could not be created.
  */
 public String getWhere(String filename){
	 Statement stmt4;
	 ResultSet result=null;
	 String [][]matrix=null;
 	String query="select rtrim(JNJFNM)||'.'||rtrim(JNJFD1)||' = '||rtrim(JNJTNM)||'.'||rtrim(JNJFD2) from tfdjoi where JNFILE like ? and ((JNCUNO = '' and JNSYID = '') or (JNCUNO = '"+cono.toUpperCase()+"' "+
		"and JNSYID = '"+syid.toUpperCase()+"'))"+
		"and JNJTO > 0 ";
 	try {
 		if(PRINT_ON_SCREEN) System.out.println(filename+": "+query+"\n");
 		stmt4=conn.createStatement();

 		try {
                    // In IDS mode the join pairs come from TLJOIN, filtered by the SYID/CUNO the
                    // lookup tables hold for this view; a missing entry inlines the text null.
                    if(isIDS) query = "select rtrim(KKFILE)||'.'||rtrim(KKFLDI)||' = '||rtrim(KKJFLE)||'.'||rtrim(KKJFLD) from "+
  		    " "+idsschema.toUpperCase()+"TLJOIN where KKVIEW like '"+filename+"%' "+
  		    "and (KKSYID = '"+(String)syidLFTable.get(filename)+"') "+
  		    "and (KKCUNO = '"+(String)cunoLFTable.get(filename)+"') ";
                    if(isIDS) result=stmt4.executeQuery(query);
                    else {
                        PreparedStatement stmt5=conn.prepareStatement(query);
                        stmt5.setString(1, filename+"%");
                        result=stmt5.executeQuery();
                    }
  	     matrix=rS2Matrix(result, 1, 1);
 		}catch(SQLException e){
 		    System.out.println("ERROR in getWhere.");
 		    }
 		finally
 		{
 			try { if(result!=null)result.close(); }catch (SQLException f){}//ignore
 		}
 		}
 		catch(SQLException e)
 		{
 			e.printStackTrace();
 			System.out.println("No joinfields defined!");
 		}
 	if(matrix==null)return null;
 	StringBuffer resultString=new StringBuffer(" where (");
 	int row=0;
 	while(matrix[row][0]!=null){
 		// Every 20 pairs, a closing quote, a plus sign, a line separator and an opening quote are
 		// inserted, which splits the clause when it sits inside a Java string literal.
 		if(row>0 && row%20==0){
 			resultString.append("\"+"+System.getProperty("line.separator")+"\"");
 		}
 		if(row>0){
 			resultString.append(" and ");
 			}
 		resultString.append(matrix[row][0]);
 		row++;
 	}
    if(row==0)return null;
 	resultString.append(")");
 	if(PRINT_ON_SCREEN) System.out.println(resultString);
 	return resultString.toString();
 }

 /**
  * First resolves each referenced table (column 1) to library, separator and table through
  * getTable, caching each name, and writes the result back into the rows. Then it emits, for each
  * view, a drop, a create with the select list, the distinct from-tables with aliases and
  * getWhere's clause. Views without join fields are left out of the script.
  */
 public String createViewString(String[][] view){
	String temp1="";
	String temp="";
	int row=0;

	Hashtable mdb=new Hashtable();
	for(int tempRow=0;view[tempRow][1]!=null;tempRow++) {
		String mdbTemp=(String)mdb.get(view[tempRow][1]);
		System.out.print("."+view[tempRow][1]+"->");
		if(mdbTemp==null) {
			mdbTemp=getTable(Constants.libraryList, view[tempRow][1], database);
			System.out.println("--------------"+mdbTemp);
			mdb.put(view[tempRow][1],mdbTemp);
		}
		view[tempRow][1]=mdbTemp;
		System.out.println(view[tempRow][1]+"("+mdbTemp+")");
	}

	String oldName=view[row][0];
	String oldFile=view[row][1];
	int oldRow=0;
	boolean firstTime=true;

	while(view[row][0]!=null) {
		// The base table is the view name without its last two characters; processing stops at the
		// first view whose base table was not among the resolved tables.
		String createViewTableName =(String)mdb.get(view[row][0].substring(0,view[row][0].length()-2));
		if(createViewTableName==null) break;
		System.out.println("createViewTableName:"+createViewTableName);

		// Keeps the library name and the separator, so the view is created in the same library as
		// its base table.
		createViewTableName=createViewTableName.substring(0,createViewTableName.indexOf(Constants.viewSeparator)+1);

		System.out.println("createViewTableName:"+createViewTableName);
		temp1+="drop view "+createViewTableName +view[row][0]+";"+System.getProperty("line.separator");
		temp1+="create view "+createViewTableName +view[row][0]+" "+
		"as select ";
		oldName=view[row][0]; oldFile=view[row][1];
		oldRow=row;
		firstTime=true;
		while(view[row][0]!=null && view[row][0].equals(oldName) && view[row][2]!=null){
		if(!firstTime){temp1+=", ";
					if(row%20==0)temp1+=System.getProperty("line.separator");
				}
		firstTime=false;
		temp1+=view[row][2];
		row++;
		}

		temp1+=System.getProperty("line.separator")+" from ";

		row=oldRow;
		firstTime=true;
		Vector oldFiles = new Vector();

		// Second pass over the same rows: each table is listed once, aliased by the text after the
		// separator.
		while(view[row][0]!=null && view[row][0].equals(oldName) && view[row][1]!=null){
			if(!oldFiles.contains(view[row][1])){
				oldFiles.addElement(view[row][1]);
				if(!firstTime) {temp1+=", ";
					if(row%20==0)temp1+=System.getProperty("line.separator");
				}
				firstTime=false;
				temp1+=view[row][1]+" "+view[row][1].substring(view[row][1].indexOf(Constants.viewSeparator)+1);
				oldName=view[row][0]; oldFile=view[row][1];
			}
			row++;
		}
		String temp2=getWhere(oldName);
		if(temp2!=null) {
			temp+=temp1+temp2;
			temp+=";"+System.getProperty("line.separator");
	    }
		temp1="";
	}
	return temp;
 }

 /**
  * Splits the comma-separated library list into up to 100 names, connects to the create-view
  * database and tries each library in turn. A library holds the table when "SELECT 1 FROM
  * lib.table" or "lib/table" can be prepared. Returns library + Constants.viewSeparator + table
  * for the first hit, and "" when none matches or the connection fails.
  */
 public String getTable(String liblist, String table, String database){
 	String SCHEMA_SEP1 = ".";
 	String SCHEMA_SEP2 = "/";
 	String[] ll = new String[100];
 	StringTokenizer ts = new StringTokenizer(liblist, ",");
 	int i=0;
 	while(ts.hasMoreElements())
 		ll[i++] = (String)ts.nextToken();
 	String schema = null;
 	int index = 0;
 	boolean found = false;
 	PreparedStatement ps = null;
 	Statement stmt=null;
 	ResultSet rs =null;
 	Connection con;
 	try
 	{
 		con = DriverManager.getConnection("JDBC:ODBC:" + Constants.createViewDatabase, Constants.createViewUser, Constants.createViewPwd);
 		i=0;
 	}
 	catch(Exception e)
 	{
 		System.out.println("error connecting to "+Constants.createViewDatabase);
 		return "";
 	}
 	while(ll[i]!=null)
 	{
 		System.out.println("..."+ll[i]);
 		try
 		{
 			System.out.println("SELECT 1 FROM "+ll[i]+SCHEMA_SEP1+table);
 			ps = con.prepareStatement("SELECT 1 FROM "+ll[i]+SCHEMA_SEP1+table);
 			ps.close();
 			found = true;
 		}
 		catch(Exception e)
 		{
 			try
 			{
 				System.out.println("SELECT 1 FROM "+ll[i]+SCHEMA_SEP2+table);
 				ps = con.prepareStatement("SELECT 1 FROM "+ll[i]+SCHEMA_SEP2+table);
 				ps.close();
 				found = true;
 			}
 			catch(Exception ef)
 			{
 				i++;
 				found = false;
 				KQLOG.D("Exception "+ef);
 				continue;
 			}
 		}
 		break;
 	}
 	try { con.close(); }catch (SQLException f){}//ignore
 	if(found)
 		return ll[i]+Constants.viewSeparator+table;
 	else
 	return "";
 }

 /**
  * Like rS2Matrix, but with a fixed 5000 rows and no growth: reading stops after 4999 rows and the
  * first cell becomes "#BIG" in that case.
  */
 public String[][] rS2BigMatrix(ResultSet result, int noCols, int colSize){
	String [][] tabDefContainer;
	tabDefContainer=new String [5000][0+colSize];
	int row=0;

	if(result==null){tabDefContainer[0][0]=null;}
	else {
	try
	{
   	  while(result.next() && 4999>row)
	  {
	     for(int i=1; i<=noCols;i++)
	     {
		  String value=result.getString(i);
		  tabDefContainer[row][i-1]=(value==null)?"":value.trim();
             }
	     row++;

      }//while
	 }
  	 catch (Exception e)
	 {
		logg.Eprintln("ERROR: displayResults, Exception " + currPFName + ", " + e);
		e.printStackTrace();
		if(PRINT_ON_SCREEN) System.out.println("ERROR: displayResults, Exception " + currPFName + ", " + e);
     }
	tabDefContainer[row][0]=null;
	if(row==5000-1){tabDefContainer[0][0]="#BIG";}
	}

	return tabDefContainer;
 }

        /**
         * Picks one of the fixed strings with Math.random, whose range [0,1) keeps the index
         * between 0 and length-1, and wraps it as "IDS[...]".
         */
        public String getIDSInsultString() {
                String[] insults = new String[] {
                    "Ignore Diz Shit",
                    "Incapacity Development Studio",
                    "IDiotS",
                    "Integrated Dating System",
                    "Integrated Development Studio",
                    "Incompetent Development Studio",
                };

                int index = (int) (Math.random() * insults.length);
                return "IDS["+ insults[index] + "]";
        }

        /**
         * Returns cuno for a given file
         */
        private String getCUNO(String tableName) {
                String temp = (String) cunoTable.get(tableName);
                // A file without an entry falls back to the constructor's CONO, upper-cased.
                if(temp == null) {
                        return cono.toUpperCase();
                } else return temp;
        }

        /**
         * Returns syid for a given file
         */
        private String getSYID(String tableName) {
                String temp = (String) syidTable.get(tableName);
                // A file without an entry falls back to the constructor's SYID, upper-cased.
                if(temp == null) {
                        return syid.toUpperCase();
                } else return temp;
        }

        /**
         * Returns vers for a given file
         */
        private int getVERS(String tableName) {
                String temp = (String) versTable.get(tableName);
                if(temp == null) {
                        temp = vers;
                }
                // The version must be numeric text; anything else throws NumberFormatException.
                return Integer.parseInt(temp);
        }
        /**
         * Per-file values read by getSYID, getCUNO and getVERS; reloadMeta clears them on each
         * load.
         */
        Hashtable syidTable = new Hashtable();
        Hashtable cunoTable = new Hashtable();
        Hashtable versTable = new Hashtable();

	/**
	 * Distinct files used by the views whose names start with strLookUp, except the table itself,
	 * read on a connection of its own. A query failure is printed and gives an empty or partial
	 * array.
	 */
	private String[] getAllJoinFiles(String strLookUp){
	  Connection conn2 = null;
	  Statement stmt;
          ResultSet result = null;
          Vector retStr = new Vector();
          String strSQL = "select distinct FVFILE from "+idsschema.toUpperCase()+"TLVFLD FV " +
                  "where FV.FVVIEW like '"+strLookUp+"%' "+
                  " ";


                if(Constants.PrintOnScreen) System.out.println("getAllJoinFiles:\n" + strSQL+"\n");

                try {
                    if(isIDS){
                            conn2 = DriverManager.getConnection("JDBC:ODBC:"+database, Constants.userIDS, Constants.passwordIDS);
                    }else {
                      conn2 = DriverManager.getConnection("JDBC:ODBC:"+database, Constants.user, Constants.password);
                    }
                    stmt = conn2.createStatement();
                    result = stmt.executeQuery(strSQL);
                    String val = null;
                    while(result.next()){
                            val = result.getString(1).trim();
                            if(!val.equals(strLookUp)) retStr.addElement(val);
                    }
                }catch (SQLException e){
                    System.out.println("ERROR in getGetAllJoins.\n"+e);
                }finally{
                    try { if(result!=null)result.close(); }catch (SQLException f){}//ignore
                    try { if(conn2!=null)conn2.close(); }catch (SQLException f){}//ignore
                }
                String[] retVals = new String[retStr.size()];
                for(int i = 0; i < retVals.length; i++){
                    retVals[i] = (String) retStr.elementAt(i);
                }
                return retVals;
	}
	/**
	 * Names with J as their second-to-last character found by the lookup-table builders, in
	 * first-seen order; getAllJoinLogicalFiles hands them to PF_Join_Query.
	 */
	Vector joinLFVector = new Vector();
	/**
	 * SYID, CUNO, VERS and FSTS chosen for each table or view name; PF_Query, PF_Join_Query and
	 * syidCunoFstsQueryForLF inline these values.
	 */
	Hashtable syidLFTable = new Hashtable();
	Hashtable cunoLFTable = new Hashtable();
	Hashtable versLFTable = new Hashtable();
	Hashtable fstsLFTable = new Hashtable();


        /**
         * configPath holds layers separated by ';', each "syid,cuno,vers,fsts". A source is taken
         * from the first layer that has it: each later layer adds a NOT IN over all earlier ones.
         * Example "A,B,1,X;C,D,2,Y" gives (layer A) or (layer C and TDSRCM not in the sources of
         * layer A).
         */
        private void buildLogicalFileGetterSQLfromConfigPath(String configPath, String tableName, String[] joins)
        {
            Statement stmt2;
            ResultSet result2 = null;
            String[][] matrix = null;
            String lib = idsschema.toUpperCase();
            int counter = 0;
            String[] configs = null;
            // Adds syid, cuno, vers and fsts
            String query = "select TDSRCM , TDSYID, TDCUNO, TDVERS, TDFSTS from "+ lib + "TSLOCA as TD\n";
            query += "where (TDCOTY = 'LOGVIEW' or TDCOTY = 'TABLE')\n";
            query += "and (TDSRCM like '"+tableName+"%' ";
            for(int i = 0; i < joins.length; i++) {query+=" or TDSRCM = '"+joins[i]+"'"; }
            query += ") and (\n";
            StringTokenizer st = new StringTokenizer(configPath, ";");
            configs = new String[st.countTokens()];
            StringTokenizer _st;
            while(st.hasMoreElements()){
                _st = new StringTokenizer((String) st.nextElement(), ",");
                if(_st.hasMoreElements()){
                    configs[counter] =
                    "TDSYID='"+(String)_st.nextElement()+
                    "' and TDCUNO='"+(String)_st.nextElement()+
                    "' and TDVERS="+(String)_st.nextElement()+
                    " and TDFSTS='"+(String)_st.nextElement()+"'";
                }
                if(counter == 0) { query += configs[counter]; }
                else {
                    query += "\nor\n"+configs[counter];
                    query += " and TDSRCM not in(select TDSRCM from "+lib+"TSLOCA where";
                    query += " (TDCOTY = 'LOGVIEW' or TDCOTY = 'TABLE') and (TDSRCM = TD.TDSRCM) and (";
                    for(int i = 0; i < counter; i++) {
                        if(i > 0) query+=" or ";
                        query += "("+configs[i]+")";
                    }
                    query+= ")";
                    query+= ")";
                }
                counter++;
            }
            query += ")\n";
            System.out.println(query);
            counter = 0;
            String strSQL = query;
            try {
                stmt2 = conn.createStatement();
                result2 = stmt2.executeQuery(strSQL);
                matrix = rS2Matrix(result2, 5, 5);
            }catch (SQLException e){
                System.out.println("ERROR in getCUNO getSYID or getVERS.\n---------------"+strSQL+"-------------\n"+e);
            }finally{
                try { if(result2!=null)result2.close(); }catch (SQLException f){}//ignore
            }
            while(matrix[counter][0] != null){
                // Any name with J as its second-to-last character is recorded once as a join view.
                if(!joinLFVector.contains(matrix[counter][0]) && matrix[counter][0].charAt(matrix[counter][0].length()-2) == 'J')
                joinLFVector.addElement(matrix[counter][0]);
                syidLFTable.put(matrix[counter][0],matrix[counter][1]);
                cunoLFTable.put(matrix[counter][0],matrix[counter][2]);
                versLFTable.put(matrix[counter][0],matrix[counter][3]);
                fstsLFTable.put(matrix[counter][0],matrix[counter][4]);
                if(Constants.PrintOnScreen) {
                    System.out.println(matrix[counter][0]+"  "+matrix[counter][1]);
                    System.out.println(matrix[counter][0]+"  "+matrix[counter][2]);
                    System.out.println(matrix[counter][0]+"  "+matrix[counter][3]);
                    System.out.println(matrix[counter][0]+"  "+matrix[counter][4]);
                }
                counter++;
            }

        }


	/**
	 * Fills the lookup tables by following the version inheritance chain. Starting from the
	 * constructor's SYID/CONO/VERS, each TSVERS row with TVIHER '1' names a parent level, for up
	 * to 30 levels. One query then asks for the table and its joined files at every level, each
	 * deeper level excluding the sources a nearer level already has.
	 */
	private void buildLogicalFileGetterSQL(String strLookUp, String[] joins){
		Statement stmt2;
		ResultSet result2 = null;
		String[][] matrix = null;
		String strSQL = "select TSSRCM, TSSYID, TSCUNO, TSVERS, TDFSTS from "+idsschema.toUpperCase()+"TSRCMA";
		strSQL += " left join " + idsschema.toUpperCase()+"TSLOCA";
		strSQL += " on TDSYID = TSSYID";
		strSQL += " and TDCUNO = TSCUNO";
		strSQL += " and TDVERS = TSVERS";
		strSQL += " and TDSRCM = TSSRCM";
		strSQL += " and TDCOTY = TSSRCT";
		strSQL += " and TDCOST = TSSTAT";
		strSQL += " left join " + idsschema.toUpperCase()+"TSVPTF";
		strSQL += " on YYSYID = TDSYID";
		strSQL += " and YYCUNO = TDCUNO";
		strSQL += " and YYVERS = TDVERS";
		strSQL += " and YYSTAT = '20'";
		strSQL += " and YYPTFS = TDPTFS";
		strSQL += " where ";


		String level1SQL = "(TSSYID = '"+syid.toUpperCase()+"'"+" and TSCUNO = '"+cono.toUpperCase()+"'"+" and TSVERS = "+vers.toUpperCase()+""+
		" and TSSRCT = 'LOGVIEW'"+
		" and (TSSRCM like '"+strLookUp+"%'";
		for(int i = 0; i < joins.length; i++) { level1SQL+=" or TSSRCM = '"+joins[i]+"'";}
		level1SQL+=")";
		String tmpSQL1 = level1SQL;
                String[] SYID = new String[30];
                String[] CUNO = new String[30];
                int[] VERS = new int[30];
                SYID[0] = syid.toUpperCase();
                CUNO[0] = cono.toUpperCase();
                VERS[0] = Integer.parseInt(vers.toUpperCase());
		boolean hasMore = true;
                StringBuffer combinedLFString = new StringBuffer();
                String  tmpCombinedLFString = "(TSSYID = '"+syid.toUpperCase()+"'"+" and TSCUNO = '"+cono.toUpperCase()+"'"+" and TSVERS = "+vers.toUpperCase()+""+
                       " and TSSRCT = 'LOGVIEW')";
                String negstrSQL = "";

                try {
                    String strSQL2 = null;
                    stmt2 = conn.createStatement();
                    int counter = 0;
                    // follow the inheritance chain of syid/cuno/vers
                    do {
                            if(Constants.PrintOnScreen) System.out.println(SYID[counter]+"/"+CUNO[counter]+"/"+VERS[counter]);

                        try {
                            // A blank value is stored back as " ", so the level clauses built
                            // later also use the space.
                            if(SYID[counter].equals("")) SYID[counter] = " ";
                            if(CUNO[counter].equals("")) CUNO[counter] = " ";
                            strSQL2 = "select TVSID1, TVCUN1, TVVER1 from "+idsschema.toUpperCase()+"TSVERS"+" where TVSYID = '"+SYID[counter]+"'"+" and TVCUNO = '"+CUNO[counter]+"'"+" and TVVERS = "+VERS[counter]+" and TVIHER = '1'";
                            if(Constants.PrintOnScreen) System.out.println("LF cono/divi getter:"+strSQL2+ " (syid/cuno)");
                            result2 = stmt2.executeQuery(strSQL2);
                            matrix = rS2Matrix(result2, 3, 3);
                            if(Constants.PrintOnScreen) System.out.println("matrix="+matrix);
                        }catch (SQLException e){
                            matrix = null;
                            System.out.println("ERROR in getWhere.\n"+e);
                        }finally{
                            try { if(result2!=null)result2.close(); }catch (SQLException f){}//ignore
                        }
                        if(matrix != null && matrix[0][0] != null){
                            if(Constants.PrintOnScreen) {
                                System.out.println("SYID="+matrix[0][0]);
                                System.out.println("CUNO="+matrix[0][1]);
                                System.out.println("VERS="+matrix[0][2]);
                            }
                            // Example: level 0 (S1, C1, 12) with parent (S0, C0, 11), and no
                            // parent for that, gives two levels.
                            SYID[counter+1] = matrix[0][0]; CUNO[counter+1] = matrix[0][1]; VERS[counter+1] = Integer.parseInt(matrix[0][2]);hasMore = true;
                        }
                        else hasMore = false;
                        counter++;
                    }while(hasMore);
                } catch (SQLException e) {}
                int counter = 0;
                while(CUNO[counter] != null){
                        negstrSQL = "";
                        for(int i = counter-1; i >= 0; i--) {
                                negstrSQL += " and TSSRCM not in";
                                negstrSQL += "(select TSSRCM from "+idsschema.toUpperCase()+"TSRCMA where ";
                                negstrSQL += "TSSYID = '"+SYID[i]+"'";
                                negstrSQL += " and TSCUNO = '"+CUNO[i]+"'";
                                negstrSQL += " and TSVERS = "+VERS[i]+"";
                                negstrSQL += " and TSSRCT = 'LOGVIEW')";
                        }

                        tmpSQL1 = "(TSSYID = '"+SYID[counter]+"'"+" and TSCUNO = '"+CUNO[counter]+"'"+" and TSVERS = "+VERS[counter]+""+
                        " and (TSSRCT = 'LOGVIEW' or TSSRCT = 'TABLE')"+
                        " and (TSSRCM like '"+strLookUp+"%'";
                        for(int i = 0; i < joins.length; i++)
                        {
                            tmpSQL1+=" or TSSRCM = '"+joins[i]+"'";
                        }
                        tmpSQL1+=")";
                        // strSQL starts without an opening bracket: each level clause leaves its
                        // own first bracket open so the NOT IN filters attach inside it, and the
                        // next ") or " or the final ")" closes it.
                        if(counter > 0 ) strSQL += ") or ";
                        strSQL += tmpSQL1;
                        if(counter > 0 ) strSQL += negstrSQL;
                        counter++;
                }
                strSQL += ")";

                if(PRINT_ON_SCREEN) System.out.println("\n"+strSQL);

                counter = 0;
                try {
                        stmt2 = conn.createStatement();
                        result2 = stmt2.executeQuery(strSQL);
                        matrix = rS2Matrix(result2, 5, 5);
                }catch (SQLException e){
                    System.out.println("ERROR in getCUNO getSYID or getVERS.\n---------------"+strSQL+"-------------\n"+e);
                }finally{
                    try { if(result2!=null)result2.close(); }catch (SQLException f){}//ignore
                }
                while(matrix[counter][0] != null){
                    if(!joinLFVector.contains(matrix[counter][0]) && matrix[counter][0].charAt(matrix[counter][0].length()-2) == 'J')
                    joinLFVector.addElement(matrix[counter][0]);

                    // Names with J as the seventh character and a letter as the eighth keep their
                    // first entry; every other name keeps the last row returned.
                    if (matrix[counter][0].length() > 7
                      && matrix[counter][0].charAt(6) == 'J'
                      && matrix[counter][0].charAt(7) >= 'A'
                      && matrix[counter][0].charAt(7) <= 'Z'){
                            if (!syidLFTable.containsKey(matrix[counter][0])){
                                    syidLFTable.put(matrix[counter][0],matrix[counter][1]);
                            }
                            if (!cunoLFTable.containsKey(matrix[counter][0])){
                                    cunoLFTable.put(matrix[counter][0],matrix[counter][2]);
                            }
                            if (!versLFTable.containsKey(matrix[counter][0])){
                                    versLFTable.put(matrix[counter][0],matrix[counter][3]);
                            }
                            if (!fstsLFTable.containsKey(matrix[counter][0])){
                                    fstsLFTable.put(matrix[counter][0],matrix[counter][4]);
                            }
                    } else {
                            syidLFTable.put(matrix[counter][0],matrix[counter][1]);
                            cunoLFTable.put(matrix[counter][0],matrix[counter][2]);
                            versLFTable.put(matrix[counter][0],matrix[counter][3]);
                            fstsLFTable.put(matrix[counter][0],matrix[counter][4]);
                    }
                    if(Constants.PrintOnScreen) {
                        System.out.println(matrix[counter][0]+"  "+matrix[counter][1]);
                        System.out.println(matrix[counter][0]+"  "+matrix[counter][2]);
                        System.out.println(matrix[counter][0]+"  "+matrix[counter][3]);
                        System.out.println(matrix[counter][0]+"  "+matrix[counter][4]);
                    }
                    counter++;
                }
	}

	/**
	 * Builds a single field query that joins source, location, join, view-field, field,
	 * reference-field, file-name, edition and PTF tables, limited to the table and its joined
	 * files at their recorded versions and then filtered by syidCunoQuery's inheritance clause.
	 */
	private String This_is_used_theOld_buildSQLqPFDefIDS_SyidCuno(String strLookUp, String[] joins) {
		String syidCunoQuery = syidCunoQuery("",strLookUp, null);
		String strSQL = "select distinct "+
	      " TS.TSSRCM as JLFILE \n" +
	      ",FT.FTFLDI as JLFLDI \n" +
	      ",case when FT.FTFLDT <> '' then FT.FTFLDT else FG.FGFLDT end as JLFLDT \n" +
	      ",case when FT.FTFLDT <> '' then FT.FTFLDB else FG.FGFLDB end as JLFLDB \n" +
	      ",case when FT.FTFLDT <> '' then FT.FTFLDD else FG.FGFLDD end as JLFLDD \n" +
	      ",case when FT.FTFLDT <> '' then FT.FTFLDP else FG.FGFLDP end as JLFLDP \n" +
	      ",coalesce(FI.FIRFMT,FV.FVRFMT) as JLRFMT \n" +
	      ",TQ.TQSCHE as JLSCHE \n" +
	      ",coalesce(FV.FVMSEQ,FT.FTMSEQ) as JLMSEQ \n" +
	      ",coalesce(FV.FVFILE,'MVXFRF') as JLRFIL \n" +
	      ",coalesce(FV.FVFLDI,FT.FTRFLD) as JLRFLD \n" +
	      ",FT.FTMAST as JLMAST \n" +
	      ",FG.FGMSI5 as JLMSI5 \n" +
	      ",' ' as JLDFT  \n"+
	      ",FGECDE as JLECDE \n"+
	      ",FT.FTRFLD as RFLD \n"+
	      "from "+idsschema.toUpperCase()+"TSRCMA as TS \n" +
	      "join "+idsschema.toUpperCase()+"TSLOCA as TD \n" +
	      "on  TS.TSSYID=TD.TDSYID \n" +
	      "and TS.TSCUNO=TD.TDCUNO \n" +
	      "and TS.TSVERS=TD.TDVERS \n" +
	      "and TS.TSSRCM=TD.TDSRCM \n" +
	      "and TS.TSSRCT=TD.TDCOTY \n" +
	      "left join "+idsschema.toUpperCase()+"TLJOIN as KK \n" +
	      "on  TD.TDSYID=KK.KKSYID \n" +
	      "and TD.TDCUNO=KK.KKCUNO \n" +
	      "and TD.TDVERS=KK.KKVERS \n" +
	      "and TD.TDSRCM=KK.KKVIEW \n" +
	      "and TD.TDFSTS=KK.KKFSTS \n" +
	      "left join "+idsschema.toUpperCase()+"TLVFLD as FV \n" +
	      "on  TD.TDSYID=FV.FVSYID \n" +
	      "and TD.TDCUNO=FV.FVCUNO \n" +
	      "and TD.TDVERS=FV.FVVERS \n" +
	      "and TD.TDSRCM=FV.FVVIEW \n" +
	      "and TD.TDFSTS=FV.FVFSTS \n" +
	      "join "+idsschema.toUpperCase()+"TFIFLD as FT \n" +
	      "on (coalesce(FV.FVFILE,TD.TDSRCM) = FT.FTFILE) \n" +
	      "join "+idsschema.toUpperCase()+"TFRFGE as FG \n" +
	      "on  FT.FTRSYD=FG.FGSYID \n" +
	      "and FT.FTRCNO=FG.FGCUNO \n" +
	      "and FT.FTRVER=FG.FGVERS \n" +
	      "and FT.FTRFLD=FG.FGFLDI \n" +
	      "left join "+idsschema.toUpperCase()+"TFINAM as FI \n" +
	      "on  TS.TSSYID=FI.FISYID \n" +
	      "and TS.TSCUNO=FI.FICUNO \n" +
	      "and TS.TSVERS=FI.FIVERS \n" +
	      "and TS.TSSRCM=FI.FIFILE \n" +
	      "join "+idsschema.toUpperCase()+"TSVEDI as TQ \n" +
	      "on  TD.TDSYID=TQ.TQSYID \n" +
	      "and TD.TDCUNO=TQ.TQCUNO \n" +
	      "and TD.TDVERS=TQ.TQVERS \n" +
	      "and TD.TDPTFS=TQ.TQPTFS \n" +
	      "and TD.TDFSTS=TQ.TQFSTS \n" +
	      "join "+idsschema.toUpperCase()+"TSVPTF AS YY \n" +
	      "on YY.YYSYID = TD.TDSYID \n" +
	      "and YY.YYCUNO = TD.TDCUNO \n" +
	      "and YY.YYVERS = TD.TDVERS \n" +
	      "and YY.YYSTAT = '20' \n" +
	      "and YY.YYPTFS = TD.TDPTFS \n" +
		  "left outer join "+idsschema.toUpperCase()+"TLSTAT as BB  \n" +
          "on  TD.TDSYID=BB.BBSYID \n" +
          "and TD.TDCUNO=BB.BBCUNO \n" +
          "and TD.TDVERS=BB.BBVERS \n" +
          "and TD.TDSRCM=BB.BBVIEW \n" +
          "and TD.TDFSTS=BB.BBFSTS \n"+
	      "where TS.TSSRCT in ('TABLE','LOGVIEW') \n" +
	      "and   ((TS.TSSRCM=FV.FVVIEW \n" +
	      "and   FV.FVFLDI=FT.FTFLDI \n" +
	      "and   FV.FVFILE=FT.FTFILE) \n" +
	      "or    TS.TSSRCM=FT.FTFILE) \n";

		// Every file is tied to the SYID, CUNO, VERS and FSTS of the lookup tables; a name without
		// an entry inlines the text null.
		strSQL += " and (( FT.FTSYID='"+ syidLFTable.get(strLookUp) +"' \n"+
		          "and FT.FTCUNO='"+ cunoLFTable.get(strLookUp) +"' \n"+
		          "and FT.FTVERS="+ versLFTable.get(strLookUp) +" \n"+
		          "and FT.FTFSTS='"+ fstsLFTable.get(strLookUp) +"' \n"+
		          "and FT.FTFILE='"+ strLookUp +"') ";
		for(int i = 0; i < joins.length; i++) {
				strSQL += "or ";
				strSQL += "( FT.FTSYID='"+syidLFTable.get(joins[i])+"' \n"+
				"and FT.FTCUNO='"+cunoLFTable.get(joins[i])+"' \n"+
				"and FT.FTVERS="+versLFTable.get(joins[i])+" \n"+
				"and FT.FTFSTS='"+fstsLFTable.get(joins[i])+"' \n"+
				"and FT.FTFILE='"+joins[i]+"') ";
		}
  // Keeps rows of tables, of views that have joins, and of views with BBLVTP '2'.
  strSQL += ") and   (KK.KKVIEW is not null \n" +
		    "or    TS.TSSRCT='TABLE' or BB.BBLVTP='2') \n"+
            "and ";
   strSQL += syidCunoQuery;

   strSQL += " order by JLFILE, JLMSEQ";
   if(Constants.PrintOnScreen) System.out.println("***************PF:\n"+strSQL);
   return strSQL;
}

    /**
     * Fields of one table at the version the lookup tables recorded for it. Type, length, digits
     * and decimals come from the field itself, or from its reference field when the field's type
     * is blank. It returns the ten columns createNewQueryMatrix expects, sorted by sequence.
     */
    private String PF_Query(String strLookUp){
            String sql =
                    "select \n" +
                    "FT.FTFLDI as JLFLDI \n" +
                    ",case when FT.FTFLDT <> '' then FT.FTFLDT else FG.FGFLDT end as FLDT \n" +
                    ",case when FT.FTFLDT <> '' then FT.FTFLDB else FG.FGFLDB end as FLDB \n" +
                    ",case when FT.FTFLDT <> '' then FT.FTFLDD else FG.FGFLDD end as FLDD \n" +
                    ",case when FT.FTFLDT <> '' then FT.FTFLDP else FG.FGFLDP end as FLDP \n" +
                    ",FT.FTMAST AS MAST \n" +
                    ",FT.FTRFLD as RFLD \n" +
                    ",FG.FGMSI5 as JLMSI5 \n" +
                    ",FG.FGECDE as JLECDE \n" +
                    ",FTMSEQ \n" +
                    "from "+idsschema.toUpperCase()+"TFIFLD FT \n" +
                    "join "+idsschema.toUpperCase()+"TFRFGE as FG \n" +
                    "on  FT.FTRSYD=FG.FGSYID \n" +
                    "and FT.FTRCNO=FG.FGCUNO \n" +
                    "and FT.FTRVER=FG.FGVERS \n" +
                    "and FT.FTRFLD=FG.FGFLDI \n" +
                    "where FTFILE = '"+strLookUp+"' \n" +
                    "and FTSYID = '"+ syidLFTable.get(strLookUp) +"' \n"+
                    "and FTCUNO = '"+ cunoLFTable.get(strLookUp) +"' \n"+
                    "and FTVERS = "+ versLFTable.get(strLookUp) +" \n"+
                    "and FTFSTS = '"+ fstsLFTable.get(strLookUp) +"' \n"+
                    "ORDER BY FTMSEQ ";
            if(Constants.PrintOnScreen) System.out.println("***************PF*******************\n" +sql+"\n*******************************************");
            return sql;
    }

    /**
     * Fields of every join view in JoinLFs, each at its recorded version, limited to fields of the
     * table or of its joined files. It returns the twelve columns createNewJoinQueryMatrix
     * expects, sorted by view and sequence.
     */
    private String PF_Join_Query(String strLookUp, String[] joins, String[] JoinLFs){

            String sql =
                    "select FVVIEW\n" +
                    ",FT.FTFLDI as JLFLDI \n" +
                    ",case when FT.FTFLDT <> '' then FT.FTFLDT else FG.FGFLDT end as FLDT \n" +
                    ",case when FT.FTFLDT <> '' then FT.FTFLDB else FG.FGFLDB end as FLDB \n" +
                    ",case when FT.FTFLDT <> '' then FT.FTFLDD else FG.FGFLDD end as FLDD \n" +
                    ",case when FT.FTFLDT <> '' then FT.FTFLDP else FG.FGFLDP end as FLDP \n" +
                    ",FT.FTMAST AS MAST \n" +
                    ",FT.FTRFLD as RFLD \n" +
                    ",FG.FGMSI5 as JLMSI5 \n" +
                    ",FG.FGECDE as JLECDE \n" +
                    ",FVMSEQ \n" +
                    ",FTFILE \n" +
                    "from "+idsschema.toUpperCase()+"TLVFLD as FV \n" +
                    "join "+idsschema.toUpperCase()+"TFIFLD as FT \n" +
                    "on FVFILE = FTFILE \n" +
                    "and FVFLDI = FTFLDI \n" +

                    "join "+idsschema.toUpperCase()+"TFRFGE as FG \n" +
                    "on  FT.FTRSYD=FG.FGSYID \n" +
                    "and FT.FTRCNO=FG.FGCUNO \n" +
                    "and FT.FTRVER=FG.FGVERS \n" +
                    "and FT.FTRFLD=FG.FGFLDI \n" +

                    "where (";

            for(int j = 0; j < JoinLFs.length; j++) {
                    if(j > 0) sql += "or ";
                    sql += "FVVIEW = '"+JoinLFs[j]+"' \n" +
                    "and FVSYID = '"+ syidLFTable.get(JoinLFs[j]) +"' \n" +
                    "and FVCUNO = '"+ cunoLFTable.get(JoinLFs[j]) +"' \n" +
                    "and FVVERS = "+ versLFTable.get(JoinLFs[j]) +" \n" +
                    "and FVFSTS = '"+ fstsLFTable.get(JoinLFs[j]) +"' \n";
            }
            sql += ")";

            sql += " and (( FT.FTSYID='"+ syidLFTable.get(strLookUp) +"' \n"+
                    "and FT.FTCUNO='"+ cunoLFTable.get(strLookUp) +"' \n"+
                    "and FT.FTVERS="+ versLFTable.get(strLookUp) +" \n"+
                    "and FT.FTFSTS='"+ fstsLFTable.get(strLookUp) +"' \n"+
                    "and FT.FTFILE='"+ strLookUp +"') \n";

            for(int i = 0; i < joins.length; i++) {

                    // Joined files without an entry in the lookup tables are left out of the
                    // condition.
                    if(syidLFTable.get(joins[i]) != null) {
                            sql += "or ";
                            sql += "( FT.FTSYID='"+syidLFTable.get(joins[i])+"' \n"+
                                    "and FT.FTCUNO='"+cunoLFTable.get(joins[i])+"' \n"+
                                    "and FT.FTVERS="+versLFTable.get(joins[i])+" \n"+
                                    "and FT.FTFSTS='"+fstsLFTable.get(joins[i])+"' \n"+
                                    "and FT.FTFILE='"+joins[i]+"') \n";
                    }
            }
    sql += ")";


    sql += "\n order by FVVIEW, FVMSEQ \n";
    if(Constants.PrintOnScreen) System.out.println("\n\n"+sql);
            return sql;
    }


        /**
         * Same base query as the single-string builder, but it returns one complete query per
         * inheritance level from SuperJoin_SyidCunoQuery.
         */
        private String[] buildSQLqPFDefIDS_SyidCuno(String strLookUp, String[] joins) {
		String []syidCunoQuery = SuperJoin_SyidCunoQuery("",strLookUp);
		String strSQL = "select distinct "+
	      " TS.TSSRCM as JLFILE \n" +
	      ",FT.FTFLDI as JLFLDI \n" +
	      ",case when FT.FTFLDT <> '' then FT.FTFLDT else FG.FGFLDT end as JLFLDT \n" +
	      ",case when FT.FTFLDT <> '' then FT.FTFLDB else FG.FGFLDB end as JLFLDB \n" +
	      ",case when FT.FTFLDT <> '' then FT.FTFLDD else FG.FGFLDD end as JLFLDD \n" +
	      ",case when FT.FTFLDT <> '' then FT.FTFLDP else FG.FGFLDP end as JLFLDP \n" +
	      ",coalesce(FI.FIRFMT,FV.FVRFMT) as JLRFMT \n" +
	      ",TQ.TQSCHE as JLSCHE \n" +
	      ",coalesce(FV.FVMSEQ,FT.FTMSEQ) as JLMSEQ \n" +
	      ",coalesce(FV.FVFILE,'MVXFRF') as JLRFIL \n" +
	      ",coalesce(FV.FVFLDI,FT.FTRFLD) as JLRFLD \n" +
	      ",FT.FTMAST as JLMAST \n" +
	      ",FG.FGMSI5 as JLMSI5 \n" +
	      ",' ' as JLDFT  \n"+
	      ",FGECDE as JLECDE \n"+
	      ",FT.FTRFLD as RFLD \n"+
	      "from "+idsschema.toUpperCase()+"TSRCMA as TS \n" +
	      "join "+idsschema.toUpperCase()+"TSLOCA as TD \n" +
	      "on  TS.TSSYID=TD.TDSYID \n" +

	      "and TS.TSCUNO=TD.TDCUNO \n" +
	      "and TS.TSVERS=TD.TDVERS \n" +
	      "and TS.TSSRCM=TD.TDSRCM \n" +
	      "and TS.TSSRCT=TD.TDCOTY \n" +
		  "left join "+idsschema.toUpperCase()+"TLJOIN as KK \n" +
	      "on  TD.TDSYID=KK.KKSYID \n" +
		  "and TD.TDCUNO=KK.KKCUNO \n" +
		  "and TD.TDVERS=KK.KKVERS \n" +
		  "and TD.TDSRCM=KK.KKVIEW \n" +
		  "and TD.TDFSTS=KK.KKFSTS \n" +
		  "left join "+idsschema.toUpperCase()+"TLVFLD as FV \n" +
	      "on  TD.TDSYID=FV.FVSYID \n" +
	      "and TD.TDCUNO=FV.FVCUNO \n" +
	      "and TD.TDVERS=FV.FVVERS \n" +
	      "and TD.TDSRCM=FV.FVVIEW \n" +
	      "and TD.TDFSTS=FV.FVFSTS \n" +
	      "join "+idsschema.toUpperCase()+"TFIFLD as FT \n" +
	      "on (coalesce(FV.FVFILE,TD.TDSRCM) = FT.FTFILE) \n" +
	      "join "+idsschema.toUpperCase()+"TFRFGE as FG \n" +
	      "on  FT.FTRSYD=FG.FGSYID \n" +
	      "and FT.FTRCNO=FG.FGCUNO \n" +
	      "and FT.FTRVER=FG.FGVERS \n" +
	      "and FT.FTRFLD=FG.FGFLDI \n" +
	      "left join "+idsschema.toUpperCase()+"TFINAM as FI \n" +
	      "on  TS.TSSYID=FI.FISYID \n" +
	      "and TS.TSCUNO=FI.FICUNO \n" +
	      "and TS.TSVERS=FI.FIVERS \n" +
	      "and TS.TSSRCM=FI.FIFILE \n" +
	      "join "+idsschema.toUpperCase()+"TSVEDI as TQ \n" +
	      "on  TD.TDSYID=TQ.TQSYID \n" +
	      "and TD.TDCUNO=TQ.TQCUNO \n" +
	      "and TD.TDVERS=TQ.TQVERS \n" +
	      "and TD.TDPTFS=TQ.TQPTFS \n" +
	      "and TD.TDFSTS=TQ.TQFSTS \n" +
	      "join "+idsschema.toUpperCase()+"TSVPTF AS YY \n" +
	      "on YY.YYSYID = TD.TDSYID \n" +
	      "and YY.YYCUNO = TD.TDCUNO \n" +
	      "and YY.YYVERS = TD.TDVERS \n" +
	      "and YY.YYSTAT = '20' \n" +
	      "and YY.YYPTFS = TD.TDPTFS \n" +
		  "left outer join "+idsschema.toUpperCase()+"TLSTAT as BB  \n" +
          "on  TD.TDSYID=BB.BBSYID \n" +
          "and TD.TDCUNO=BB.BBCUNO \n" +
          "and TD.TDVERS=BB.BBVERS \n" +
          "and TD.TDSRCM=BB.BBVIEW \n" +
          "and TD.TDFSTS=BB.BBFSTS \n"+
	      "where TS.TSSRCT in ('TABLE','LOGVIEW') \n" +
	      "and   ((TS.TSSRCM=FV.FVVIEW \n" +
	      "and   FV.FVFLDI=FT.FTFLDI \n" +
	      "and   FV.FVFILE=FT.FTFILE) \n" +
	      "or    TS.TSSRCM=FT.FTFILE) \n";

		strSQL += " and (( FT.FTSYID='"+ syidLFTable.get(strLookUp) +"' \n"+
		          "and FT.FTCUNO='"+ cunoLFTable.get(strLookUp) +"' \n"+
		          "and FT.FTVERS="+ versLFTable.get(strLookUp) +" \n"+
		          "and FT.FTFSTS='"+ fstsLFTable.get(strLookUp) +"' \n"+
		          "and FT.FTFILE='"+ strLookUp +"') ";
		for(int i = 0; i < joins.length; i++) {
		 	if(syidLFTable.get(joins[i]) != null){
				strSQL += "or ";
				strSQL += "( FT.FTSYID='"+syidLFTable.get(joins[i])+"' \n"+
				"and FT.FTCUNO='"+cunoLFTable.get(joins[i])+"' \n"+
				"and FT.FTVERS="+versLFTable.get(joins[i])+" \n"+
				"and FT.FTFSTS='"+fstsLFTable.get(joins[i])+"' \n"+
				"and FT.FTFILE='"+joins[i]+"') ";
			}
		}
  strSQL += ") and   (KK.KKVIEW is not null \n" +
		  "or    TS.TSSRCT='TABLE' or BB.BBLVTP='2') \n"+
             "and ";

  String[] superq = new String[syidCunoQuery.length];
  // The order is reversed, so index 0 holds the outermost ancestor: with two levels, superq[0]
  // uses the level 1 clause and superq[1] the level 0 clause.
  for(int u = 0; u < syidCunoQuery.length;u++)
  {  superq[u] = strSQL + syidCunoQuery[syidCunoQuery.length-u-1]+" order by JLFILE, JLMSEQ";
   if(Constants.PrintOnScreen) System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>PF:\n"+superq[u]+"\n<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\n");
   }
   return superq;
}


	/**
	 * One OR clause per name in syidLFTable, binding the view column to the name and each given
	 * column to the stored value; a null column name is skipped. An empty table gives " ()".
	 */
	private String syidCunoFstsQueryForLF(String VIEW,String SYID,String CUNO,String VERS,String FSTS) {
        	StringBuffer endQ = new StringBuffer(" (");
                int counter = 0;
                Enumeration e;
        	e = syidLFTable.keys();

                while(e.hasMoreElements()){
                  if(counter > 0) endQ.append(" or ");
        	  String LFName = (String) e.nextElement();
                  endQ.append("("+VIEW +" ='"+LFName+"' ");
                  if(SYID != null) endQ.append("and "+SYID+" = '"+syidLFTable.get(LFName)+"' ");
                  if(CUNO != null) endQ.append("and "+CUNO+" = '"+cunoLFTable.get(LFName)+"' ");
                  if(VERS != null) endQ.append("and "+VERS+" = "+versLFTable.get(LFName)+" ");
                  if(FSTS != null) endQ.append("and "+FSTS+" = '"+fstsLFTable.get(LFName)+"'");
                  endQ.append(")");
                counter++;
        	}
        	return endQ.toString()+")";
    }

    private String buildSQLqLFDefIDS_SyidCuno_12_1_8(String strLookUp){
        int nsco = 0;
        // The constant seventh column is 2 in multi-file mode and 1 otherwise.
        if(isLF_nPF) {nsco = 2;} else {nsco = 1;}
        // The join flag is 'Y' when BBLVTP is '1'; rows with FVINDX 'N' are excluded, and nr sorts
        // numbered and RR views first.
        String tmp = "SELECT FV.FVVIEW AS FXVIEW ,FV.FVFLDI AS FXFLDI ,FV.FVINDX AS FXINDX ,BB.BBUNIQ AS FXUNIQ ,FV.FVKEYN AS FXKEYN ,CASE BB.BBLVTP WHEN '1' THEN 'Y' ELSE 'N' END AS FXJOIN  , '"+nsco+"'"+" ,(case when substr(FVVIEW, 7,2) between '00' and '99' then 0 when substr(FVVIEW, 7,2)='RR' then 0 else 1 end) nr"+" ,FV.FVFILE as FXFILE FROM "+idsschema.toUpperCase()+"TLVFLD  AS FV JOIN "+idsschema.toUpperCase()+"TLSTAT  AS BB ON BB.BBSYID=FV.FVSYID AND BB.BBCUNO=FV.FVCUNO AND BB.BBVERS=FV.FVVERS AND BB.BBVIEW=FV.FVVIEW AND BB.BBFSTS=FV.FVFSTS WHERE ";
        tmp += syidCunoFstsQueryForLF("FV.FVVIEW","FV.FVSYID","FV.FVCUNO","FV.FVVERS","FV.FVFSTS");
        tmp+=" and FV.FVINDX <> 'N' order by nr, FXJOIN, FXVIEW, FXFILE, FXKEYN";

        if(PRINT_ON_SCREEN) System.out.println("buildSQLqLFDef( \n"+tmp);
        return tmp;
    }

    /**
     * Six columns, view, KKJFLE, KKFILE, KKFLDI, KKJFLE and KKJFLD, for every name recorded in the
     * lookup tables.
     */
    private String buildSQLqJFDefIDS_SyidCuno(String strLookUp){
        String tmp = "select KKVIEW, KKJFLE, KKFILE, KKFLDI, KKJFLE, KKJFLD from "+idsschema.toUpperCase()+"TLJOIN ";
        tmp += " join "+idsschema.toUpperCase()+"TSRCMA";
        tmp += " on KKSYID = TSSYID";
        tmp += " and KKCUNO = TSCUNO";
        tmp += " and KKVERS = TSVERS";
        tmp += " and KKVIEW = TSSRCM";
        tmp += " where ";
        tmp += syidCunoFstsQueryForLF("TSSRCM", "TSSYID", "TSCUNO", "TSVERS", "KKFSTS");
        tmp += "order by KKVIEW";
        if(PRINT_ON_SCREEN) System.out.println("buildSQLqJFDef( \n"+tmp);
        return tmp;
}

        /**
         * Returns seven columns; the callers read the first six, and nr only drives the sort.
         */
        private String buildSQLqSODefIDS_SyidCuno(String strLookUp){
	String tmp =   "select SLVIEW, SLMSEQ, SLPROP, SLRULE, SLSVAL, SLFLDI,(case when substr(SLVIEW, 7,2) between '00' and '99' then 0 when substring(SLVIEW, 7,2) = 'RR' then 0 else 1 end) nr from "+idsschema.toUpperCase()+"TLSELE ";
       tmp += " join "+idsschema.toUpperCase()+"TSRCMA";
       tmp += " on SLSYID = TSSYID";
       tmp += " and SLCUNO = TSCUNO";
       tmp += " and SLVERS = TSVERS";
       tmp += " and SLVIEW = TSSRCM";
       tmp += " where SLFLDI <> '' and ";
       tmp += syidCunoFstsQueryForLF("TSSRCM", "TSSYID", "TSCUNO", "TSVERS", "SLFSTS");
        tmp += "order by nr, SLVIEW, SLMSEQ";
       if(PRINT_ON_SCREEN) System.out.println("buildSQLqSODef( \n"+tmp);
       return tmp;
  }

/**
 * One clause per referenced file, up to the first null entry, with SYID/CUNO/VERS from getSYID,
 * getCUNO and getVERS; syidCunoQuery then adds the inheritance filter over all files.
 */
private String buildSQLqPF_MPDMOP_DefIDS_SyidCuno(String[] PFs) {
        StringBuffer pfs = new StringBuffer();
        for(int i = 0; i<PFs.length && PFs[i]!= null; i++){
                if(i != 0) pfs.append(" or ");
                pfs.append("(TS.TSSRCM = '"+PFs[i]+"' ");
                pfs.append(" and TS.TSSYID = '"+getSYID(PFs[i])+"' "+
                "and TS.TSCUNO = '"+getCUNO(PFs[i])+"' "+ "and TS.TSVERS = "+getVERS(PFs[i])+" ");
                pfs.append(") ");
        }
// Master, MSI5 and default are selected as blanks, so after addMaster and checkMatrix those
// columns are null.
String tmp = "select distinct TS.TSSRCM as JLFILE, FT.FTFLDI, (case when FT.FTFLDT <> '' then FT.FTFLDT else FG.FGFLDT end), (case when FT.FTFLDT <> '' then FT.FTFLDB else FG.FGFLDB end), (case when FT.FTFLDT <> '' then FT.FTFLDD else FG.FGFLDD end) , (case when FT.FTFLDT <> '' then FT.FTFLDP else FG.FGFLDP end) , coalesce(FI.FIRFMT,FV.FVRFMT) , TQ.TQSCHE,  coalesce(FV.FVMSEQ,FT.FTMSEQ) as JLMSEQ,  coalesce(FV.FVFILE,'MVXFRF'),  coalesce(FV.FVFLDI,FT.FTRFLD),   ' ' as JLMAST, ' ' as JLMSI5, ' ' as JLDFT, FGECDE as JLECDE  ,FT.FTRFLD as RFLD \n" +
						"from "+idsschema.toUpperCase()+"TSRCMA as TS " +
						"join "+idsschema.toUpperCase()+"TSLOCA as TD " +
						"on  TS.TSSYID=TD.TDSYID " +
						"and TS.TSCUNO=TD.TDCUNO " +
						"and TS.TSVERS=TD.TDVERS " +
						"and TS.TSSRCM=TD.TDSRCM " +
						"and TS.TSSRCT=TD.TDCOTY " +
						"and TS.TSSTAT=TD.TDCOST " +

						  "left join "+idsschema.toUpperCase()+"TLJOIN as KK " +
						  "on  TD.TDSYID=KK.KKSYID " +
						  "and TD.TDCUNO=KK.KKCUNO " +
						  "and TD.TDVERS=KK.KKVERS " +
						  "and TD.TDSRCM=KK.KKVIEW " +
						  "and TD.TDFSTS=KK.KKFSTS " +

						  "left join "+idsschema.toUpperCase()+"TLVFLD as FV " +
						  "on  TD.TDSYID=FV.FVSYID " +
						  "and TD.TDCUNO=FV.FVCUNO " +
						  "and TD.TDVERS=FV.FVVERS " +
						  "and TD.TDSRCM=FV.FVVIEW " +
						  "and TD.TDFSTS=FV.FVFSTS " +

						  "join "+idsschema.toUpperCase()+"TFIFLD as FT " +
						  "on TD.TDVERS=FT.FTVERS " +
						  "and (coalesce(FV.FVFILE,TD.TDSRCM) = FT.FTFILE) " +
						  "and TD.TDFSTS=FT.FTFSTS " +

						  "join "+idsschema.toUpperCase()+"TFRFGE as FG " +
						  "on  FT.FTRSYD=FG.FGSYID " +
						  "and FT.FTRCNO=FG.FGCUNO " +
						  "and FT.FTRVER=FG.FGVERS " +
						  "and FT.FTRFLD=FG.FGFLDI " +

						  "left join "+idsschema.toUpperCase()+"TFINAM as FI " +
						  "on  TS.TSSYID=FI.FISYID " +
						  "and TS.TSCUNO=FI.FICUNO " +
						  "and TS.TSVERS=FI.FIVERS " +
						  "and TS.TSSRCM=FI.FIFILE " +

						  "join "+idsschema.toUpperCase()+"TSVEDI as TQ " +
						  "on  TD.TDSYID=TQ.TQSYID " +
						  "and TD.TDCUNO=TQ.TQCUNO " +
						  "and TD.TDVERS=TQ.TQVERS " +
						  "and TD.TDPTFS=TQ.TQPTFS " +
						  "and TD.TDFSTS=TQ.TQFSTS " +

							"join "+idsschema.toUpperCase()+"TSVPTF as TY " +
						"on  TD.TDSYID=TY.YYSYID " +
						"and TD.TDCUNO=TY.YYCUNO " +
						"and TD.TDVERS=TY.YYVERS " +
						"and TD.TDPTFS=TY.YYPTFS ";
		tmp += " where "+pfs.toString()+" and ";

		tmp = syidCunoQuery(tmp, PFs[0], PFs);
		tmp +=
				" order by JLFILE, JLMSEQ";
	if(PRINT_ON_SCREEN) System.out.println("buildSQLqPFDef( \n"+tmp);
    return tmp;
}

        /**
         * Inheritance chain shared by syidCunoQuery and SuperJoin_SyidCunoQuery: index 0 is the
         * constructor level and each next index its parent; each call overwrites entries from
         * index 0 upward, and walks stop at the first null CUNO.
         */
        String[] SYID = new String[30];
        String[] CUNO = new String[30];
        int[] VERS = new int[30];



	/**
	 * Appends to strSQL a bracketed OR of one clause per inheritance level, each deeper level
	 * excluding sources a nearer level has. With mopfiles, a level matches TABLE or LOGVIEW
	 * sources whose names start with any of those files; otherwise it adds status and FSTS
	 * conditions that use the aliases TD, FT and FV. The result only works inside a query that
	 * defines those aliases.
	 */
	private String syidCunoQuery(String strSQL, String strLookUp, String[] mopfiles){
		ResultSet result2 = null;
		String[][] matrix = null;
		String level1SQL = "(TSSYID = '"+syid.toUpperCase()+"'"+" and TSCUNO = '"+cono.toUpperCase()+"'"+" and TSVERS = "+vers.toUpperCase()+""+
		" and TSSRCT = 'TABLE'"+
		" and (TSSRCM = '"+strLookUp+"' or TSSRCM like '"+strLookUp+"%')";

		String tmpSQL1 = level1SQL;

                SYID[0] = syid.toUpperCase();
                CUNO[0] = cono.toUpperCase();
                VERS[0] = Integer.parseInt(vers.toUpperCase());
		boolean hasMore = true;
                String  tmpCombinedLFString = "(TSSYID = '"+syid.toUpperCase()+"'"+" and TSCUNO = '"+cono.toUpperCase()+"'"+" and TSVERS = "+vers.toUpperCase()+""+
                       " and TSSRCT = 'TABLE')";
                String negstrSQL = "";
                String strSQL2 = null;
                // One statement is prepared and rebound for every level of the chain.
                strSQL2 = "select TVSID1, TVCUN1, TVVER1 from "+idsschema.toUpperCase()+"TSVERS"+" where TVSYID = ?"+" and TVCUNO = ?"+" and TVVERS = ?"+" and TVIHER = '1'";

                try {
                    PreparedStatement stmt2 = conn.prepareStatement(strSQL2);
                    int counter = 0;
                    // follow the inheritance chain of syid/cuno/vers
                    do {
                        try {
                                stmt2.clearParameters();
                                if(SYID[counter].equals("")) SYID[counter] = " ";
                                if(CUNO[counter].equals("")) CUNO[counter] = " ";
                                stmt2.setString(1,SYID[counter]);
                                stmt2.setString(2,CUNO[counter]);
                                stmt2.setInt(3,VERS[counter]);
                                result2 = stmt2.executeQuery();
                                matrix = rS2Matrix(result2, 3, 3);
                            } catch (SQLException e){
                                matrix = null;
                                System.out.println("ERROR in getWhere.\n"+e);
                            } finally{
                                try { if(result2!=null)result2.close(); }catch (SQLException f){}//ignore
                            }
                          if(matrix != null && matrix[0][0] != null){
                                if(Constants.PrintOnScreen) {
                                    System.out.println("SYID="+matrix[0][0]);
                                    System.out.println("CUNO="+matrix[0][1]);
                                    System.out.println("VERS="+matrix[0][2]);
                                }
                                SYID[counter+1] = matrix[0][0]; CUNO[counter+1] = matrix[0][1]; VERS[counter+1] = Integer.parseInt(matrix[0][2]);hasMore = true;
                            }
                            else hasMore = false;
                            counter++;
                    }while(hasMore);
                } catch (SQLException e) {}
                int counter = 0;
                // The opening bracket here and the last of the two closing ones below enclose the
                // whole OR.
                strSQL += "(";
                while(CUNO[counter] != null){
			negstrSQL = "";
			for(int i = counter-1; i >= 0; i--) {
				negstrSQL += " and TSSRCM not in";
				negstrSQL += "(select TSSRCM from "+idsschema.toUpperCase()+"TSRCMA where ";
				negstrSQL += "TSSYID = '"+SYID[i]+"'";
				negstrSQL += " and TSCUNO = '"+CUNO[i]+"'";
				negstrSQL += " and TSVERS = "+VERS[i]+"";
				negstrSQL += " and (TSSRCT = 'TABLE' or TSSRCT = 'LOGVIEW'))";
			}

			if(mopfiles != null){ // If refFiles then use all these.
				tmpSQL1 = "(TSSYID = '"+SYID[counter]+"'"+" and TSCUNO = '"+CUNO[counter]+"'"+" and TSVERS = "+VERS[counter]+""+
				" and (TSSRCT = 'TABLE' or TSSRCT = 'LOGVIEW')"+
				" and (";
				for(int t = 0; t < mopfiles.length; t++){
					if(t != 0) tmpSQL1 += " or ";
					tmpSQL1 += "TSSRCM like '"+mopfiles[t]+"%'";
				}
				tmpSQL1+=")";
			}
			else{ // Else only use Table and LogicalView.
				tmpSQL1 = "(TSSYID = '"+SYID[counter]+"'"+" and TSCUNO = '"+CUNO[counter]+"'"+" and TSVERS = "+VERS[counter]+""+
				" and ( (TSSRCT = 'TABLE' and TS.TSSTAT=TD.TDCOST and TD.TDFSTS=FT.FTFSTS)\n"+
                                " or (TSSRCT = 'LOGVIEW'\n"+" and  TD.TDCOST in (\n"+
                                " select min(TDCOST) from "+idsschema.toUpperCase()+"TSLOCA l\n"+
                                " where l.TDSYID='"+SYID[counter]+"' \n"+" and l.TDCUNO='"+CUNO[counter]+"'\n"+" and l.TDVERS="+VERS[counter]+"\n"+" and l.TDSRCM = FV.FVFILE \n"+" and l.TDCOTY='TABLE') and TD.TDFSTS=FT.FTFSTS\n"+
				" ) or  (TSSRCT = 'LOGVIEW' and TS.TSSTAT=TD.TDCOST and TD.TDFSTS=FV.FVFSTS) "+
                                " ) "+
				" and (TSSRCM = '"+strLookUp+"' or TSSRCM like '"+strLookUp+"%')";
			}

			if(counter > 0 ) strSQL += ") or ";
			strSQL += tmpSQL1;
			if(counter > 0 ) strSQL += negstrSQL;

			counter++;
                }
                strSQL += ")";

		strSQL += ")";

		if(PRINT_ON_SCREEN) System.out.println("\n"+strSQL);
		return strSQL;
	}

        /**
         * Walks the same chain as syidCunoQuery but returns each level's clause separately, closed
         * with its own bracket, and level k>0 excludes the sources of levels 0 to k-1. strSQL is
         * built only for printing.
         */
        private String[] SuperJoin_SyidCunoQuery(String strSQL, String strLookUp){
		ResultSet result2 = null;
		String[][] matrix = null;
		String level1SQL = "(TSSYID = '"+syid.toUpperCase()+"'"+" and TSCUNO = '"+cono.toUpperCase()+"'"+" and TSVERS = "+vers.toUpperCase()+""+
		" and TSSRCT = 'TABLE'"+
		" and (TSSRCM = '"+strLookUp+"' or TSSRCM like '"+strLookUp+"%')";

		String tmpSQL1 = level1SQL;

                SYID[0] = syid.toUpperCase();
                CUNO[0] = cono.toUpperCase();
                VERS[0] = Integer.parseInt(vers.toUpperCase());
		boolean hasMore = true;
                String  tmpCombinedLFString = "(TSSYID = '"+syid.toUpperCase()+"'"+" and TSCUNO = '"+cono.toUpperCase()+"'"+" and TSVERS = "+vers.toUpperCase()+""+
                       " and TSSRCT = 'TABLE')";
                String negstrSQL = "";
                String strSQL2 = null;
                strSQL2 = "select TVSID1, TVCUN1, TVVER1 from "+idsschema.toUpperCase()+"TSVERS"+" where TVSYID = ?"+" and TVCUNO = ?"+" and TVVERS = ?"+" and TVIHER = '1'";

                int counter = 0;
                try {
                    PreparedStatement stmt2 = conn.prepareStatement(strSQL2);
                    // follow the inheritance chain of syid/cuno/vers
                    do {
                        try {
                                stmt2.clearParameters();
                                if(SYID[counter].equals("")) SYID[counter] = " ";
                                if(CUNO[counter].equals("")) CUNO[counter] = " ";
                                stmt2.setString(1,SYID[counter]);
                                stmt2.setString(2,CUNO[counter]);
                                stmt2.setInt(3,VERS[counter]);
                                result2 = stmt2.executeQuery();
                                matrix = rS2Matrix(result2, 3, 3);
                            } catch (SQLException e){
                                matrix = null;
                                System.out.println("ERROR in getWhere.\n"+e);
                            } finally{
                                try { if(result2!=null)result2.close(); }catch (SQLException f){}//ignore
                            }
                          if(matrix != null && matrix[0][0] != null){
                                if(Constants.PrintOnScreen) {
                                    System.out.println("SYID="+matrix[0][0]);
                                    System.out.println("CUNO="+matrix[0][1]);
                                    System.out.println("VERS="+matrix[0][2]);
                                }
                                SYID[counter+1] = matrix[0][0]; CUNO[counter+1] = matrix[0][1]; VERS[counter+1] = Integer.parseInt(matrix[0][2]);hasMore = true;
                            }
                            else hasMore = false;
                            counter++;
                    }while(hasMore);
                } catch (SQLException e) {}
          // After the walk, counter equals the number of levels, since it is also incremented on
          // the pass that finds no parent.
          String[] superDuperJoin = new String[counter];
          counter = 0;
          strSQL += "(";
                while(CUNO[counter] != null){
			negstrSQL = "";
			for(int i = counter-1; i >= 0; i--) {
				negstrSQL += " and TSSRCM not in";
				negstrSQL += "(select TSSRCM from "+idsschema.toUpperCase()+"TSRCMA where ";
				negstrSQL += "TSSYID = '"+SYID[i]+"'";
				negstrSQL += " and TSCUNO = '"+CUNO[i]+"'";
				negstrSQL += " and TSVERS = "+VERS[i]+"";
				negstrSQL += " and (TSSRCT = 'TABLE' or TSSRCT = 'LOGVIEW'))";
			}

			tmpSQL1 = "(TSSYID = '"+SYID[counter]+"'"+" and TSCUNO = '"+CUNO[counter]+"'"+" and TSVERS = "+VERS[counter]+""+
				" and ( (TSSRCT = 'TABLE' and TS.TSSTAT=TD.TDCOST and TD.TDFSTS=FT.FTFSTS)\n"+
                                " or (TSSRCT = 'LOGVIEW'\n"+" and  TD.TDCOST in (\n"+
                                " select min(TDCOST) from "+idsschema.toUpperCase()+"TSLOCA l\n"+
                                " where l.TDSYID='"+SYID[counter]+"' \n"+" and l.TDCUNO='"+CUNO[counter]+"'\n"+" and l.TDVERS="+VERS[counter]+"\n"+" and l.TDSRCM = FV.FVFILE \n"+" and l.TDCOTY='TABLE') and TD.TDFSTS=FT.FTFSTS\n"+
				" ) or  (TSSRCT = 'LOGVIEW' and TS.TSSTAT=TD.TDCOST and TD.TDFSTS=FV.FVFSTS) "+
                                " ) "+
				" and (TSSRCM = '"+strLookUp+"' or TSSRCM like '"+strLookUp+"%')";

			if(counter > 0 ) strSQL += ") or ";
                        superDuperJoin[counter] = tmpSQL1;
			if(counter > 0 ) superDuperJoin[counter] += negstrSQL+"\n";
                        superDuperJoin[counter] += ")";

			counter++;
                }
                strSQL += ")";

		strSQL += ")";

		if(PRINT_ON_SCREEN) System.out.println("\n"+strSQL);
		return superDuperJoin;
	}

        /**
         * Static utility: opens two fixed ODBC connections, reads field master values from the
         * first and runs one UPDATE on the second for each row, with the version fixed at "11". A
         * failing row is printed and the loop continues.
         */
        public static void runQuery(){
        Connection conFrom = null;
        Connection conTo = null;

        Statement stateTo = null;
        Statement stateFrom= null;
        ResultSet rs = null;
        try{

            conFrom = DriverManager.getConnection("JDBC:ODBC:generator", "DB_USER_PLACEHOLDER", "DB_PASSWORD_PLACEHOLDER");
            conTo = DriverManager.getConnection("JDBC:ODBC:IMCNEU02", "DB_USER_PLACEHOLDER", "DB_PASSWORD_PLACEHOLDER");

            stateFrom = conFrom.createStatement();
            stateTo = conTo.createStatement();

            rs = stateFrom.executeQuery(andrewQuery());
            int counter = 0;
            while(rs.next())
            {
            try{
            String DHSYID = rs.getString(1);
            String DHCUNO = rs.getString(2);
            String DHFILE = rs.getString(3);
            String DHFLDI = rs.getString(4);
            String DHMAST = rs.getString(5);
            stateTo.executeUpdate(insertAndrewQuery(DHSYID ,DHCUNO ,"11" ,DHFILE ,DHFLDI ,DHMAST ));
            counter++;
            // counter > 30 ends the JVM right after the 31st update.
            if(counter > 30) System.exit(1);
            }catch(Exception ee){ee.printStackTrace();}
            }


        }catch (Exception e)
        {
          e.printStackTrace();
        }finally{
          try { if(conFrom!=null)conFrom.close(); }catch (SQLException f){}//ignore
          try { if(conTo!=null)conTo.close(); }catch (SQLException f){}//ignore
        }
        }

        /**
         * UPDATE of FTMAST for one field of one file in TFIFLD of a fixed schema; all values are
         * inlined and the version is left unquoted.
         */
        private static String
            insertAndrewQuery(String syid, String cuno, String vers,String file, String field, String mast){
            String query = "update "+"IDSJDTA.TFIFLD set "+"FTMAST = '"+mast+"' "+
                        "where FTSYID ='"+syid+"' "+
                        "and FTCUNO ='"+cuno+"' "+
                        "and FTVERS ="+vers+" "+
                        "and FTFILE ='"+file+"' "+
                        "and FTFLDI ='"+field+"'";
            System.out.println(query+"\n");
        return query;
        }

        /**
         * Field rows with blank SYID/CUNO and a non-blank master, in file and sequence order; six
         * columns are selected and runQuery reads the first five.
         */
        private static String andrewQuery(){
        String query =
        			"select DHSYID, DHCUNO, DHFILE, DHFLDI, DHMAST ,DHFOBO from TDOCHL TDOCHL left outer join TFRFGE TFRFGE on ((case when length( trim(trailing ' ' from TDOCHL.DHRFLD)) > 4 then substring(TDOCHL.DHRFLD, 3) else TDOCHL.DHRFLD end)=TFRFGE.FGFLDI) ";
        	query += "where (TDOCHL.DHRFLD = ''  or TFRFGE.FGFLDI is NULL or TFRFGE.FGSYID = TDOCHL.DHSYID and TFRFGE.FGCUNO = TDOCHL.DHCUNO or TFRFGE.FGSYID = '' and TFRFGE.FGCUNO = '' ) ";
        	query += "and ( (TDOCHL.DHSYID = '' and TDOCHL.DHCUNO = '') and (TDOCHL.DHFTYP = 'F'  or TDOCHL.DHFTYP = 'L' ) or (TDOCHL.DHFTYP = 'L' and ((TDOCHL.DHSYID = '' and TDOCHL.DHCUNO = '')  or (TDOCHL.DHSYID = '' and TDOCHL.DHCUNO = ''))) )  ";
        	query += "and TDOCHL.DHFILE LIKE '%' ";
                query += "and DHMAST <> ' ' ";
                query += "order by TDOCHL.DHFILE, TDOCHL.DHFOBO";
        System.out.println(query);
        return query;
        }

        /**
         * Copies joinLFVector into a new array, keeping the order in which names were found.
         */
        public String[] getAllJoinLogicalFiles(){
        	String[] res=new String[joinLFVector.size()];
                    for(int i=0; i<joinLFVector.size(); i++){
                            res[i]=(String)joinLFVector.elementAt(i);
                    }
                return res;
        }

    public MDBLogg logg() {
    	return logg;
    }

    /**
     * Four program columns of the file's TFINAM row for the given SYID, CUNO and version, all
     * inlined; the version goes in unquoted.
     */
    private String getFunctionProgramsMetadataQuery(String fileName, String syid, String cuno, String vers) {
        String sss = "select FIPRGB, FIPRGA, FIPRGD, FIMSID from "+idsschema.toUpperCase()+
                     "TFINAM where FIFILE='" +fileName +"' "+
                     "and FISYID ='"+syid+"' "+
                     "and FICUNO ='"+cuno+"' "+
                     "and FIVERS ="+vers+" ";

        return sss;
    }

    /**
     * Returns the array set by the last IDS reloadMeta: null in the other mode, and when no TFINAM
     * row matched.
     */
    public String[] getFunctionProgramsMetadata() {return functionProgramsMetadata;}
}
