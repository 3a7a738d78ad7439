package mvx.db.dal;

/**
 * State of one open query file (OQF) of a DBResource, kept per MDB and logical file: in OQF mode 1
 * the key of the handle that holds the open query, its result set definition and query text, so
 * that the query can be reset or more records fetched; and the first record index of the current
 * window of an ID-window fetch.
 */
public class OQFObject {

	private String			handleKey			= null;
	private String			mdb					= null;
	private int				lf					= 0;
	private String			table				= null;
	private IResultSetDef	rsDef				= null;
	private String			query				= null;
	private int				currentFirstIndex	= 0;

	/**
	 * Mode 1: keeps what is needed to reuse the open query.
	 */
	public void init(String handleKey, String mdb, int lf, String table, IResultSetDef rsDef, String query) {
		this.handleKey = handleKey;
		this.mdb = mdb;
		this.lf = lf;
		this.table = table;
		this.rsDef = rsDef;
		this.query = query;
		currentFirstIndex = 0;
	}

	/**
	 * Other modes: no handle is kept.
	 */
	public void init(String mdb, int lf, String table) {
		init(null, mdb, lf, table, null, null);
	}

	/**
	 * @return the query key of the handle holding the open query, or null
	 */
	public String getHandleKey() {
		return handleKey;
	}

	public String getMDB() {
		return mdb;
	}

	public int getLF() {
		return lf;
	}

	public String getTable() {
		return table;
	}

	public IResultSetDef getRSDef() {
		return rsDef;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * @return the index of the first record of the current window
	 */
	public int getCurrentFirstIndex() {
		return currentFirstIndex;
	}

	public void setCurrentFirstIndex(int index) {
		currentFirstIndex = index;
	}

	/**
	 * Ends one fetch: the next window starts one row set (DALProperties.getOQFRowSetSize())
	 * further on.
	 */
	public void end() {
		currentFirstIndex += DALProperties.getOQFRowSetSize();
	}
}
