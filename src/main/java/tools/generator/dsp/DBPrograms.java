/*
 * Looks up the display-file programs that match the user's name prefix, system id, customer number
 * and version, then hands them out one row at a time. The constructor prepares and runs a single
 * query, and Const.IDS decides which table it reads and in what order the parameters are bound.
 * Each successful next() stores the row in the inherited currPgmName and currPgmID fields, which
 * the getters return. If the query fails or matches nothing, the process exits with status 1.
 */
package tools.generator.dsp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import tools.generator.common.Logg;

/** <p>Description: This class gets programs from program table. For this
	class the database must exist. <p>

	@see tools.generator.dsp.Programs
*/
public class DBPrograms extends Programs {

	/**
	 * Opened once by the constructor and advanced only by next(); its statement is closed when the
	 * rows run out.
	 */
	private ResultSet programsRes;
	private Connection conn;
	
	/**
	 * Number of rows next() has returned. If it is still zero when the rows run out, no program
	 * matched, so programNotFound runs and the JVM exits.
	 */
	private int counter;
	
	public DBPrograms(DSPLogg logg,Logg eventLog,Connection conn){
		super(logg,eventLog);
		this.conn = conn;
		try {
			PreparedStatement sPgmNames;
			// The two queries bind their parameters in different orders. In the IDS query the
			// version is bound as an object and a file-status prefix comes fifth; the other query
			// binds the version as a string. The appended "%" turns LIKE into a prefix match:
			// input "AB" matches every name that starts with "AB".
			if ( Const.IDS ) {
				sPgmNames = conn.prepareStatement(getPgmNamesIDS());
				sPgmNames.setString(1, UserInput.getPgmNames() + "%");
				sPgmNames.setString(2, UserInput.getSyid());
				sPgmNames.setString(3, UserInput.getCuno());
				sPgmNames.setObject(4, UserInput.getVersion());
				sPgmNames.setString(5, UserInput.getFileStatus() + "%");
			}
			else {
				sPgmNames = conn.prepareStatement(getPgmNames());
				sPgmNames.setString(1, UserInput.getPgmNames() + "%");
				sPgmNames.setString(2, String.valueOf(UserInput.getVersion()));
				sPgmNames.setString(3, UserInput.getSyid());
				sPgmNames.setString(4, UserInput.getCuno());
			}
			// A failure here is logged, added to the event log, printed, and ends the JVM with
			// status 1, so a constructed object always holds a result set.
			programsRes = sPgmNames.executeQuery();
		}
		catch(SQLException e){
			logg.Eprintln("Programs: " + e);
			eventLog.exception(e);
			eventLog.printToSceen();
			System.exit(1);
		}
	}

	
	
	/**
	 * Returns the name set by the last next() that returned true.
	 */
	public String getCurrPpmName() {
		return currPgmName;
	}

	public String getCurrPgmID() {
		return currPgmID;
	}
	/**
	This method creates the SQL statement to get display file
	programs in the TVRECF table.

	@return SQL string
	*/
	private String getPgmNamesIDS() {
		// The schema name is joined into the SQL text rather than bound. DISTINCT returns each
		// program name only once, and since the query has a single column, next() reuses the name
		// as the ID.
		String SQL = new String ( "SELECT DISTINCT TVRECF.DWPGNM "+ 
					"FROM "+UserInput.getIDSchema()+
								".TVRECF TVRECF " + 
					"WHERE (TVRECF.DWPGNM LIKE ?) " +
					"AND (TVRECF.DWSYID=?) " +
					"AND (TVRECF.DWCUNO=?) " +
					"AND (TVRECF.DWVERS=?) "+
					"AND (TVRECF.DWFSTS like ?)" );
		// Records the SQL text in the event log under "Programs" before the statement is prepared.
		eventLog.addPrepQuestion(SQL,"Programs");
		return SQL;
	}
	
	
	private String getPgmNames() {
		// Returns a file name and an ID for each matching row, with no DISTINCT, so duplicate rows
		// are passed through.
		String SQL = new String ("SELECT TFWWRP.L1FILE, TFWWRP.L1FWID from TFWWRP " +
							"WHERE (TFWWRP.L1FILE Like ?) " +
							"AND (TFWWRP.L1VERS=?) " +
							"AND TFWWRP.L1SYID = ? "+
							"AND TFWWRP.L1CUNO = ? ");

		eventLog.addPrepQuestion(SQL,"Programs");
		return SQL;
	}
	/**
	 * Trims and upper-cases both columns. If the very first call finds no rows, it reports this
	 * and exits with status 1. Otherwise false is returned after at least one row, or when reading
	 * a row fails.
	 */
	public boolean next() {

		try {
		
			if(programsRes.next()){
				// Trimming and upper-casing makes padded or lower-case values compare equal to the
				// user's input.
				currPgmName = programsRes.getString(1).trim().toUpperCase();
				if (! Const.IDS ) {
					currPgmID = programsRes.getString(2).trim().toUpperCase();
				}
				else {
					// The IDS query has no ID column, so the name also serves as the ID.
					currPgmID = currPgmName;
				}
				counter++;
				return true;
			}
			else {
				if ( counter == 0 ) {
					programNotFound();
					logg.closeAllFiles();
					System.exit(1);
				}
				// Closing the statement also closes this result set; no further rows can be read
				// after this.
				programsRes.getStatement().close();
				return false;
			}
		}
		catch (SQLException e) {
			 // Eprintln raises the error counters. The message names the last program that was
			 // read successfully, and iteration stops.
			 logg.Eprintln("ERROR"+ currPgmName + e);
			 return false;
		}
	}
		
	private void programNotFound()	{
		String cuno;
		// An empty customer number or system id is printed as "blank" so the message still shows a
		// value.
		if(UserInput.getCuno().equals("") ) {
				cuno = "blank";
		}
		else {
				cuno = UserInput.getCuno();
		}
		String syid;
		if(UserInput.getSyid().equals("") ){
				syid = "blank";
		}
		else {
				syid = UserInput.getSyid();
		}
		// The same text goes to the error log, through the form that counts the error, and to
		// standard output, with different indentation.
		logg.Eprintln(UserInput.getPgmNames(),"DSPGen", "Programs",
								"No Display data found for program " + UserInput.getPgmNames() +
								"\n\t\twith parameters:"+
								"\n\t\tCustomer number=" + cuno +
								"\n\t\tSystem id number=" + syid +
								"\n\t\tVersion=" + UserInput.getVersion() +
								"\n\t\tFilestatus=" + UserInput.getFileStatus()
								);
		System.out.println("No Display data found for program " + UserInput.getPgmNames() +
								"\n with parameters:"+
								"\n Customer number=" + cuno +
								"\n System id number=" + syid +
								"\n Version=" + UserInput.getVersion() +
								"\n Filestatus=" + UserInput.getFileStatus()
								);
		
	}
	
	public static void main(String[] args) {
	}   
}
