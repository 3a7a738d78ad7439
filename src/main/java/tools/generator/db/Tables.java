/*
 * Walks through the files (tables) whose names start with a given prefix, and exposes each file's
 * tablespace, free amounts, schema and related files through getters. Call setTables first: it
 * opens an ODBC connection and runs either the IDS or the non-IDS name query. Each next() then
 * moves to the following distinct file and reads its storage data, either from the same row or
 * from a separate IDS query. When a file has more than one record format, next() also collects its
 * related file names. In xml or OSS mode there is no database: next() yields the given name once.
 */
package tools.generator.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class accesses a resultset about table names
 *
 */

public class Tables
{
    /**
     * Name produced by the last next(), compared with the next row to skip repeated rows; null
     * after setTables so the first row is never skipped.
     */
    private String currPFName;
  	String tabSpace;
  	/**
  	 * These two amounts are assigned only when a tablespace value is found; otherwise they keep
  	 * whatever they held before.
  	 */
  	int tableProcFree = 0;
  	int indexProcFree = 0;
    String tableDefaultSchema;
    /**
     * Result of the name query: column 1 is the file name, 2 the record-format count, 3 a related
     * file; the non-IDS query adds storage data in 4-7 and SYID/CUNO in 8-9.
     */
    private ResultSet TabDefNames;
    private Connection conn;
	private String syid="";
	private String cono="";
	private String syidPF="";
	private String cunoPF="";
	private String idsschema="";
	/**
	 * Bound as the version parameter of the non-IDS name query and of the IDS tablespace query.
	 */
	private String vers="11";
	private String fsts="WORK";
	private MDBLogg logg;
	/**
	 * True only while the current file has several record formats; the three arrays below are
	 * meaningful only then.
	 */
	private boolean lfToNPf=false;
	private String[] currRelatedFiles;
	private String[] syidPFMOP;
	private String[] cunoPFMOP;
	private boolean isIDS=false;
  	 //Used for xml and OSS mode
  	private boolean firstTime = true;


  	public String getSyidPF(){
  		return syidPF;
  	}
  	
  	public String getCunoPF(){
  		return cunoPF;
  	}
	
	public String getSyid(){
  		return syid;
  	}
  	
    public String getCono(){
  		return cono;
  	}
  	
  	public String getVers(){
  		return vers;
  	}
  	
  	public String getFsts(){
  		return fsts;
  	}
  	
  	public String getIdsschema(){
  		return idsschema;
  	}
  	  	
  	public void setSyid(String inSyid){
  		syid=inSyid;
  	} 	
  	 	
  	public void setCono(String inCono){
  		cono=inCono;
  	}
  	
  	/**
  	 * The value "11" switches the global Constants.fileDescription off; any other value leaves
  	 * that flag unchanged.
  	 */
  	public void setVers(String inVers){
  		if (Constants.PrintOnScreen)  
  			System.out.println("inVers='"+inVers+"'");
  		if (inVers.equals("11"))
  			Constants.fileDescription = false;
  		vers=inVers;
  	}
  	
  	public void setFsts(String inFsts){
  		fsts=inFsts;
  	}
  	
  	public void setIdsschema(String inIdsschema){
  		idsschema=inIdsschema;
  	}
  	
  	/**
  	 * syid, cono, vers and idsschema must be set before this call, because they are bound into or
  	 * concatenated into the queries built here. Any connection or query failure ends the process
  	 * with status 1.
  	 */
  	public void setTables (String database, String metaTableNamePF, MDBLogg inLogg, boolean isIDS) {

  		logg = inLogg;
  		currPFName=null;
		//In xml and OSS mode only the given table name is used by next()
		if (Constants.OSS  || Constants.xml){
			currPFName = metaTableNamePF;
			return;
		}
		
		// In xml/OSS mode the early return leaves isIDS at its previous value; next() does not
		// consult it there.
		this.isIDS=isIDS;

        Statement sTabDefNames;
        try
        {
			if(Constants.PrintOnScreen)
        		System.out.println("Waiting for connection");
			if(isIDS) {
				conn = DriverManager.getConnection("JDBC:ODBC:"+database,Constants.userIDS,Constants.passwordIDS);
			} else {
				conn = DriverManager.getConnection("JDBC:ODBC:"+database,Constants.user,Constants.password);
			}		
        }
        catch(Exception e)
        {
        	logg.Eprintln("ERROR: "+e);
        	System.err.println(e.toString());
			System.exit(1);
        }
        try
        {

			sTabDefNames = conn.createStatement();
        	if(Constants.PrintOnScreen)
        		System.out.println("Waiting for Query");
        	if(isIDS) {
				//Check if the module model exist
				PreparedStatement checkModule = conn.prepareStatement("select * from " +
						idsschema.toUpperCase()+"TLRFMT as FR where FRVIEW like ? and FRRFCT>1");
				// Trailing % makes this a prefix match, e.g. "MIT" becomes "MIT%"; only views with
				// more than one record format count as a module.
				checkModule.setString(1, metaTableNamePF.toUpperCase().trim() + "%");
				ResultSet checkModuleExist = checkModule.executeQuery();
				boolean moduleExists = checkModuleExist.next();
				checkModuleExist.close();
				checkModule.close();
				// The full IDS query binds the same pattern twice, for FRVIEW and TSSRCM. Without
				// a module, a constant row with the given name, count 0 and a blank related file
				// stands in, with quotes doubled by quoteLiteral.
				if(moduleExists) {
					PreparedStatement pTabDefNames = conn.prepareStatement(buildSQLqTabNamesIDS(metaTableNamePF));
					String pattern = metaTableNamePF.toUpperCase().trim() + "%";
					pTabDefNames.setString(1, pattern);
					pTabDefNames.setString(2, pattern);
					TabDefNames = pTabDefNames.executeQuery();
				} else
					TabDefNames = sTabDefNames.executeQuery("select distinct '"+quoteLiteral(metaTableNamePF)+"', 0, ' ' from "+ idsschema.toUpperCase() +"TSRCMA");
        	} else {
        		// Binding order must match the six placeholders of buildSQLqTabNames: version,
        		// name pattern, then SYID/CUNO twice for the specific and partly blank matches.
        		PreparedStatement pTabDefNames = conn.prepareStatement(buildSQLqTabNames(metaTableNamePF));
        		pTabDefNames.setString(1, vers);
        		pTabDefNames.setString(2, metaTableNamePF.toUpperCase().trim() + "%");
        		pTabDefNames.setString(3, syid.toUpperCase());
        		pTabDefNames.setString(4, cono.toUpperCase());
        		pTabDefNames.setString(5, syid.toUpperCase());
        		pTabDefNames.setString(6, cono.toUpperCase());
        		TabDefNames = pTabDefNames.executeQuery();
        	}
        	if(Constants.PrintOnScreen)
        		System.out.println("Query ready");
        }
        catch(SQLException e)
        {
        	logg.Eprintln("ERROR: "+e);
        	System.err.println("ERROR: "+e);
			System.exit(1);
        }
	}


  	/**
  	 * Returns false at the end of the rows, on a null related file or on an SQL error; otherwise
  	 * it fills the per-file fields before returning true.
  	 */
  	public boolean next() {
		
		// firstTime is never reset, so a second pass in this mode returns false immediately.
		if (Constants.OSS || Constants.xml){
			if (firstTime){
				firstTime = false;
				return true;
			}
			else
				return false;
		}
 	
		try{
    		if (TabDefNames.next()==false)	return false; // No more files!!
				    		
    		String tempName=null;
    		// The count is kept as text: "0" or "1" means a single record format, while "3" or
    		// "12" marks a multi-format file.
    		String noOfRecFormats = TabDefNames.getString(2).trim();
		 	tempName=TabDefNames.getString(1).trim().toUpperCase();

		 	// Skips further rows for a file just returned when the count of the current row is
		 	// a single digit 0 or 1. The name query orders by APSYID and APCUNO descending, so the
		 	// first row per file is the one kept.
		 	while ((tempName.equals(currPFName) && (noOfRecFormats.charAt(0)=='1' || noOfRecFormats.charAt(0)=='0') 
		 			&& noOfRecFormats.length()<=1)) 
   			{
			    if (TabDefNames.next()==false)	return false; // No more files!!
				tempName=TabDefNames.getString(1).trim().toUpperCase();
				noOfRecFormats = TabDefNames.getString(2).trim();
	 		}

		 	// Kept before the storage lookups, so the skip loop of the following call compares
		 	// against this name.
		 	currPFName=tempName;
		 			 	
		 	// IDS rows carry no storage columns, so a separate query by version, name, SYID and
		 	// CONO supplies them; only its first row is read.
		 	if (isIDS) {
		 		PreparedStatement tableSpaceStuff = conn.prepareStatement(buildSQLqTabSpaceIDS(currPFName));
		 		tableSpaceStuff.setString(1, vers);
		 		tableSpaceStuff.setString(2, currPFName);
		 		tableSpaceStuff.setString(3, syid);
		 		tableSpaceStuff.setString(4, cono);
		 		ResultSet tabSPC = tableSpaceStuff.executeQuery();
				if (tabSPC!=null && tabSPC.next()){
					String tempTabSpace = tabSPC.getString(1);
					if (tempTabSpace != null) {
						tabSpace = tempTabSpace.trim().toUpperCase();
						indexProcFree = tabSPC.getInt(2);
			            tableProcFree = tabSPC.getInt(3);
			            tableDefaultSchema = tabSPC.getString(4);
			            if (Constants.PrintOnScreen)
			            System.out.println("tabSpace=" + tabSpace + "\ntableProcFree=" + tableProcFree
			                + "\nindexProcFree=" + indexProcFree);
					}
				}
				if (tabSPC!=null)
					tabSPC.close();
				tableSpaceStuff.close();
		 	}else {
		 		// For a name whose characters 7-8 are JA, JB, JC or JD the query returns ' ',
		 		// which trims to "" rather than null, so the TABMET error below is not raised for
		 		// it.
		 		tabSpace=TabDefNames.getString(4);	//Tablespace
				if (tabSpace != null){
					tabSpace = tabSpace.trim().toUpperCase();
		            indexProcFree = TabDefNames.getInt(5);	//Amount free for indexes
		            tableProcFree = TabDefNames.getInt(6);	//Amount free for tables
		            tableDefaultSchema = TabDefNames.getString(7).trim();	//Schemaname
		            if (Constants.PrintOnScreen)
		            System.out.println("tabSpace=" + tabSpace + "\ntableProcFree=" + tableProcFree
		            				+ "\nindexProcFree=" + indexProcFree 
		            				+ " defaultSchema=" + tableDefaultSchema);	
				}
		 	}
		 	// Under IDS the configured SYID/CONO stand in for the file's own; the non-IDS rows
		 	// provide them in columns 8 and 9.
		 	if (isIDS) {
		 		syidPF = syid;
		 		cunoPF = cono;
		 	}else {
				syidPF=TabDefNames.getString(8).trim().toUpperCase();
				cunoPF=TabDefNames.getString(9).trim().toUpperCase();		        	
		 	}

			lfToNPf=false;

			// Exact opposite of the skip-loop count test, so multi-format rows are never skipped
			// as duplicates.
			if ((noOfRecFormats.charAt(0)!='1' && noOfRecFormats.charAt(0)!='0') || noOfRecFormats.length()>1) {	// MPDMFIL detected
				String tempStr=TabDefNames.getString(3);
				if (tempStr == null)
					return false;
				lfToNPf=true;
				// Ten slots with at most eight used; counts above 8 are rejected before any slot
				// past index 0 is filled.
				currRelatedFiles = new String[10]; //MPDMFIL max 8 
				syidPFMOP = new String[10];
				cunoPFMOP = new String[10];
				currRelatedFiles[0]=tempStr.trim().toUpperCase();
				if (!isIDS) {
					syidPFMOP[0] = syidPF;
					cunoPFMOP[0] = cunoPF;
				}
				int noOfRecs = Integer.parseInt(noOfRecFormats);
				// Returns true with ERROR set and only slot 0 filled, leaving the caller to act on
				// the error.
				if (noOfRecs > 8) {
					Constants.ERROR=true;
					logg.loggError("\nMPDMOP file with > 8 inner MOP files!");
					return true; 
				}
			    // Reads the following count-1 rows as further related files; for count 3, rows i=1
			    // and i=2 give three related files in all. These rows are not checked for the same
			    // file name.
			    for (int i=1;i<noOfRecs;i++) {
                	TabDefNames.next();
                	currRelatedFiles[i]=TabDefNames.getString(3).trim().toUpperCase();
					if (!isIDS) {
						syidPFMOP[i] = TabDefNames.getString(8).trim().toUpperCase();
						cunoPFMOP[i] = TabDefNames.getString(9).trim().toUpperCase();							
					}
                	if(Constants.PrintOnScreen)
	                	System.out.println(currRelatedFiles[i]);
			    }                	
				// Returns before the TABMET check below, so a multi-format file with no tablespace
				// is not reported here.
				logg.Iprintln(currPFName+": LF->nPF");
				return true;    
			}
	    // Check if the PF has values in TABMET
        if (tabSpace==null){
    		// Missing storage data does not stop iteration; it is logged, printed and flagged
    		// through ERROR, and next() still returns true.
    		logg.loggError("\nNo data exist in TABMET about "+currPFName);
    		System.out.println("No data exist in TABMET about "+currPFName);
    		Constants.ERROR=true;
		}
        return true;
	    } catch(SQLException e) {
	        // Logs the name of the file being read when the error occurred.
	        logg.Eprintln("ERROR "+getCurrPFName()+e);
    		System.err.println("Error when positioning in recordset ");
	        e.printStackTrace();
    		// An SQL error ends the tables; the caller reports it through ERROR.
    		Constants.ERROR=true;
    		return false;
    	}
	}


		
    
    public String getCurrPFName(){
    		return currPFName;
  	}

  	public String getTableSpace(){
  		return tabSpace;
  	}

  	public String getTableDefaultSchema(){
  		return tableDefaultSchema;
  	}
  	
  	public int getTableProcFree(){
  		return tableProcFree;
  	}

  	public int getIndexProcFree(){
  		return indexProcFree;
  	}

  	/**
  	 * A new array is allocated for every multi-format file, so arrays returned earlier keep their
  	 * contents.
  	 */
  	public String[] getCurrRelatedFiles(){	
  		return currRelatedFiles;
  	}
  	
  	public String[] getCurrRelatedFilesCuno(){	
  		return cunoPFMOP;
  	}
  	
  	public String[] getCurrRelatedFilesSyid(){	
  		return syidPFMOP;
  	}
  	
	public boolean isLfNPf(){
	  	return lfToNPf;
	}

	/**
	 * Doubles single quotes for an SQL literal, e.g. O'X becomes O''X; String.valueOf turns null
	 * into the text "null".
	 */
	private static String quoteLiteral(String value) {
		return String.valueOf(value).replace("'", "''");
	}
  	
  	/**
  	 * Builds the non-IDS name query. When APNSCO > 1 the name is cut to its first 6 characters, so
  	 * all format rows of a module share one name. A file is excluded when its first 6 characters
  	 * equal those of its BOF file. Other conditions: APFTYP 'P' or APNSCO > 1, and ATNOMB > 0.
  	 * Sorting by name and then SYID/CUNO descending keeps a file's rows together, so next() can
  	 * read related rows in sequence.
  	 */
  	private String buildSQLqTabNames (String tabNames) {

        String tmp = "SELECT DISTINCT "+
        		"(case when TFDACP.APNSCO > 1 then SUBSTR(TFDACP.APFILE,1, 6) else TFDACP.APFILE end ) as APFILE, "+
        		"TFDACP.APNSCO, "+
        		"TFDACP.APBOF "+		//BOF-file name
        		",case when SUBSTR(TFDACP.APFILE,7, 2)='JA' then ' ' when SUBSTR(TFDACP.APFILE,7, 2)='JB' then ' ' when SUBSTR(TFDACP.APFILE,7, 2)='JC' then ' ' when SUBSTR(TFDACP.APFILE,7, 2)='JD' then ' ' else TABDTA.XXTABS end "+
        		",case when SUBSTR(TFDACP.APFILE,7, 2)='JA' then 0 when SUBSTR(TFDACP.APFILE,7, 2)='JB' then 0 when SUBSTR(TFDACP.APFILE,7, 2)='JC' then 0 when SUBSTR(TFDACP.APFILE,7, 2)='JD' then 0 else TABSPC.XXINDF end "+
        		",case when SUBSTR(TFDACP.APFILE,7, 2)='JA' then 0 when SUBSTR(TFDACP.APFILE,7, 2)='JB' then 0 when SUBSTR(TFDACP.APFILE,7, 2)='JC' then 0 when SUBSTR(TFDACP.APFILE,7, 2)='JD' then 0 else TABSPC.XXTABF end "+
        		",case when SUBSTR(TFDACP.APFILE,7, 2)='JA' then ' ' when SUBSTR(TFDACP.APFILE,7, 2)='JB' then ' ' when SUBSTR(TFDACP.APFILE,7, 2)='JC' then ' ' when SUBSTR(TFDACP.APFILE,7, 2)='JD' then ' ' else TABDTA.XXTABT end "+
        		",TFDACP.APSYID, "+
        		"TFDACP.APCUNO "+
            	"FROM TFDACP TFDACP " +
            		"left outer join TFDBAS TFDBAS on " +
            		"(TFDACP.APSYID = TFDBAS.ATSYID and TFDACP.APCUNO = TFDBAS.ATCUNO ) ";
		// Version is a placeholder here, the first of the six parameters.
		tmp = tmp +	" left outer join TABDTA TABDTA on (TABDTA.XXSYID=TFDACP.APSYID and TABDTA.XXCUNO=TFDACP.APCUNO and TABDTA.XXVERS="+
	      	"?"+ " and TABDTA.XXTABN=TFDACP.APFILE)"+
	      	" left outer join TABSPC TABSPC on  (TABDTA.XXTABS=TABSPC.XXTABS)";
        // Second parameter: the name pattern with a trailing %.
        tmp =  tmp+ "WHERE (TFDACP.APFILE Like ?) and ";
        tmp =  tmp+ " (SUBSTR(TFDACP.APFILE,1, 6) <> SUBSTR(TFDACP.APBOF,1, 6)) AND "+	//ORG = BOF should not be included in current generation
              "((TFDACP.APSYID = ? " +
              "AND TFDACP.APCUNO = ?) " +
              "OR (TFDACP.APSYID = ? " +
              "AND TFDACP.APCUNO = '') " +
              "OR (TFDACP.APSYID = '' " +
              "AND TFDACP.APCUNO = ?) " +
              "OR (TFDACP.APSYID = '' " +
              "AND TFDACP.APCUNO = '')) " +
              "AND (TFDACP.APFTYP = 'P' or TFDACP.APNSCO > 1) " +
              "AND (TFDBAS.ATFILE=TFDACP.APFILE) " +
              "AND (TFDBAS.ATNOMB>0) " +
			  "order by APFILE, APSYID desc, APCUNO desc";
  
         if (Constants.PrintOnScreen)
            System.out.println("buildSQLqTabNames( \n" + tmp);

        return tmp ;
	}
 	
  	
  	/**
  	 * Returns the same first three columns as the non-IDS query: the view or source name cut to 6
  	 * characters, the count with null and 1 mapped to 0, and the related file only when the count
  	 * exceeds 1.
  	 */
  	private String buildSQLqTabNamesIDS (String tabNames) {
        String tmp = "select \n" +
                "distinct (case when FR.FRVIEW is null then TS.TSSRCM else substring(FR.FRVIEW,1,6) end) as FCVIEW \n" +
                ",case when FR.FRRFCT is null then 0 when FR.FRRFCT = 1 then 0 else FR.FRRFCT end as FCRFCT \n" +
                ",(case when FR.FRRFCT>1 then FI.FIFILE else ' ' end) FCFILE \n" + 
				"from " + idsschema.toUpperCase() + "TSRCMA as TS \n";
		tmp =  tmp+ "left outer join " + idsschema.toUpperCase() + "TLRFMT as FR \n" +
				"on  TS.TSSYID=FR.FRSYID \n" +
				"and TS.TSCUNO=FR.FRCUNO \n" +
				"and TS.TSVERS=FR.FRVERS \n" +
				"and TS.TSSRCM=FR.FRVIEW \n";
        tmp =  tmp+ "left outer join " +  idsschema.toUpperCase() + "TLVFLD as FV \n" +
				"on  FV.FVSYID=FR.FRSYID \n" +
				"and FV.FVCUNO=FR.FRCUNO \n" +
				"and FV.FVVERS=FR.FRVERS \n" +
				"and FV.FVVIEW=FR.FRVIEW \n" +
				"and FV.FVFSTS=FR.FRFSTS \n";
        tmp =  tmp+ "left outer join " +  idsschema.toUpperCase() + "TFINAM as FI \n" +
				"on  FI.FISYID=FR.FRSYID \n" +
				"and FI.FICUNO=FR.FRCUNO \n" +
				"and FI.FIVERS=FR.FRVERS \n" +
				"and FI.FIFILE=FV.FVFILE \n";

        // Both placeholders take the same prefix pattern; sources are limited to LOGVIEW, or TABLE
        // when characters 7-8 are JA to JD.
        tmp =  tmp+ "where (FR.FRVIEW like ? \n" +
				"or TS.TSSRCM like ?) \n" +
              "and (TS.TSSRCT='LOGVIEW' or TS.TSSRCT='TABLE' and (substring(TS.TSSRCM,7,2)='JA' or substring(TS.TSSRCM,7,2)='JB' or substring(TS.TSSRCM,7,2)='JC' or substring(TS.TSSRCM,7,2)='JD'))";

        if (Constants.PrintOnScreen)
			System.out.println("buildSQLqTabNames( \n" + tmp);

        return tmp ;
	}

	

  	/**
  	 * Takes four parameters: version, exact table name, SYID and CUNO, where blank ' ' rows also
  	 * match. In descending order a non-blank SYID such as "AB" sorts before ' ', so the first row
  	 * read by next() is the most specific match.
  	 */
  	private String buildSQLqTabSpaceIDS (String tableName) {
        String tmp =
        		"select TABDTA.XXTABS "+		//Tablespace
        		",TABSPC.XXINDF "+				//Amount free for indexes
        		",TABSPC.XXTABF "+				//Amount free for tables
        		",TABDTA.XXTABT "+				//Schemaname
        		",TABDTA.XXSYID SYID, TABDTA.XXCUNO CUNO ";
        tmp =  tmp + " from "+idsschema.toUpperCase()+"TABDTA TABDTA "+
            	" left outer join "+idsschema.toUpperCase()+"TABSPC TABSPC on  (TABDTA.XXTABS=TABSPC.XXTABS) " +
        		" where (TABDTA.XXVERS=? and TABDTA.XXTABN=?)" +
        		" and (TABDTA.XXSYID=? or TABDTA.XXSYID=' ') and (TABDTA.XXCUNO=? or TABDTA.XXCUNO=' ')" +
        		" order by SYID desc, CUNO desc ";
  		
  		if (Constants.PrintOnScreen)
  			System.out.println("buildSQLqTabSpaceIDS\n"+tmp+"\n");

        return tmp;
  	}
}
