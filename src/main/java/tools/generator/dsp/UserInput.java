package tools.generator.dsp;

import java.io.File;

import tools.generator.common.IDSConfig;

/**
 * The command-line settings of DSPGen, read by handleArgs and held for the whole run. The getters
 * for system ID, customer, file status, user and password never give null ("" when not given).
 */
public class UserInput {

	/**
	 * Directory for the generated classes, the logs and the dumps.
	 */
	public static String m_OutDir = ".";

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
	private static String version = "11";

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
		try {
			int i = 0;
			for (; i < args.length - 2; i++) {
				String option = args[i].toUpperCase();
				if (option.equals("-O"))
					m_OutDir = args[++i];
				else if (option.equals("-S"))
					syid = args[++i].toUpperCase();
				else if (option.equals("-C"))
					cuno = args[++i].toUpperCase();
				else if (option.equals("-V"))
					version = "" + Integer.parseInt(args[++i]);
				else if (option.equals("-F"))
					fileStatus = args[++i].toUpperCase();
				else if (option.equals("-L")) {
					idSchema = args[++i].toUpperCase();
					if (idSchema.endsWith("."))
						idSchema = idSchema.substring(0, idSchema.length() - 1);
				} else if (option.equals("-USER")) {
					user = args[++i];
					password = args[++i];
				} else if (option.equals("-CONFIGPATH")) {
					// The first entry, "SYID,CUNO,VERS,FSTS", also sets those four.
					configPath = args[++i].toUpperCase();
					IDSConfig first = IDSConfig.getFirstConfig(configPath);
					syid = first.syid.trim();
					cuno = first.cuno.trim();
					version = "" + Integer.parseInt(first.vers.trim());
					fileStatus = first.fsts.trim();
				} else if (option.equals("-D"))
					Const.IDS = args[++i].toUpperCase().equals("IDS");
				else if (option.equals("-LOG"))
					Const.logg = true;
				else if (option.equals("-M"))
					Const.matrixP = true;
				else if (option.equals("-DUMP"))
					Const.dumpMeta = true;
				else if (option.equals("-TIME"))
					Const.timeP = true;
				else if (option.equals("-TEST"))
					Const.testMode = true;
				else
					break;
			}
			if (i != args.length - 2 || args[i].startsWith("-") || args[i + 1].startsWith("-"))
				usage();
			// A directory of view definitions keeps its case.
			dataSource = args[i].indexOf(File.separator) == -1 ? args[i].toUpperCase() : args[i];
			pgmNames = args[i + 1].toUpperCase();
		} catch (RuntimeException e) {
			usage();
		}
	}

	/**
	 * Prints the arguments and ends the run with status 1.
	 */
	private static void usage() {
		System.out.println("usage: [-options] ODBC-source|view-definition-directory program\n"
				+ "\n"
				+ "where program is a name, a prefix ending in % or % for all, and options include:\n"
				+ "  -o dir\t\tStores generated files in the directory\n"
				+ "  -s\t\tSpecifies a system id\n"
				+ "  -c\t\tSpecifies a customer number\n"
				+ "  -v\t\tSpecifies a version number (11 default)\n"
				+ "  -f\t\tSpecifies a file status\n"
				+ "  -l\t\tSpecifies the schema of the IDS tables\n"
				+ "  -user usr pwd\tSet user and password\n"
				+ "  -configpath\tSpecifies a list of SYID,CUNO,VERS,FSTS (M04,,12,WORK;M04,,12,DELIVERY;...)\n"
				+ "  -d IDS|CASE\tIDS/CASE mode (CASE default)\n"
				+ "  -log\t\tWrites DSPGen_E.log, DSPGen_W.log and DSPGen_I.log\n"
				+ "  -m\t\tPrints the metadata matrices\n"
				+ "  -dump\t\tWrites the metadata of each program to <program>.dump\n"
				+ "  -time\t\tPrints timings\n"
				+ "  -test\t\tGenerates the display classes of the test programs");
		System.exit(1);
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
