package tools.generator.dsp;

/**
 * The command-line settings of DSPGen, read by handleArgs and held for the whole run. The getters
 * for system ID, customer, file status, user and password never give null ("" when not given).
 */
public class UserInput {

	/**
	 * Directory for the generated classes, the logs and the dumps.
	 */
	public static String m_OutDir;

	/**
	 * ODBC data source name, or the directory of the view definitions when it holds a file
	 * separator.
	 */
	private static String dataSource;

	/**
	 * Program name prefix; "%" means all programs.
	 */
	private static String pgmNames;

	private static String syid = "";

	private static String cuno = "";

	private static String fileStatus = "";

	private static String user = "";

	private static String password = "";

	/**
	 * Numeric, as text.
	 */
	private static String version;

	/**
	 * Schema of the IDS tables, without a trailing ".".
	 */
	private static String idSchema;

	/**
	 * Null when not given.
	 */
	private static String configPath;

	/**
	 * Reads the arguments into the settings above and sets the flags of Const (IDS, logg,
	 * matrixP, dumpMeta, timeP, testMode).
	 */
	public static void handleArgs(String[] args) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public static String getOutDir() {
		return m_OutDir;
	}

	public static String getDataSource() {
		return dataSource;
	}

	public static String getPgmNames() {
		return pgmNames;
	}

	public static String getSyid() {
		return syid;
	}

	public static String getCuno() {
		return cuno;
	}

	public static String getFileStatus() {
		return fileStatus;
	}

	public static String getUser() {
		return user;
	}

	public static String getPassword() {
		return password;
	}

	public static String getVersion() {
		return version;
	}

	public static String getIDSchema() {
		return idSchema;
	}

	public static String getConfigPath() {
		return configPath;
	}
}
