package mvx.db.dal;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import mvx.util.DBString;
import mvx.util.KQLOG;

/**
 * Class encapsulates various JDBC objects for accessing databases
 * Several statement objects are currently used. DBC allows to use either normal
 * statements (Statement), prepared statements (PreparedStatement) or store
 * procedures (StoredProcedure) for retrieving records All this objects are
 * encapsulated and can be executed and closed through methods execute() and
 * close()
 * 
 * Status informs if this object is in use or not.
 */
public class DBHandle {
	/**
	 * Variable of type Statement
	 */
	public static final int STMT = 0;
	/**
	 * Variable of type PreparedStatement
	 */
	public static final int PREP_STAT = 1;
	/**
	 * Variable of type StoredProcedure
	 */
	public static final int STORED_PROC = 2;

	/**
	 * This handle is free
	 */
	public static final int NOT_IN_USE = 0;
	/**
	 * This handle is in use
	 */
	public static final int IN_USE = 1;

	/**
	 * The object of type Statement
	 */
	private Statement stmt = null;
	/**
	 * The object of type PreparedStatement
	 */
	private PreparedStatement ps = null;
	/**
	 * The object of type StoredProcedure
	 */
	private CallableStatement sp = null;
	/**
	 * The obect of type ResultSet
	 */
	private ResultSet rs = null;
	/**
	 * Reference to DBResource object
	 */
	private DBResource dbResource = null;
	/**
	 * Use simpleName to identify prepared statements and stored procedures
	 */
	private String key = null;

	/**
	 * Variable for handle type
	 */
	private int handleType = -1;
	/**
	 * Status IN_USE or NOT_IN_USE
	 */
	private int status = 0;
	/**
	 * Column count of the handle
	 */
	private int columnCount = 0;

	/**
	 * Glue class for binding parameters to sql statement
	 */
	private static ParamBinder paramBinder = null;

	/**
	 * Result set resolver for calling loop-routines on current database handle
	 */
	private static RSResolver rsResolver = null;

	/**
	 * DBHandle version
	 */
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/9 $";

	static {

		// Binder and resolver are chosen once per class load from the driver type and shared by
		// all handles.
		if (paramBinder == null) {
			paramBinder = (ParamBinder) DALObjectFactory.getClass(
					"mvx.db.dal",
					"ParamBinder", DALProperties.getDriverType(), true);
		}

		if (rsResolver == null) {
			rsResolver = (RSResolver) DALObjectFactory.getClass("mvx.db.dal",
					"RSResolver", DALProperties.getDriverType(), true);
		}

		DALObjectFactory.registerClass("mvx.db.dal.DBHandle", version);
	}

	/**
	 * Handle that takes a Statement object as parameter
	 */
	public DBHandle(String key, DBResource dbResource, Statement stmt) {
		this.stmt = stmt;
		this.dbResource = dbResource;
		this.key = key;
		handleType = STMT;
	}

	/**
	 * Handle that takes a PreparedStatement object as parameter
	 */
	public DBHandle(String key, DBResource dbResource, PreparedStatement ps) {
		this.ps = ps;
		this.dbResource = dbResource;
		this.key = key;
		handleType = PREP_STAT;
	}

	/**
	 * Handle that takes a CallableStatement object as parameter
	 */
	public DBHandle(String key, DBResource dbResource, CallableStatement sp) {
		this.sp = sp;
		this.dbResource = dbResource;
		this.key = key;
		handleType = STORED_PROC;
	}

	/**
	 * Returns reference to PreparedStatement object
	 */
	public PreparedStatement getPS() {
		return ps;
	}

	/**
	 * Returns reference to Statement object
	 */
	public Statement getStmt() {
		return stmt;
	}

	/**
	 * Returns reference to CallableStatement object
	 */
	public CallableStatement getSP() {
		return sp;
	}

	/**
	 * Executes close of ResultSet, PreparedStatement and CallableStatement for
	 * switch qualifier
	 */
	public boolean close() {
		// The result set is closed before its statement.
		closeResultSet();

		try {
			switch (handleType) {
			case STMT:
				if (stmt != null)
					stmt.close();
				stmt = null;
				break;
			case PREP_STAT:
				if (ps != null)
					ps.close();
				ps = null;
				break;
			// Closing a stored procedure handle also drops the procedure named by key, through a
			// fresh callable statement. Any failure here is wrapped in DALException.
			case STORED_PROC:
				if (sp != null)
					sp.close();
				sp = null;
				sp = dbResource.getMvxConnection().createStoredProcedure(
						"drop procedure " + key);
				try {
					sp.executeUpdate();
				} finally {
					sp.close();
					sp = null;
				}
				break;
			default:
				break;
			}
		} catch (Throwable t) {
			KQLOG.E("Error in mvx.db.dal.close:"	+ t.getMessage());
			throw new DALException(t);
		}

		return true;
	}

	/**
	 * Returns the current AccessStrategy STMT STORED_PROC PREP_STAT
	 */
	public int getHandleType() {
		return handleType;
	}

	/**
	 * Returns current status of object
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Updates the status attribute
	 */
	public void updateStatus() {
		// Stored procedure handles always count as in use. Other handles are in use only while a
		// result set is attached.
		if ((handleType == STORED_PROC) || (rs != null))
			status = IN_USE;
		else
			status = NOT_IN_USE;
	}

	/**
	 * Sets the current status of object
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Can be called to perform a loop on the ResultSet
	 */
	public boolean getRecords(DALSubTask task) {
		// Statistic type 3 is the result reading phase. Type 1 is parameter binding and type 2 is
		// statement execution.
		setStat("MDX", 3, task); 		
		
		boolean b = rsResolver.getRecords(dbResource, task);
		
		resetStat(3, task);
		
		return b;
	}

	/**
	 * Returns the correct name for cached statements
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Add's a ResultSet to the class object
	 */
	public void setResultSet(ResultSet rs) {
		this.rs = rs;
	}

	/**
	 * Returns a reference to this statement classes ResultSet
	 */
	public ResultSet getResultSet() {
		return rs;
	}

	/**
	 * Closes ResultSet attributes.
	 */
	public void closeResultSet() {
		// Never throws: a failed close is only logged, and rs is cleared either way.
		try {
			if (rs != null)
				rs.close();

			rs = null;

		} catch (Throwable t) {
			KQLOG.E("Error in mvx.db.dal.DBHandle.closeResultSet: Couldn't close ResultSet "
					+ t);
			rs = null;
		}
	}

	/**
	 * Binds the DBObjectImpl structure values to SQL statement parameters
	 * Returns the result of the binder, false for plain statements
	 */
	private boolean setParams(DALSubTask task) {

		// Plain statements have nothing to bind and give false.
		switch (handleType) {
		case PREP_STAT:
			return paramBinder.bindParams(ps, task, dbResource);
		case STORED_PROC:
			return paramBinder.bindParams(sp, task, dbResource);
		default:
			return false;
		}
	}

	/**
	 * Executes the sql statement stored in the handle. If statement fails,
	 * messages and error codes are set in the task. If allowError is false then
	 * a DALException will be thrown.
	 */
	public boolean execute(DALSubTask task) {
		return execute(task, false);
	}

	/**
	 * Executes the sql statement stored in the handle. If statement fails,
	 * messages and error codes are set in the task. If allowError is false then
	 * a DALException will be thrown.
	 */
	public boolean execute(DALSubTask task, boolean allowError) {

		switch (handleType) {
		case STMT:
			// statement uses the statement object
			return executeSTMT(task, allowError);
		case PREP_STAT:
			// statement uses a PreparedStatement object
			return executePS(task, allowError);
		case STORED_PROC:
			// statement uses stored procedure callableStatment object
			return executeSP(task, allowError);
		default:
			return false;
		}
	}

	/**
	 * Returns true if result set returns results for current query
	 */
	public static boolean returnsResultSet(DALSubTask task) {
		int accessType = task.getAccessType();
		boolean ret = false;

		// Groups 1 and 3 always return rows. Group 5 returns rows only for 5002 and 5003.
		switch (task.getAccessGroup()) {
		case 1:
		case 3:
			ret = true;
			break;

		case 5:
			switch (accessType) {
			case 5002:
			case 5003:
				ret = true;
				break;
			}

		}

		return ret;
	}

	/**
	 * This method sets all parameters of the query through the ParamBinder.
	 * Returns true if execution of prepared statement was fine.
	 */
	protected boolean executePS(DALSubTask task, boolean allowError) {
		ResultSet rs = null;

		// get all params for this query from the stored dbCSubtask
		setStat("MDX", 1, task); 		
		
		// Binding runs inside the try block, so an error raised while binding is written to
		// the task message by the catch below. The binder's return value is not used.
		try {
			setParams(task);
			resetStat(1, task);

			// Row limits are set only for a positive wanted count and never for 3002 to 3004.
			// Prepared statements also require open mode 0.
			if (task.getWantedNrRecs() > 0) {
				// if dbCsubtask restricts number of selected records
				// set these restrictions in the statement itself if allowed
				switch (task.getAccessType()) {
				case 3002:
				case 3003:
				case 3004:
					break;
				default:
					if (task.getOpenRSMode() == 0) {
						ps.setMaxRows(task.getWantedNrRecs());
					}
					break;
				}
			}

			// Execute statement. If it was of type sql_select
			// a resultset is retrieved from statement,
			// otherwise rs = null
			if (returnsResultSet(task)) {
				// Statement is a SQL select or returns more than one row

				setStat("MDX", 2, task); 		
				rs = ps.executeQuery();
				resetStat(2, task);

				// The result set is attached to the handle dbResource reports as current, and
				// getResult reads it through dbResource. The local reference is dropped so only
				// that handle owns it.
				dbResource.getCurrentDBHandle().setResultSet(rs);
				rs = null;

				// add records of ResultSet to result structure
				getResult(dbResource, task);
			} else {
				// Only group 2 keeps the update count. Other non-query statements discard it.
				if (task.getAccessGroup() == 2) {
					// statement modifies data in database

					setStat("MDX", 2, task); 		
					task.setModifiedRecords(ps.executeUpdate());
					resetStat(2, task);
				} else {
					setStat("MDX", 2, task); 		
					ps.executeUpdate();
					resetStat(2, task);
				}
			}

			return true;
		} catch (Throwable t) {
			// Any Throwable stores its message in the task. With allowError it is logged at level
			// 32 and false is returned; otherwise it is logged as an error and rethrown as
			// DALException.
			task.setMessage(t.getMessage());

			if (allowError) {
				KQLOG.C(32, t.getMessage());
				return false;
			} else {
				KQLOG.E("Error in mvx.db.dal.DBHandle.executePS:"	+ t.getMessage());
				throw new DALException(t);
			}
		}
	}

	/**
	 * This method executes the current SQL statement. If it was of type
	 * sql_select then this method retrieves a resultset with the result of the
	 * statement. Returns true if execution was fine.
	 */
	protected boolean executeSTMT(DALSubTask task, boolean allowError) {
		ResultSet rs = null;
		
		try {

			if (task.getWantedNrRecs() > 0) {
				// if dbCsubtask restricts number of selected records
				// set these restrictions in the statement itself if allowed
				switch (task.getAccessType()) {
				case 3002:
				case 3003:
				case 3004:
					break;
				default:
					stmt.setMaxRows(task.getWantedNrRecs());
					break;
				}
			}

			// Execute statement. If it was of type sql_select
			// a resultset is retrieved from statement,
			// otherwise rs = null
			if (returnsResultSet(task)) {
				// Statement is a SQL select or returns more than one row

				setStat("MDX", 2, task); 		
				rs = stmt.executeQuery(task.getQuery().toString());
				resetStat(2, task);

				dbResource.getCurrentDBHandle().setResultSet(rs);
				rs = null;

				// add records of ResultSet to result structure
				getResult(dbResource, task);
			} else {
				if (task.getAccessGroup() == 2) {
					// statement modifies data in database

					setStat("MDX", 2, task); 		
					task.setModifiedRecords(stmt.executeUpdate(task.getQuery()
							.toString()));
					resetStat(2, task);

				} else {
					setStat("MDX", 2, task); 		
					stmt.executeUpdate(task.getQuery().toString());
					resetStat(2, task);
				}
			}

			return true;
		} catch (Throwable t) {
			task.setMessage(t.getMessage());

			if (allowError) {
				KQLOG.C(32, t.getMessage());
				return false;
			} else {
				KQLOG.E("Error in mvx.db.dal.executeSTMT:" + t.getMessage());
				throw new DALException(t);
			}
		}
	}

	/**
	 * Executes the CallableStatement stored in DBHandle
	 */
	protected boolean executeSP(DALSubTask task, boolean allowError) {
		ResultSet rs = null;

		// how many parameters does the stored procedure need?
		int nrOfParams = getSPNrOfParams(task);

		// Builds "{call <queryKey>(?,?,?)}" for three parameters. With no parameters the
		// parentheses are left out entirely.
		DBString callString = new DBString(3000);
		callString.append("{");
		callString.append("call ");
		callString.append(task.getQueryKey().toString());

		if (nrOfParams > 0) {
			callString.append(getSPParamString(nrOfParams));
		}

		callString.append("}");

		// the statement of the previous call, or the one this handle was made with, is closed
		// before it is replaced
		if (sp != null) {
			try {
				sp.close();
			} catch (Throwable t) {
				KQLOG.E("Error in mvx.db.dal.DBHandle.executeSP: Couldn't close CallableStatement " + t);
			}
		}

		// build a new callableStatement object with the stored procedure
		// parameter substitutions
		sp = dbResource.getMvxConnection().createStoredProcedure(
				callString.toString());

		// add the parameters to the procedure
		setParams(task);

		try {

			if (task.getWantedNrRecs() > 0) {
				// if dbCsubtask restricts number of selected records
				// set these restrictions in the statement itself if allowed
				switch (task.getAccessType()) {
				case 3002:
				case 3003:
				case 3004:
					break;
				default:
					sp.setMaxRows(task.getWantedNrRecs());
					break;
				}
			}

			// Execute the call and return the results in a resultset object
			// a resultset is retrieved from statement,
			// otherwise rs = null
			if (returnsResultSet(task)) {
				// Statement is a SQL select or returns more than one row
				// which means the procedures returned a set of records
				// and these records are put into the dcsubtask results
				rs = sp.executeQuery();
				dbResource.getCurrentDBHandle().setResultSet(rs);

				// add records of ResultSet to result structure
				getResult(dbResource, task);
			} else {
				if (task.getAccessGroup() == 2) {
					task.setModifiedRecords(sp.executeUpdate());
				} else {
					sp.execute();
				}
			}

			// The callable statement stays open only while its result set may still be read.
			// Otherwise it is closed now.
			if (rs == null) {
				sp.close();
				sp = null;
			}

			return true;

		} catch (Throwable t) {
			task.setMessage(t.getMessage());

			if (allowError) {
				KQLOG.C(32, t.getMessage());
				return false;
			} else {
				KQLOG.E("Error in mvx.db.dal.executeSP:" + t.getMessage());
				throw new DALException(t);
			}
		}
	}

	/**
	 * Resolve Result set according to access operation
	 */
	private void getResult(DBResource dbResource, DALSubTask task) {
		
		// 3001 reads rows as MvxString records and 5003 only counts rows. Every other type uses
		// getRecords.
		switch (task.getAccessType()) {
		case 3001:

			setStat("MDX", 3, task); 		
			rsResolver.getMvxStringRecords(dbResource, task, true);
			resetStat(3, task);

			break;
		case 5003:

			setStat("MDX", 3, task); 		
			rsResolver.getNrOfRecords(dbResource, task);
			resetStat(3, task);

			break;
		default:
			setStat("MDX", 3, task); 		
			rsResolver.getRecords(dbResource, task);
			resetStat(3, task);
		}
	}

	/**
	 * Returns the database access strategy type of this handle (STMT,
	 * PREP_STAT or STORED_PROC).
	 */
	public int getDBAccessStrategy() {

		return handleType;
	}

	/**
	 * Returns the number of parameters that a callable statement needs.
	 */
	protected static int getSPNrOfParams(DALSubTask task) {
		int accessType = task.getAccessType();
		int nrVals;

		switch (accessType) {
		case 1000:
		case 1009:
			nrVals = task.getNrOfKeyVals();

			break;
		case 1001:
		case 1002:
		case 1003:
		case 1004:
		case 1005:
		case 1006:
		case 1007:
		case 1008:
			// Key values, plus position values beyond the key count, plus scan values. For
			// example, 2 key, 3 position and 1 scan value give 2 + 1 + 1 = 4 parameters.
			nrVals = task.getNrOfKeyVals();

			if (task.getNrOfPosVals() > task.getNrOfKeyVals())
				nrVals += task.getNrOfPosVals() - task.getNrOfKeyVals();

			nrVals += task.getNrOfScanVals();

			break;
		case 2000:
			// Key values plus new values.
			nrVals = task.getNrOfKeyVals() + task.getNrOfNewVals();
			break;
		case 2001:
		case 2002:

			// Definitions that report isRR bind one new value fewer.
			if (task.getDef().isRR())
				nrVals = task.getNrOfNewVals() - 1;
			else
				nrVals = task.getNrOfNewVals();

			break;
		default:
			nrVals = 0;
		}

		return nrVals;
	}

	/**
	 * Returns a string that represents the parameters of a store procedure in
	 * this format: '(',parameter{,parameter} ')'
	 */
	private static String getSPParamString(int nrParams) {
		// Three parameters give "(?,?,?)". Callers pass at least 1, so "()" is never produced.
		DBString str = new DBString(5000);

		str.append('(');
		for (int i = 0; i < nrParams; i++) {
			if (i != 0)
				str.append(',');
			str.append('?');
		}
		str.append(')');

		return str.toString();
	}

	/**
	 * Methods calls the subtask statistic handler, if enabled
	 */
	private final void setStat(String dbType, int type, DALSubTask task) {
		// Measurements are taken only when the statistics property is above 0.
		if (DALProperties.getDALStatistics() > 0) {
			dbResource.getStatObject().startMeasure(task, type);
		}
	}

	/**
	 * Methods calls the subtask result statistic handler, if enabled
	 */
	private final void resetStat(int type, DALSubTask task) {
		if (DALProperties.getDALStatistics() > 0) {
			dbResource.getStatObject().stopMeasure(task, type);
		}
	}
}
