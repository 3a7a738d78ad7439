package mvx.runtime;

/**
 * A file override (OVRDBF) at a call level: the file (MDB) overridden, the lf it applies to (null
 * for the whole file), the table to use instead (null for none), whether the open is shared, the
 * level, and a wait for record locks in seconds (negative for none).
 */
public class MvxOvrObject {

	private final String mdb;
	private final String lf;
	private String table;
	private final boolean shared;
	private final int ovrLevel;
	private final int delay;

	public MvxOvrObject(String mdb, String lf, String table, boolean shared, int ovrLevel) {
		this.mdb = mdb;
		this.lf = lf;
		this.table = table;
		this.shared = shared;
		this.ovrLevel = ovrLevel;
		this.delay = -1;
	}

	/** Note the order: the table comes before the lf here. */
	public MvxOvrObject(String mdb, String table, String lf, boolean shared, int ovrLevel, int delay) {
		this.mdb = mdb;
		this.lf = lf;
		this.table = table;
		this.shared = shared;
		this.ovrLevel = ovrLevel;
		this.delay = delay;
	}

	public String getMDBName() {
		return mdb;
	}

	public String getLF() {
		return lf;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public boolean isShared() {
		return shared;
	}

	public int getOvrLevel() {
		return ovrLevel;
	}

	public int getDelay() {
		return delay;
	}
}
