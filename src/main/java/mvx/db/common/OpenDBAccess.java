package mvx.db.common;

import mvx.db.dal.DALException;
import mvx.db.dal.DALTask;
import mvx.db.sql.DescriptionProvider;
import mvx.runtime.MvxSession;
import mvx.util.DBString;
import mvx.util.KQLOG;
import mvx.util.MvxString;

/**
 * Direct SQL work of one session that is not record access: the DDL and data copies behind the
 * CL commands (CRTDUPOBJ, CPYF, CLRPFM, DLTF, CRTLIB, DLTLIB, RTVOBJD, CHKOBJ) and free SQL
 * (SQL, OPEN_SQL). Table names may be qualified "SCHEMA.TABLE" (or "LIB/TABLE"); an unqualified
 * name is looked up along the library list. An index is named table + lf. Each call runs one DAL
 * task on the session's task manager; a database error is logged and gives false (null).
 */
public class OpenDBAccess
{
	private MvxSession session;

	private byte[] sessionID;

	private String sessionName;

	/** The program the session runs now (set by initDBForPGM). */
	private String currentPgm = null;

	private DALTask dalTask = new DALTask();

	public OpenDBAccess(MvxSession session, byte[] sessionID, String sessionName)
	{
		this.session = session;
		this.sessionID = sessionID;
		this.sessionName = sessionName;
	}

	/**
	 * Switches to the context of program pgm, which the session is starting.
	 */
	public void initDBForPGM(String pgm)
	{
		currentPgm = pgm;
	}

	private DALTask task()
	{
		dalTask.clear();
		dalTask.setGlobalData(sessionID, sessionName, null, 0);
		return dalTask;
	}

	/** Runs the task; false when it failed (what is logged names it by what). */
	private boolean exec(String what)
	{
		try
		{
			return session.transactor.taskManager.exec(dalTask);
		}
		catch (DALException e)
		{
			KQLOG.EX("OpenDBAccess." + what + " failed (" + currentPgm + ")", e);
			return false;
		}
	}

	/** The name without its library ("LIB/FILE" and "LIB.FILE" give FILE). */
	private static String name(String table)
	{
		return table.substring(Math.max(table.lastIndexOf('.'), table.lastIndexOf('/')) + 1);
	}

	/** table qualified with the library that holds it (as given when none does). */
	private String qualified(String table)
	{
		return session.getTableWithSchema(table.trim().replace('/', '.'), false);
	}

	/** Creates table like the table of the same name in the library list. */
	public boolean createTable(String table)
	{
		return createTable(table, name(table));
	}

	/** Creates table with the columns of table from. */
	public boolean createTable(String table, String from)
	{
		task().addDBModifySubTask(DALTask.CREATE_TABLE, null, null, qualified(from),
			table.trim().replace('/', '.'), null, 0, 0);
		return exec("createTable " + table);
	}

	/** Creates the index table + lf of logical file lf of record file mdb on table. */
	public boolean createIndex(String mdb, String table, int lf, boolean unique)
	{
		task().addDBModifySubTask(DALTask.CREATE_INDEX, mdb, DescriptionProvider.getMDB(mdb),
			qualified(table), null, null, lf, 0);
		dalTask.getCurrentTask().setUnique(unique);
		return exec("createIndex " + table);
	}

	/** Copies all rows of table from into table to. */
	public boolean copyTable(String from, String to)
	{
		task().addDBModifySubTask(DALTask.COPY_TABLE, null, null, qualified(from), qualified(to),
			null, 0, 0);
		return exec("copyTable " + from + " " + to);
	}

	/** Deletes all rows of table. */
	public boolean clearTable(String table)
	{
		task().addDBModifySubTask(DALTask.CLEAR_TABLE, null, null, qualified(table), null, null, 0, 0);
		return exec("clearTable " + table);
	}

	/** Drops table. */
	public boolean deleteTable(String table)
	{
		task().addDBModifySubTask(DALTask.DELETE_TABLE, null, null, qualified(table), null, null, 0, 0);
		return exec("deleteTable " + table);
	}

	/** Creates the library (schema) lib. */
	public boolean createLib(String lib)
	{
		task().addDBModifySubTask(DALTask.CREATE_LIB, null, null, lib.trim(), null, null, 0, 0);
		return exec("createLib " + lib);
	}

	/** Drops the library (schema) lib with its tables. */
	public boolean dropLib(String lib)
	{
		task().addDBModifySubTask(DALTask.DROP_LIB, null, null, lib.trim(), null, null, 0, 0);
		return exec("dropLib " + lib);
	}

	public boolean schemaExists(String schema)
	{
		task().addDBInfoSubTask(DALTask.SCHEMA_EXISTS, schema.trim());
		return exec("schemaExists " + schema);
	}

	/** The library (schema) holding file, null when none does. */
	public String getLib(String file)
	{
		String table = qualified(name(file));
		int i = table.indexOf('.');
		return i > 0 ? table.substring(0, i) : null;
	}

	/**
	 * Runs query and returns at most nrOfRecords rows (0: all) in the record layout of definition
	 * def; null when there are none.
	 */
	public byte[][] open_SQL(String query, String def, int nrOfRecords)
	{
		task().addSelectExtSubTask(DALTask.OPEN_SQL, name(def), DescriptionProvider.getMDB(def),
			qualified(name(def)), new DBString(query), 0, 0, nrOfRecords > 0 ? nrOfRecords : -1);
		if (!exec("open_SQL " + query))
			return null;
		dalTask.reset();
		return dalTask.getNextTask().getResultData();
	}

	/**
	 * Runs query and returns at most nrOfRecords rows (0: all) as text, columns separated by tabs,
	 * the column names first; null when there are none.
	 */
	public MvxString[] SQL(String query, int nrOfRecords)
	{
		task().addSelectExtSubTask(DALTask.OPEN_SQL_MVXSTRINGS, null, null, null, new DBString(query),
			0, 0, nrOfRecords > 0 ? nrOfRecords : -1);
		if (!exec("SQL " + query))
			return null;
		dalTask.reset();
		DBString[] rows = dalTask.getNextTask().getDBStringResultData();
		int n = 0;
		while (rows != null && n < rows.length && rows[n] != null)
			n++;
		MvxString[] result = new MvxString[n];
		for (int i = 0; i < n; i++)
		{
			String s = rows[i].toString();
			result[i] = new MvxString(s.length(), s);
		}
		return result;
	}

	/**
	 * Closes the open query file opened on logical file lf of file (its temporary table). The
	 * call level does not name the temporary table.
	 */
	public void closeOQF(String file, int lf, int callLevel)
	{
		task().addDBModifySubTask(DALTask.OQF_DROP, file, DescriptionProvider.getMDB(file),
			qualified(file), null, null, lf, 0);
		exec("closeOQF " + file);
	}
}
