package mvx.db.common;

import mvx.runtime.MvxSession;
import mvx.util.MvxString;

/**
 * Direct SQL work of one session that is not record access: the DDL and data copies behind the
 * CL commands (CRTDUPOBJ, CPYF, CLRPFM, DLTF, CRTLIB, DLTLIB, RTVOBJD, CHKOBJ) and free SQL
 * (SQL, OPEN_SQL). Table names may be qualified "SCHEMA.TABLE"; an index is named table + lf.
 * The database work is not written yet.
 */
public class OpenDBAccess
{
	private MvxSession session;

	private byte[] sessionID;

	private String sessionName;

	/** The program the session runs now (set by initDBForPGM). */
	private String currentPgm = null;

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

	/** Creates table like the table of the same name in the library list. */
	public boolean createTable(String table)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Creates table with the columns of table from. */
	public boolean createTable(String table, String from)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Creates the index table + lf of logical file lf of record file mdb on table. */
	public boolean createIndex(String mdb, String table, int lf, boolean unique)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Copies all rows of table from into table to. */
	public boolean copyTable(String from, String to)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Deletes all rows of table. */
	public boolean clearTable(String table)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Drops table. */
	public boolean deleteTable(String table)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Creates the library (schema) lib. */
	public boolean createLib(String lib)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Drops the library (schema) lib with its tables. */
	public boolean dropLib(String lib)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public boolean schemaExists(String schema)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** The library (schema) holding file, null when none does. */
	public String getLib(String file)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Runs query and returns at most nrOfRecords rows in the record layout of definition def.
	 */
	public byte[][] open_SQL(String query, String def, int nrOfRecords)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Runs query and returns at most nrOfRecords rows as text. */
	public MvxString[] SQL(String query, int nrOfRecords)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/** Closes the open query file opened on logical file lf at call level callLevel. */
	public void closeOQF(String file, int lf, int callLevel)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
