package mvx.db.dal;

import java.util.ArrayList;
import java.util.StringTokenizer;

import mvx.db.common.GenericDef;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;

/**
 * The settings of the database access layer, read once from the directory
 * (MvxDirectoryProvider.getDirectory()) when the class is loaded.
 * <p>
 * Connection: db.con.url (a JDBC URL, split into protocol, sub protocol and source),
 * db.con.user, db.con.password, the driver class db.con.dal.driver (default
 * db.con.metadatadrivername). All other keys start with db.con.dal.; see the getters.
 */
public class DALProperties {

	/** Used when db.con.url is not set: MariaDB on this host, libraries as schemas. */
	public static final String DEFAULT_URL = "jdbc:mariadb://127.0.0.1:3306/?useCatalogTerm=SCHEMA";
	public static final String DEFAULT_DRIVER = "org.mariadb.jdbc.Driver";
	public static final String DEFAULT_VENDOR = "MariaDB";

	private static String	dbVendor;
	private static int		dbType;
	private static String	driverType;
	private static String	queryBuilderConfig;
	private static String	keyBuilderConfig;
	private static String	stdJDBCDriver;
	private static String	driverProtocol;
	private static String	driverSubProtocol;
	private static String	source;
	private static String	user;
	private static String	pwd;
	private static int		dalStatistics;
	private static String	statFields;
	private static int		statSortField;
	private static int		statSortOrder;
	private static String	statLogPath;
	private static String	statFileName;
	private static int[]	keyOrder;
	private static int		posFieldsOrder;
	private static boolean	splitPositionKeyQuery;
	private static int		oqfRowSetSize;
	private static int		maxNrOfPrepStats;
	private static int		maxNrOfConnections;
	private static int		maxNrOfConnectionsConcurrent;
	private static long		waitQueueMaxWaitTime;
	private static String	lookupAlgorithm;
	private static int		sessionLookupPartitions;
	private static int		sessionLookupSize;
	private static int		queryKeyLookupPartitions;
	private static int		queryKeyLookupSize;
	private static int		sessionNameLookupPartitions;
	private static int		sessionNameLookupSize;
	private static String[]	fatTables;

	static {
		MvxDirectoryShim dir = MvxDirectoryProvider.getDirectory();

		dbVendor = getString(dir, "db.con.dal.vendor", DEFAULT_VENDOR);
		String dirDbType = dir.getDbType();
		dbType = dir.getParameterIntSilent("db.con.dal.dbType",
				dirDbType != null && dirDbType.trim().equalsIgnoreCase("ORACLE") ? 2 : 0);
		driverType = getString(dir, "db.con.dal.driverType", null);
		queryBuilderConfig = getString(dir, "db.con.dal.queryBuilderConfig", null);
		keyBuilderConfig = getString(dir, "db.con.dal.keyBuilderConfig", null);
		stdJDBCDriver = getString(dir, "db.con.dal.driver",
				getConString(dir, "db.con.metadatadrivername", DEFAULT_DRIVER));
		splitUrl(getConString(dir, "db.con.url", DEFAULT_URL));
		user = getConString(dir, "db.con.user", "");
		pwd = getConString(dir, "db.con.password", "");

		dalStatistics = dir.getParameterIntSilent("db.con.dal.statistics", 0);
		statFields = getString(dir, "db.con.dal.statFields", "");
		statSortField = dir.getParameterIntSilent("db.con.dal.statSortField", -1);
		statSortOrder = dir.getParameterIntSilent("db.con.dal.statSortOrder", DALStat.ASC);
		String logPath = dir.getLogPath();
		statLogPath = getString(dir, "db.con.dal.statLogPath",
				logPath == null || logPath.trim().length() == 0 ? "." : logPath.trim());
		statFileName = getString(dir, "db.con.dal.statFileName", "DALStat");

		keyOrder = parseInts(getString(dir, "db.con.dal.keyOrder", "1,2,3,4"));
		if (keyOrder.length == 0)
			keyOrder = new int[] { 1, 2, 3, 4 };
		posFieldsOrder = dir.getParameterIntSilent("db.con.dal.posFieldsOrder", KeyBuilder.POS_KEY_STD);
		if (posFieldsOrder != KeyBuilder.POS_KEY_REVERSE)
			posFieldsOrder = KeyBuilder.POS_KEY_STD;
		splitPositionKeyQuery = getBoolean(dir, "db.con.dal.splitPositionKeyQuery", false);
		oqfRowSetSize = Math.max(1, dir.getParameterIntSilent("db.con.dal.oqfRowSetSize", 100));
		maxNrOfPrepStats = Math.max(1, dir.getParameterIntSilent("db.con.dal.maxPrepStats", 100));

		maxNrOfConnections = Math.max(1, dir.getParameterIntSilent("db.con.dal.maxConnections", 50));
		maxNrOfConnectionsConcurrent = Math.max(1,
				dir.getParameterIntSilent("db.con.dal.maxConnectionsConcurrent", maxNrOfConnections));
		waitQueueMaxWaitTime = dir.getParameterIntSilent("db.con.dal.waitQueueMaxWaitTime", 30000);
		lookupAlgorithm = getString(dir, "db.con.dal.lookupAlgorithm", "3");
		sessionLookupPartitions = partitions(dir.getParameterIntSilent("db.con.dal.sessionLookupPartitions", 4));
		sessionLookupSize = Math.max(1, dir.getParameterIntSilent("db.con.dal.sessionLookupSize", 101));
		queryKeyLookupPartitions = partitions(dir.getParameterIntSilent("db.con.dal.queryKeyLookupPartitions", 4));
		queryKeyLookupSize = Math.max(1, dir.getParameterIntSilent("db.con.dal.queryKeyLookupSize", 101));
		sessionNameLookupPartitions = partitions(dir.getParameterIntSilent("db.con.dal.sessionNameLookupPartitions", 4));
		sessionNameLookupSize = Math.max(1, dir.getParameterIntSilent("db.con.dal.sessionNameLookupSize", 101));

		fatTables = parseList(getString(dir, "db.con.dal.fatTables", ""));
	}

	/**
	 * An optional string setting (not reported when missing); an empty or blank value counts as
	 * not set.
	 */
	private static String getString(MvxDirectoryShim dir, String name, String def) {
		return trimmed(dir.getParameterStringSilent(name, null), def);
	}

	/**
	 * A connection setting (reported when missing).
	 */
	private static String getConString(MvxDirectoryShim dir, String name, String def) {
		return trimmed(dir.getParameterString(name, null), def);
	}

	private static String trimmed(String value, String def) {
		if (value == null || value.trim().length() == 0)
			return def;
		return value.trim();
	}

	private static boolean getBoolean(MvxDirectoryShim dir, String name, boolean def) {
		String value = getString(dir, name, null);
		if (value == null)
			return def;
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
	}

	private static int partitions(int n) {
		return Math.min(Byte.MAX_VALUE, Math.max(1, n));
	}

	/**
	 * Splits a JDBC URL: "jdbc:mariadb://host:3306/db" gives "jdbc", "mariadb" and
	 * "//host:3306/db"; "jdbc:oracle:thin:@host:1521:SID" gives "jdbc", "oracle:thin" and
	 * "@host:1521:SID" (getSource drops the '@' for DB type 2, which adds ":@" itself).
	 */
	private static void splitUrl(String url) {
		int p = url.indexOf(':');
		if (p < 0) {
			driverProtocol = "jdbc";
			driverSubProtocol = url;
			source = "";
			return;
		}
		driverProtocol = url.substring(0, p);
		String rest = url.substring(p + 1);
		int at = rest.indexOf(":@");
		int s = at >= 0 ? at : rest.indexOf(':');
		if (s < 0) {
			driverSubProtocol = rest;
			source = "";
		} else {
			driverSubProtocol = rest.substring(0, s);
			source = rest.substring(s + 1);
		}
	}

	/**
	 * Comma, blank or semicolon separated list.
	 */
	private static String[] parseList(String list) {
		StringTokenizer st = new StringTokenizer(list, ", ;");
		String[] result = new String[st.countTokens()];
		for (int i = 0; i < result.length; i++)
			result[i] = st.nextToken();
		return result;
	}

	/**
	 * "1,2,3,4" or "1234" (single digits).
	 */
	private static int[] parseInts(String list) {
		String[] items = parseList(list);
		if (items.length == 1 && items[0].length() > 1) {
			String digits = items[0];
			items = new String[digits.length()];
			for (int i = 0; i < items.length; i++)
				items[i] = digits.substring(i, i + 1);
		}
		ArrayList values = new ArrayList();
		for (int i = 0; i < items.length; i++) {
			try {
				values.add(Integer.valueOf(items[i]));
			} catch (NumberFormatException e) {
			}
		}
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ((Integer) values.get(i)).intValue();
		return result;
	}

	/**
	 * @return the extension for vendor specific DAL classes (db.con.dal.vendor, default
	 *         "MariaDB"), never null
	 */
	public static String getDBVendor() {
		return dbVendor;
	}

	/**
	 * @return db.con.dal.dbType: 0 select/omit logical files are read through views, 2 Oracle
	 *         (URL with ":@", empty strings bound as " "); default 2 if the directory's DB type
	 *         is ORACLE, else 0
	 */
	public static int getDBType() {
		return dbType;
	}

	/**
	 * @return the extension for ParamBinder and RSResolver (db.con.dal.driverType), or null
	 */
	public static String getDriverType() {
		return driverType;
	}

	/**
	 * @return the first extension for QueryBuilder (db.con.dal.queryBuilderConfig), or null
	 */
	public static String getQueryBuilderConfig() {
		return queryBuilderConfig;
	}

	/**
	 * @return the extension for KeyBinder (db.con.dal.keyBuilderConfig), or null
	 */
	public static String getKeyBuilderConfig() {
		return keyBuilderConfig;
	}

	/**
	 * @return the JDBC driver class
	 */
	public static String getStdJDBCDriver() {
		return stdJDBCDriver;
	}

	/**
	 * @return the part of db.con.url before the first ':', normally "jdbc"
	 */
	public static String getDriverProtocol() {
		return driverProtocol;
	}

	/**
	 * @return the sub protocol of db.con.url, for example "mariadb"
	 */
	public static String getDriverSubProtocol() {
		return driverSubProtocol;
	}

	/**
	 * @return the rest of db.con.url, for example "//127.0.0.1:3306/"
	 */
	public static String getSource() {
		if (dbType == 2 && source.startsWith("@"))
			return source.substring(1);
		return source;
	}

	public static String getUser() {
		return user;
	}

	public static String getPwd() {
		return pwd;
	}

	/**
	 * @return db.con.dal.statistics; above 0 statement statistics are collected (default 0)
	 */
	public static int getDALStatistics() {
		return dalStatistics;
	}

	/**
	 * @return a new list of the Integer column codes (DALStat) of the statistics file,
	 *         db.con.dal.statFields; empty means all
	 */
	public static ArrayList getStatFields() {
		int[] codes = parseInts(statFields);
		ArrayList list = new ArrayList();
		for (int i = 0; i < codes.length; i++)
			list.add(new Integer(codes[i]));
		return list;
	}

	/**
	 * @return the column code the statistics are sorted by, db.con.dal.statSortField (default -1,
	 *         unsorted)
	 */
	public static int getStatSortField() {
		return statSortField;
	}

	/**
	 * @return DALStat.ASC or DALStat.DESC, db.con.dal.statSortOrder (default ASC)
	 */
	public static int getStatSortOrder() {
		return statSortOrder;
	}

	/**
	 * @return the folder of the statistics file, db.con.dal.statLogPath (default the log path)
	 */
	public static String getStatLogPath() {
		return statLogPath;
	}

	/**
	 * @return the start of the statistics file name, db.con.dal.statFileName (default "DALStat")
	 */
	public static String getStatFileName() {
		return statFileName;
	}

	/**
	 * @return the order of the WHERE clauses, db.con.dal.keyOrder: 1 key, 2 position, 3 scan,
	 *         4 select/omit (default 1,2,3,4)
	 */
	public static int[] getKeyOrder() {
		return keyOrder;
	}

	/**
	 * @return KeyBuilder.POS_KEY_STD (123, default) or POS_KEY_REVERSE (321),
	 *         db.con.dal.posFieldsOrder
	 */
	public static int getPosFieldsOrder() {
		return posFieldsOrder;
	}

	/**
	 * @return db.con.dal.splitPositionKeyQuery: one subtask per position level instead of one
	 *         query with OR (default false)
	 */
	public static boolean splitPositionKeyQuery() {
		return splitPositionKeyQuery;
	}

	/**
	 * @return the number of records of one open query file fetch, db.con.dal.oqfRowSetSize
	 *         (default 100)
	 */
	public static int getOQFRowSetSize() {
		return oqfRowSetSize;
	}

	/**
	 * @return the number of statements cached per connection, db.con.dal.maxPrepStats (default
	 *         100)
	 */
	public static int getMaxNrOfPrepStats() {
		return maxNrOfPrepStats;
	}

	/**
	 * @return the number of connections of each of the two pools, db.con.dal.maxConnections
	 *         (default 50)
	 */
	public static int getMaxNrOfConnections() {
		return maxNrOfConnections;
	}

	/**
	 * @return db.con.dal.maxConnectionsConcurrent (default getMaxNrOfConnections())
	 */
	public static int getMaxNrOfConnections_concurrent() {
		return maxNrOfConnectionsConcurrent;
	}

	/**
	 * @return milliseconds to wait for a free connection, db.con.dal.waitQueueMaxWaitTime
	 *         (default 30000)
	 */
	public static long getWaitQueue_maxWaitTime() {
		return waitQueueMaxWaitTime;
	}

	/**
	 * @return the connection lookup steps after the session id, db.con.dal.lookupAlgorithm:
	 *         '1' query key, '2' session name, '3' free queue (default "3")
	 */
	public static String getLookupAlgorithm() {
		return lookupAlgorithm;
	}

	public static int getSessionLookupPartitions() {
		return sessionLookupPartitions;
	}

	public static int getSessionLookupSize() {
		return sessionLookupSize;
	}

	public static int getQueryKeyLookupPartitions() {
		return queryKeyLookupPartitions;
	}

	public static int getQueryKeyLookupSize() {
		return queryKeyLookupSize;
	}

	public static int getSessionNameLookupPartitions() {
		return sessionNameLookupPartitions;
	}

	public static int getSessionNameLookupSize() {
		return sessionNameLookupSize;
	}

	/**
	 * Field audit (FAT): the tables listed in db.con.dal.fatTables ("*" = all; default none)
	 * record the user of each change in their "changed by" field (name ending in CHID).
	 *
	 * @param table the table, with or without schema
	 * @param def its definition
	 * @return the index of the changed-by field if audit is on for the table, else -1
	 */
	public static int FATEnabled(String table, GenericDef def) {
		if (fatTables.length == 0 || table == null || def == null)
			return -1;
		String name = table.trim();
		int p = Math.max(name.lastIndexOf('.'), name.lastIndexOf('/'));
		if (p >= 0)
			name = name.substring(p + 1);
		boolean enabled = false;
		for (int i = 0; i < fatTables.length && !enabled; i++) {
			enabled = fatTables[i].equals("*") || fatTables[i].equalsIgnoreCase(name);
		}
		if (!enabled)
			return -1;
		int nrOfFields = def.getNrOfFields(0);
		for (int i = 0; i < nrOfFields; i++) {
			String field = def.getFieldName(i, 0);
			if (field != null && field.trim().toUpperCase().endsWith("CHID"))
				return i;
		}
		return -1;
	}
}
