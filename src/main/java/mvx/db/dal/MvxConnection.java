/*
 * Holds one JDBC connection opened from DALProperties settings and hands out plain, prepared and
 * callable statements on it. Each failure is logged through KQLOG, except in prepareStatement, and
 * rethrown as a DALException. The constructor connects at once, and each statement factory
 * reconnects with the configured credentials when close() has cleared the connection. commit and
 * rollback use the held connection as it is, so with no open connection they end in a
 * DALException. The type code is only stored and returned here.
 */
package mvx.db.dal;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import mvx.util.KQLOG;

public class MvxConnection {

    /**
     * Codes for setType; conType starts at -1, which is outside these codes, until a type is set.
     */
    public static final int SHARED         = 0;
    public static final int SHARED_PRIVATE = 1;
    public static final int DEDICATED      = 2;
    public static final int TRANSACTOR     = 3;
    public static final int ALL	           = 4;

    protected Connection con = null;
    protected int conType = -1;

    public MvxConnection() {

	// Load JDBC/odbc drivers and initialize a new connection
        init( null, null );
    }

    /**
     * Opens a connection to the configured database.
     *
     * @param user User name for logging in the database.
     * @param pwd  Password for logging in the database.
     */
    public void init( String user, String pwd ) {
	String url = "";

	// Null credentials fall back to the configured user and password, which is how the constructor
	// and the lazy reconnects in the statement factories log in.
	if ( user == null )
	    user = DALProperties.getUser();
	if ( pwd == null )
	    pwd = DALProperties.getPwd();
	// Database type 2 uses ":@" in front of the source.
	if ( DALProperties.getDBType() == 2 )
	    url = DALProperties.getDriverProtocol() + ":" + DALProperties.getDriverSubProtocol() + ":@" + DALProperties.getSource();
	else
	    url = DALProperties.getDriverProtocol() + ":" + DALProperties.getDriverSubProtocol() + ":" + DALProperties.getSource();

	try {
	    // Loading the driver class by name lets DriverManager find a driver for the URL built
	    // above.
	    Class.forName( DALProperties.getStdJDBCDriver() );
	    con = DriverManager.getConnection( url, user, pwd );
	}
	catch (Throwable t) {
	    KQLOG.E("Error in mvx.db.dal.MvxConnection.init:" + t.getMessage());
	    DALException e = new DALException (t);
	    throw e;
	}
    }

    public void setType( int type ){
	this.conType = type;
    }

    public int getType() {
	return conType;
    }

    public Statement createStatement( DALSubTask st ) {
	Statement stmt;

	// A null connection, as left by close(), is reopened here with the configured credentials.
	if ( con == null )
	    init(null,null);

	try {
	    stmt = con.createStatement();
	}
	catch (Throwable t) {
	    KQLOG.E( "Error in mvx.db.dal.MvxConnection.createStatement:" + t.getMessage() );
	    throw new DALException (t);
	}

	return stmt;
    }

    public PreparedStatement prepareStatement( DALSubTask st ) {
	PreparedStatement stmt;

	if ( con == null )
	    init(null,null);
        try {
            // The SQL is read from the task's query at this moment, so every clause must be
            // appended before the call.
            stmt = con.prepareStatement( st.getQuery().toString() );
	}
	catch (Throwable t) {
	    throw new DALException(t);
	}
	return stmt;
    }

    public CallableStatement createStoredProcedure( DALSubTask st ) {
	CallableStatement stmt;

	if ( con == null )
	    init(null,null);
	try {
	    stmt = con.prepareCall( st.getQuery().toString() );
	}
	catch (Throwable t) {
	    KQLOG.E( "Error in mvx.db.dal.MvxConnection.createStoresProcedure:" + t.getMessage() );
	    throw new DALException(t);
	}
	return stmt;
    }

    public CallableStatement createStoredProcedure( String query ) {
	CallableStatement stmt;

	if ( con == null )
	    init(null,null);
	try {
	    stmt = con.prepareCall( query );
	}
	catch (Throwable t) {
	    KQLOG.E( "Error in mvx.db.dal.MvxConnection.createStoreProcedure:" + t.getMessage() );
	    throw new DALException(t);
	}
	return stmt;
    }

    public Connection getConnection() {
	return con;
    }

    /**
     * Closes the connection.
     *
     * @return True if the connection is closed succesfully, false otherwise.
     */
    public boolean close() {
	boolean closed = false;

	// A null connection counts as already closed and returns true; false comes only from
	// con.close() throwing, and con is cleared either way.
	try {
            if ( con != null ) {
	        con.close();
	        con = null;
	    }
	    closed = true;
        }
        catch ( Throwable t ) {
	    KQLOG.E( "Error in mvx.db.dal.MvxConnection.close: Couldn't close connection" + t );
	    con = null;
	}

	return closed;
    }

    public boolean commit() {
	boolean commited = false;

	try {
	    con.commit();
	    commited = true;
	}
	catch (Throwable t) {
	    KQLOG.E( "Error in mvx.db.dal.MvxConnection.commit:" + t.getMessage() );
	    throw new DALException (t);
	}
	return commited;
    }

    public boolean rollback() {
	boolean rolledback = false;
	try {
	    con.rollback();
	    rolledback = true;
	}
	catch (Throwable t) {
	    KQLOG.E( "Error in mvx.db.dal.MvxConnection.rollback:" + t.getMessage() );
	    throw new DALException (t);
	}
	return rolledback;
    }

    static public void main(String[] argv) {
	MvxConnection con = new MvxConnection();

	// Connects twice: once in the constructor and once through this init call.
	con.init( null, null );
    }
    
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";
    static {
	DALObjectFactory.registerClass( "mvx.db.dal.MvxConnection",        MvxConnection.version );
    }
}
