/*
 * Reads field metadata for record layouts from a database over the JDBC-ODBC bridge and exposes it
 * as parallel public arrays. The constructor loads the driver, connects and prepares the per-file
 * field query. getFiles then lists file names matching a pattern, and each getFieldInfo call
 * reruns the prepared query for one file; through setInfo it replaces the arrays with that file's
 * rows, ordered by DHCNT. The ids flag picks the TDSTMP table, which also filters on the numeric
 * version, instead of TCAR2J. Database errors in the constructor, getFieldInfo and setInfo end the
 * process with status 1.
 */
package tools.generator.ds;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

public class Data
{
	/**
	 * Parallel arrays: index i in each describes the same result row, and all six are replaced
	 * together on every getFieldInfo call.
	 */
	public	String[]	DHVNAM;		
	public	int[]		DHDTAT;
	public	int[]		DHDEFT;		
	public	int[]		DHLEN;		
	public	int[]		DHCNT;		
	public	int[]		DHDEC;		

	private	String 		syid;
	private	String 		cuno;
	private	String		version;
	private	String		library;
	private boolean     ids;
	public	boolean 	verbose=false;

	String	queryFields;
 	private	Connection	conn;
 	/**
 	 * Prepared once in the constructor from queryFields and reused by each getFieldInfo call, so
 	 * the parameter positions bound there must match that query text.
 	 */
 	private	PreparedStatement	ps;

	public	static String	jdbcdriver;	
	/**
	 * Picks the ODBC bridge driver class name by JVM vendor once, before any constructor tries to
	 * load it.
	 */
	static
 	{
		if(System.getProperty( "java.vendor").toLowerCase().startsWith( "microsoft"))
			jdbcdriver= "com.ms.jdbc.odbc.JdbcOdbcDriver";            
    	else
			jdbcdriver= "sun.jdbc.odbc.JdbcOdbcDriver";            

 	}      


	public	Data( String dbName, String library, String syid, String cuno, String version, boolean ids, String userName, String passwd)
 	{ 
 		this.syid 		= syid;	
 		this.cuno 		= cuno; 	
 		this.version 	= version; 
 		this.ids 		= ids; 	

     	try	{ Class.forName( jdbcdriver); }
     	catch( ClassNotFoundException e) 
		{
			System.err.println( "ERROR: Vital class, "+ jdbcdriver+", not found.");			
			System.err.println( e);
			System.exit( 1);  
		}

		// A non-empty library becomes a schema prefix, e.g. "LIB" becomes "LIB.", giving
		// "LIB.TDSTMP"; an empty one leaves the table names unqualified.
		if( library.length() > 0 && !library.endsWith( "."))
			library= library+ ".";

		this.library 	= library; 	

		// Only the ids query has a fourth placeholder for DHVERS, which getFieldInfo and getFiles
		// bind only when ids is set.
		if( ids)
		{
     		queryFields= "select DHVNAM, DHDTAT, DHDEFT, DHLEN,  DHCNT,  DHDEC"+
						 " from "+ library+ "TDSTMP"+
						 " where  DHSYID = ? and DHCUNO = ? and DHFILE = ? and DHVERS = ?"+
						 " order by DHCNT"; 
		}
		else
		{
     		queryFields= "select DHVNAM, DHDTAT, DHDEFT, DHLEN,  DHCNT,  DHDEC"+
						 " from "+ library+ "TCAR2J"+
						 " where  DHSYID = ? and DHCUNO = ? and DHFILE = ?"+
						 " order by DHCNT"; 
		}

     	try	
     	{ 
     		conn= DriverManager.getConnection( "JDBC:ODBC:"+ dbName, userName, passwd); 
     		ps= conn.prepareStatement( queryFields); 
		}
     	catch( SQLException e) 
		{ 
			System.err.println( "ERROR: "+ e);			
			System.exit( 1);  
		}


	}


 	/**
 	 * Returns trimmed distinct DHFILE names for the current system and customer whose DHVNAM
 	 * starts with 's'. It returns null on an SQL error, or under ids when the version is not
 	 * numeric. A trailing '*' or '%' turns the name into a LIKE pattern, so "AB*" becomes "AB%".
 	 */
 	public Vector	getFiles( String	fName)
 	{
 		String	eq="=";
 		if( fName.endsWith("*") || fName.endsWith("%"))
 		{
 			eq= "like";
 			fName= fName.substring( 0, fName.length() -1)+ "%";
		}

		String queryFiles;

		if( ids)
		{
     		queryFiles= "select distinct DHFILE from "+ library+ 
						"TDSTMP where DHFILE "+ eq+ " ?"+
						" and DHSYID = ?"+ 
						" and DHCUNO = ?"+
						" and DHVERS = ?"+ 
						" and DHVNAM like 's%'"; 
		}										
		else
		{
     		queryFiles= "select distinct DHFILE from "+ library+ 
						"TCAR2J where DHFILE "+ eq+ " ?"+
						" and DHSYID = ?"+ 
						" and DHCUNO = ?"+
						" and DHVNAM like 's%'"; 
		}




     	if( verbose)
     	{
			System.err.println( "Extracting files from system:'"+ syid+ "' customer:'"+ cuno+ "' version:'"+ version+ "'");
			System.err.println( queryFiles);
		}

     	// Declared outside the try so finally can close this per-call statement whether the query
     	// succeeds or fails.
     	PreparedStatement psFiles = null;
     	try
     	{
     		psFiles = conn.prepareStatement( queryFiles); 
     		psFiles.setString( 1, fName);
     		psFiles.setString( 2, syid);
     		psFiles.setString( 3, cuno);
     		if( ids)
     			psFiles.setInt( 4, Integer.parseInt( version));
 			ResultSet rs = psFiles.executeQuery();
 			if( rs.wasNull()) 
 				return null;

 			Vector	v= new Vector();

 			int		nr=0;
 			while( rs.next())
 			{
 				v.addElement( rs.getString( "DHFILE").trim());
 				nr++;
 			}
     		if( verbose)
     		{
				System.err.println( nr+ " Exsternal datastructurs found");
				System.err.println();
			}
 			return v;
     	}
     	catch( SQLException | NumberFormatException e)
     	{
     		return null;
     	}
     	finally
     	{
     		if( psFiles != null)
     			try { psFiles.close(); } catch( SQLException e) {}
     	}
 	}

 
	/**
	 * Binds syid, cuno, fileName and, under ids, the version as an int, in the order of the
	 * placeholders in queryFields, then loads the rows via setInfo. It returns true or exits the
	 * process, so a failure never reaches the caller as false.
	 */
	public boolean  getFieldInfo( String fileName)
	{
     	try {
			ps.clearParameters();
			ps.setString( 1, syid);
			ps.setString( 2, cuno);
			ps.setString( 3, fileName);
			if( ids)
				ps.setInt( 4, Integer.parseInt( version));

     		if( verbose)
     		{
				// Splitting on '?' yields one token more than there are placeholders (4 without
				// ids, 5 with), so the bound values are spliced between the tokens to print the
				// query as run.
				StringTokenizer	st= new StringTokenizer( queryFields, "?");

	   			System.err.println( "Extracting fields from "+ fileName+ " system:'"+ syid+ "' customer:'"+ cuno+ "'");
				System.err.println( st.nextToken()+ 
													   		"'"+ syid+ "'"+st.nextToken()+
										 					"'"+ cuno+ "'"+st.nextToken()+
										 					"'"+ fileName+ "'"+st.nextToken()+
										 					(ids ?  "'"+ version+ "'"+st.nextToken() : ""));
    			System.err.println( );
			}

	     	ResultSet rs= ps.executeQuery();
	     	setInfo( rs);
	     	rs.close();
			return true;
  		}
 		catch (SQLException e)
 		{
 			System.err.println( e);
 			System.exit( 1);  
 			return false;
 		}
	}

	/**
	 * Collects all rows as strings first because the row count is not known up front, then sizes
	 * the arrays to that count and parses the numeric columns. Zero rows leaves zero-length
	 * arrays, and a non-numeric value throws NumberFormatException to the caller.
	 */
	private	void setInfo( ResultSet	rs)
	{
		Vector	DHVNAM;
		Vector	DHDTAT;
		Vector	DHDEFT;	
		Vector	DHLEN;		
		Vector	DHCNT;		
		Vector	DHDEC;		

		DHVNAM = new Vector();
		DHDTAT = new Vector();
		DHDEFT = new Vector();
		DHLEN  = new Vector();
		DHCNT  = new Vector();
		DHDEC  = new Vector();

		try {
			int	i=0;

			while( rs.next())
			{
				DHVNAM.addElement( rs.getString( "DHVNAM"));
				DHDTAT.addElement( rs.getString( "DHDTAT"));
				DHDEFT.addElement( rs.getString( "DHDEFT"));
				DHLEN.addElement(  rs.getString( "DHLEN"));
				DHCNT.addElement(  rs.getString( "DHCNT" ));
				DHDEC.addElement(  rs.getString( "DHDEC" ));
			}
		}
		catch( SQLException e)
		{
			System.err.println( e);
 			System.exit( 1);  
		}
	
		this.DHVNAM = new String[ DHVNAM.size()];								
		this.DHDTAT = new int[ DHVNAM.size()];								
		this.DHDEFT = new int[ DHVNAM.size()];								
		this.DHLEN  = new int[ DHVNAM.size()];								
		this.DHCNT  = new int[ DHVNAM.size()];								
		this.DHDEC  = new int[ DHVNAM.size()];								

		for( int i=0; i< DHVNAM.size(); i++)
		{
			// Only the name is trimmed; Integer.parseInt rejects surrounding spaces, so the
			// numeric columns must arrive without padding.
			this.DHVNAM[i]= ((String)DHVNAM.elementAt(i)).trim();	
			this.DHDTAT[i]= Integer.parseInt(( String) DHDTAT.elementAt( i));
			this.DHDEFT[i]= Integer.parseInt(( String) DHDEFT.elementAt( i));
			this.DHLEN[i]=  Integer.parseInt(( String) DHLEN.elementAt( i));
			this.DHCNT[i]=  Integer.parseInt(( String) DHCNT.elementAt( i));
			this.DHDEC[i]=  Integer.parseInt(( String) DHDEC.elementAt( i));
		}
	}


	public	static	final	int	INT		= 1;
	public	static	final	int	STRING	= 3;
	public	static	final	int	DOUBLE	= 4;
	public	static	final	int	LONG	= 21;
	public	static	final	int	CHAR	= 30;
	public	static	final	int	STRUCT	= 32;

}
