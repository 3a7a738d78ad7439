/*
 * Generates Java source files for database tables from metadata. main parses the command line with
 * handleArgs, which fills instance fields, the static flags of this class and fields of Constants
 * and Tables. It then selects the matching tables, builds a MetaDataXML or MetaDataIDS reader and
 * creates the output directories. For each table it reloads the metadata, has buildClass fill an
 * Interface with text from Format, and writes the data and definition texts, plus an optional old
 * definition, through saveToFile. Failures are tracked in the static ERROR flags here and in
 * Constants, which are reset for every table, and the number of failed tables becomes the process
 * exit code.
 */
package tools.generator.db;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class GenMDB {
	/**
	 * Root output directory set by -O. Files go into its "dta" and "def" subfolders unless -O1 and
	 * -O2 are both given, in which case makeDirectories overwrites it with outDir1.
	 */
	private String outDir = "";
	/**
	 * Directory for data files from -O1, with any trailing slash removed. It is used only when
	 * outDir2 is also set.
	 */
	private String outDir1 = "";
	/**
	 * Directory for definition files from -O2. makeDirectories creates it with a single mkdir, so
	 * its parent must already exist.
	 */
	private String outDir2 = "";
	/**
	 * Target directory for old definition files, set by -OLD. main replaces it with outDir when it
	 * is still empty at save time.
	 */
	private String outDirOLD = "";
	/**
	 * Table selector handed to Tables.setTables. It can be a name prefix, "%" for all tables, or
	 * an expanded range of LIKE conditions.
	 */
	private String metaTableNamePF = "";
	/**
	 * Taken from the second-to-last argument and upper-cased. handleArgs exits when it is still
	 * empty after parsing.
	 */
	String database = "";
	private MDBLogg logg;
	private MetaData thisMeta;
	private Tables chosenTables; // Contains a list of all files in sourceTables
									// which will create an interface
	private static boolean IDS = false;
	/**
	 * True when reloading or building the current table failed. main clears it before each table.
	 */
	public static boolean ERROR = false;
	/**
	 * Set by -DEF: buildClass skips the data placeholders and main writes no data file.
	 */
	public static boolean onlyDef = false;
	/**
	 * Set by -DTA: buildClass skips the definition placeholders and main writes no definition
	 * file.
	 */
	public static boolean onlyDta = false;
	/**
	 * Set by -CREATEVIEW. main then writes one view text and returns without running the table
	 * loop.
	 */
	public static boolean CreateView = false;

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/SP_1.2.5/1 $";

	/**
	 * The JDBC driver class is loaded by name before anything else runs. If it is missing, the
	 * process prints the usage text and exits with status 1.
	 */
	public GenMDB() {
		try {
			Class.forName(Constants.jdbcdriver);
		} catch (ClassNotFoundException error) {
			System.out.println("ERROR: Vital class, " + Constants.jdbcdriver
					+ ", not found.");
			System.out.println(error);
			usage();
			System.exit(1);
		}

	} // end constructor

	/**
	 * Path creation splits on backslashes and creates each prefix in turn. For example,
	 * "out\\gen\\x" creates "out", then "out\\gen", then "out\\gen\\x". A path without backslashes
	 * is a single token and goes to mkdir whole. Must run after handleArgs, because it reads the
	 * directory fields that handleArgs sets.
	 */
	public void makeDirectories() {
		// Below variables are defined outside the if statement below.
		File oldFile = null;
		File dtaFile = null;
		File defFile = null;
		// This reads CREATE_OLD_DEF_ORIGINAL, which main copies into CREATE_OLD_DEF only inside
		// the per-table loop that runs after this method.
		if (Constants.CREATE_OLD_DEF_ORIGINAL) {
			StringBuffer path = new StringBuffer();
			// Builds the -OLD directory tree one level at a time so that missing parents are
			// created first.
			StringTokenizer ts = new StringTokenizer(outDirOLD, "\\");
			while (ts.hasMoreElements()) {
				path.append(ts.nextToken());
				File folder = new File(path.toString());
				if (!folder.exists())
					folder.mkdir();
				path.append("\\");
			}
			oldFile = new File(outDirOLD);
		}

		// With both -O1 and -O2, only the outDir1 tree is built level by level. outDir then takes
		// outDir1, so later messages and error files refer to the data directory.
		if (!outDir1.equals("") && !outDir2.equals("")) {

			StringBuffer path = new StringBuffer();
			StringTokenizer ts = new StringTokenizer(outDir1, "\\");
			while (ts.hasMoreElements()) {
				path.append(ts.nextToken());
				File folder = new File(path.toString());
				if (!folder.exists())
					folder.mkdir();
				path.append("\\");
			}

			dtaFile = new File(outDir1);
			defFile = new File(outDir2);
			outDir = outDir1;

		} else if (outDir.equals("")) {
			dtaFile = new File("dta");
			defFile = new File("def");
		} else {

			// A plain -O directory is built level by level, and then the two subfolders are
			// created under it.
			StringBuffer path = new StringBuffer();
			StringTokenizer ts = new StringTokenizer(outDir, "\\");
			while (ts.hasMoreElements()) {
				path.append(ts.nextToken());
				File folder = new File(path.toString());
				if (!folder.exists())
					folder.mkdir();
				path.append("\\");
			}
			dtaFile = new File(outDir, "dta");
			defFile = new File(outDir, "def");
		}

		if (Constants.PrintOnScreen) {
			System.out.println("outdir: " + outDir);
		}

		// mkdir creates only the last level. A failure prints the usage text and ends the process
		// with status 1.
		if (!dtaFile.exists()) {
			if (!dtaFile.mkdir()) {
				System.out.println("Not a valid source name ("
						+ dtaFile.toString() + ")");
				usage();

				System.exit(1);
			}
		}
		if (!defFile.exists()) {
			if (!defFile.mkdir()) {
				System.out.println("Not a valid source name ("
						+ defFile.toString() + ")");
				usage();

				System.exit(1);
			}
		}

	}

	/**
	 * The target is chosen from prefix and old. An empty prefix means the data file and any other
	 * prefix means the definition file, named prefix plus filename. For example, if getProc00
	 * gives "X", the data goes to outDir + "/dta/X.java" and the definition with prefix "d" goes
	 * to outDir + "/def/dX.java".
	 */
	public void saveToFile(String createdClass, MetaData thisMeta, String prefix, boolean old) {
		FileWriter fw = null;
		PrintWriter out = null;
	
		String filename = Format.getProc00(thisMeta) + ".java";

		// The "createview" prefix replaces the file name, clears the prefix and sets both split
		// directories. The text therefore takes the split-directory data branch and is written to
		// "c:/" + "/" + "temp\\createview.txt". These field changes persist, but main returns
		// right after this call.
		if (prefix.equals("createview")) {
			filename = "temp\\createview.txt";
			prefix="";
			outDir1 = "c:/";
			outDir2 = "c:/";
		}

		// Old definitions go to outDirOLD. An IOException in this branch only prints a stack trace
		// and does not end the process.
		if(old && !outDirOLD.equals("")) {
			try {
				// For the data file, an existing file is deleted before it is opened. With a
				// prefix, FileWriter truncates the existing file.
				if (prefix.equals("")) {
					File f = new File(outDirOLD + "/" + prefix + filename);
					if (f.exists())
						f.delete();
					fw = new FileWriter(f);
				} else
					fw = new FileWriter(outDirOLD + "/" + prefix + filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// Split directories apply only when both are set. Data files go to outDir1 and
				// prefixed files to outDir2.
				if (!outDir1.equals("") && !outDir2.equals("")) {
					if (prefix.equals("")) {
						File f = new File(outDir1 + "/" + prefix + filename);
						if (f.exists())
							f.delete();
						fw = new FileWriter(f);
					} else
						fw = new FileWriter(outDir2 + "/" + prefix + filename);
				} else {
					if (prefix.equals("")) {
						File f = new File(outDir + "/dta/" + prefix + filename);
						if (f.exists())
							f.delete();
						fw = new FileWriter(f);
					} else
						fw = new FileWriter(outDir + "/def/" + prefix + filename);
				}
				if (Constants.PrintOnScreen) {
				}
			} catch (IOException e) {
				// A file that cannot be opened is logged as a warning, printed as an error, and
				// ends the process with status 1.
				logg.Wprintln("WARNING:  File open error: " + e);
				logg.Wprintln("\tFile " + outDir
						+ Format.getProc00(thisMeta)
						+ ".java may not have been created");
				System.out.println("ERROR: File open error: " + e);
				e.printStackTrace();
				usage();
	
				System.exit(1);
			}
		}		
		// Closing the PrintWriter also flushes and closes the underlying FileWriter.
		out = new PrintWriter(fw);
		out.print(createdClass);
		out.close();

	}

	/**
	 * Writes every metadata table to the log in the same layout that buildClass prints under -W.
	 * Each table is read row by row until column 0 returns null. Fixed column counts are used: 7
	 * for LF, 6 for select/omit, 18 for PF, 6 for JF and 18 for each multi-file row. The header
	 * lines depend on IDS.
	 */
	public void loggMetaData(MetaData thisMeta){
		logg.loggMetaData("%%%%%%LF%%%%%%%\n");
		if (IDS) {
			logg.loggMetaData("FXVIEW, FXFLDI ,FXINDX, FXUNIQ, FXKEYN, FXJOIN, FRRFCT\n");
		} else {
			logg.loggMetaData("APFILE%APKEYF%APKSEQ%APUNIQ%APJOIN%APNOSCO\n");
		}
		int row = 0;
		int k = 0;
		// An empty LF table prints only its header, because row 0 already returns null.
		while (thisMeta.getMLF(row, 0) != null) {
			logg.loggMetaData("    ");
			for (k = 0; k < 7; k++) {
				logg.loggMetaData(thisMeta.getMLF(row, k) + "  ");
			}
			logg.loggMetaData("\n");
			row++;
		}
		logg.loggMetaData("%%%%%%SelectOmit%%%%%%%\n");
		if (IDS) {
			logg.loggMetaData("SLVIEW, SLMSEQ, SLPROP, SLRULE, SLSVAL, SLFLDI\n");
		} else {
			logg.loggMetaData("SOFILE\tSOPJVL\tSORULE\tSOCOMP\tSOVALU\tSOFLD\n");
		}
		row = 0;
		while (thisMeta.getMSO(row, 0) != null) {
			logg.loggMetaData("    ");
			for (k = 0; k < 6; k++) {
				logg.loggMetaData(thisMeta.getMSO(row, k) + "\t");
			}
			logg.loggMetaData("\n");
			row++;
		}

		logg.loggMetaData("%%%%%%PF%%%%%%%\n");
		if (IDS)
			logg
					.loggMetaData("JLFILE, JLFLDI, JLFLDT, JLFLDB, JLFLDD, JLFLDP, JLRFMT, JLSCHE, JLMSEQ, JLRFIL, JLRFLD, JLMAST, JLMSI5\n");
		else
			logg
					.loggMetaData("DHFLDI%DHFLDT%DHFLDB%DHFLDD%DHFLDP%DHRFMT%DHSRCL%DHFOBO%JAVATYPE%FLDISufix\n");
		row = 0;
		logg.loggMetaData("In buildClass\n");
		while (thisMeta.getMPF(row, 0) != null) {
			logg.loggMetaData("    ");
			for (k = 0; k < 18; k++) {
				logg.loggMetaData(thisMeta.getMPF(row, k) + "  ");
			}
			logg.loggMetaData("\n");
			row++;
		}
		logg.loggMetaData("%%%%%%JF%%%%%%%\n");
		if (IDS) {
			logg.loggMetaData("FXVIEW, FXFLDI ,FXINDX, FXUNIQ, FXKEYN, FXJOIN, FRRFCT\n");
		} else {
			logg.loggMetaData("APFILE%APKEYF%APKSEQ%APUNIQ\n");
		}
		row = 0;
		k = 0;
		// The JF rows are dumped only when a second multi-file depth exists, that is, when depth 1
		// has a row 0.
		if (thisMeta.getMultFile(1, 0, 0) != null) {
			while (thisMeta.getMJF(row, 0) != null) {
				logg.loggMetaData("    ");
				for (k = 0; k < 6; k++) {
					logg.loggMetaData(thisMeta.getMJF(row, k) + "  ");
				}
				logg.loggMetaData("\n");
				row++;
			}
		}

		logg.loggMetaData("%%%%%%JOIN%%%%%%%\n");
		if (IDS) {
			logg.loggMetaData("KKVIEW, KKJFLE, KKFILE, KKFLDI, KKJFLE, KKJFLD\n");
		} else {
			logg.loggMetaData("DHFLDI%DHFLDT%DHFLDB%DHFLDD%DHFLDP%DHRFMT%DHSRCL%DHFOBO%JAVATYPE%FLDISufix\n");
		}

		row = 0;
		int depth = 0;
		// The outer loop stops at the first depth whose row 0 is null, and the inner loop stops at
		// the first null row. "New depth" is logged after each depth, so two depths produce "New
		// depth: 1" and then "New depth: 2".
		while (thisMeta.getMultFile(depth, 0, 0) != null) {
			row = 0;
			while (thisMeta.getMultFile(depth, row, 0) != null) {
				logg.loggMetaData("    ");
				for (k = 0; k < 18; k++) {
					logg.loggMetaData(thisMeta.getMultFile(depth, row, k) + "  ");
				}
				logg.loggMetaData("\n");
				row++;
			}
			depth++;
			logg.loggMetaData("New depth: " + depth + "\n");
		}
		
	}


	/**
	 * Under -W, prints the metadata to the console in the loggMetaData layout. It then stores
	 * Format output in the Interface under tag keys, each paired with the Format method of the
	 * same number. %90 and %92 are set as both definition and data values.
	 */
	public void buildClass(MetaData thisMeta, Interface thisInterface) {
		if (Constants.PrintOnScreen) {
			System.out.println("%%%%%%LF%%%%%%%");
			if (IDS) {
				System.out
						.println("FXVIEW, FXFLDI ,FXINDX, FXUNIQ, FXKEYN, FXJOIN, FRRFCT");
			} else {
				System.out
						.println("APFILE%APKEYF%APKSEQ%APUNIQ%APJOIN%APNOSCO");
			}
			int row = 0;
			int k = 0;
			while (thisMeta.getMLF(row, 0) != null) {
				System.out.print("    ");
				for (k = 0; k < 7; k++) {
					System.out.print(thisMeta.getMLF(row, k) + "  ");
				}
				System.out.println("");
				row++;
			}
			System.out.println("%%%%%%SelectOmit%%%%%%%");
			if (IDS) {
				System.out
						.println("SLVIEW, SLMSEQ, SLPROP, SLRULE, SLSVAL, SLFLDI");
			} else {
				System.out
						.println("SOFILE\tSOPJVL\tSORULE\tSOCOMP\tSOVALU\tSOFLD");
			}
			row = 0;
			while (thisMeta.getMSO(row, 0) != null) {
				System.out.print("    ");
				for (k = 0; k < 6; k++) {
					System.out.print(thisMeta.getMSO(row, k) + "\t");
				}
				System.out.println("");
				row++;
			}

			System.out.println("%%%%%%PF%%%%%%%");
			if (IDS)
				System.out
						.println("JLFILE, JLFLDI, JLFLDT, JLFLDB, JLFLDD, JLFLDP, JLRFMT, JLSCHE, JLMSEQ, JLRFIL, JLRFLD, JLMAST, JLMSI5");
			else
				System.out
						.println("DHFLDI%DHFLDT%DHFLDB%DHFLDD%DHFLDP%DHRFMT%DHSRCL%DHFOBO%JAVATYPE%FLDISufix");
			row = 0;
			System.out.println("In buildClass");
			while (thisMeta.getMPF(row, 0) != null) {
				System.out.print("    ");
				for (k = 0; k < 18; k++) {
					System.out.print(thisMeta.getMPF(row, k) + "  ");
				}
				System.out.println("");
				row++;
			}
			System.out.println("%%%%%%JF%%%%%%%");
			if (IDS) {
				System.out
						.println("FXVIEW, FXFLDI ,FXINDX, FXUNIQ, FXKEYN, FXJOIN, FRRFCT");
			} else {
				System.out.println("APFILE%APKEYF%APKSEQ%APUNIQ");
			}
			row = 0;
			k = 0;
			if (thisMeta.getMultFile(1, 0, 0) != null) {
				while (thisMeta.getMJF(row, 0) != null) {
					System.out.print("    ");
					for (k = 0; k < 6; k++) {
						System.out.print(thisMeta.getMJF(row, k) + "  ");
					}
					System.out.println("");
					row++;
				}
			}
			System.out.println("%%%%%%JOIN%%%%%%%");
			if (IDS)
				System.out
						.println("KKVIEW, KKJFLE, KKFILE, KKFLDI, KKJFLE, KKJFLD");
			else
				System.out
						.println("DHFLDI%DHFLDT%DHFLDB%DHFLDD%DHFLDP%DHRFMT%DHSRCL%DHFOBO%JAVATYPE%FLDISufix");
			row = 0;
			int depth = 0;
			while (thisMeta.getMultFile(depth, 0, 0) != null) {
				row = 0;
				while (thisMeta.getMultFile(depth, row, 0) != null) {
					System.out.print("    ");
					for (k = 0; k < 18; k++) {
						System.out.print(thisMeta.getMultFile(depth, row, k) + "  ");
					}
					System.out.println("");
					row++;
				}
				depth++;
				System.out.println("New depth: " + depth);
			}

		}

		// Definition placeholders are filled unless -DTA was given.
		if (!onlyDta) {
			thisInterface.setDef("%10", Format.getProc10(thisMeta));
			thisInterface.setDef("%20", Format.getProc20(thisMeta));
			thisInterface.setDef("%22", Format.getProc22(thisMeta));
			thisInterface.setDef("%23", Format.getProc23(thisMeta));
			thisInterface.setDef("%24", Format.getProc24(thisMeta));
			thisInterface.setDef("%82", Format.getProc82(thisMeta));
			thisInterface.setDef("%25", Format.getProc25(thisMeta));
			thisInterface.setDef("%30", Format.getProc30(thisMeta));
			thisInterface.setDef("%90", Format.getProc90(thisMeta));
			thisInterface.setDef("%91", Format.getProc91(thisMeta));
			thisInterface.setDef("%92", Format.getProc92(thisMeta));
			thisInterface.setDef("%35", Format.getProc35(thisMeta));
			thisInterface.setDef("%40", Format.getProc40(thisMeta));
			thisInterface.setDef("%50", Format.getProc50(thisMeta));
			thisInterface.setDef("%69", Format.getProc69(thisMeta));
			thisInterface.setDef("%60", Format.getProc60(thisMeta));
			thisInterface.setDef("%61", Format.getProc61(thisMeta));
			thisInterface.setDef("%62", Format.getProc62(thisMeta));
			thisInterface.setDef("%63", Format.getProc63(thisMeta));
			thisInterface.setDef("%65", Format.getProc65(thisMeta));
			thisInterface.setDef("%68", Format.getProc68(thisMeta));
			thisInterface.setDef("%75", Format.getProc75(thisMeta));
			thisInterface.setDef("%78", Format.getProc78(thisMeta));
		}

		// Data placeholders are filled unless -DEF was given.
		if (!onlyDef) {
			thisInterface.setData("%70", Format.getProc70(thisMeta));
			thisInterface.setData("%80", Format.getProc80(thisMeta));
			thisInterface.setData("%90", Format.getProc90(thisMeta));
			thisInterface.setData("%92", Format.getProc92(thisMeta));
			thisInterface.setData("%99", Format.getProc99(thisMeta));
			thisInterface.setData("%100", Format.getProc100(thisMeta));
			thisInterface.setData("%110", Format.getProc110(thisMeta));
			thisInterface.setData("%120", Format.getProc120(thisMeta));
			thisInterface.setData("%130", Format.getProc130(thisMeta));
			thisInterface.setData("%140", Format.getProc140(thisMeta));
			thisInterface.setData("%143", Format.getProc143(thisMeta));
			thisInterface.setData("%150", Format.getProc150(thisMeta));
			thisInterface.setData("%160", Format.getProc160(thisMeta));
			thisInterface.setData("%170", Format.getProc170(thisMeta));
			thisInterface.setData("%175", Format.getProc175(thisMeta));
			thisInterface.setData("%180", Format.getProc180(thisMeta));
			thisInterface.setData("%190", Format.getProc190(thisMeta));
			thisInterface.setData("%200", Format.getProc200(thisMeta));
			thisInterface.setData("%210", Format.getProc210(thisMeta));
			thisInterface.setData("%215", Format.getProc215(thisMeta));
			thisInterface.setData("%220", Format.getProc220(thisMeta));
			thisInterface.setData("%230", Format.getProc230(thisMeta));
			thisInterface.setData("%240", Format.getProc240(thisMeta));
			thisInterface.setData("%250", Format.getProc250(thisMeta));
			thisInterface.setData("%260", Format.getProc260(thisMeta));
			thisInterface.setData("%270", Format.getProc270(thisMeta));
			thisInterface.setData("%280", Format.getProc280(thisMeta));
			thisInterface.setData("%285", Format.getProc285(thisMeta));
			thisInterface.setData("%290", Format.getProc290(thisMeta));
			thisInterface.setData("%300", Format.getProc300(thisMeta));
			thisInterface.setData("%310", Format.getProc310(thisMeta));
		}
		// Reads the per-table copy that main restores from CREATE_OLD_DEF_ORIGINAL, which -OLD
		// sets. The old-definition buffer is created before its two values are stored.
		if (Constants.CREATE_OLD_DEF) {
			thisInterface.createOldDef();
			thisInterface.setOldDef("%37", Format.getProc37(thisMeta));
			thisInterface.setOldDef("%38", Format.getProc38(thisMeta));
		}
	}// end buildClass

	/**
	 * Prints help text only. Every caller that needs to stop exits on its own, mostly with status
	 * 1.
	 */
	public static void usage() {
		System.out
				.println("usage: [-options] ODBC-source name_of_metadata_table\n"
						+ "\n"
						+ "usage: -xml [-options] destination-path name_of_table\n"
						+ "\n"
						+ "where options include:\n"
						+ "  -def\tgenerate only def-file\n"
						+ "  -dta\tgenerate only dta-file\n"
						+ "  -o\tStores generated files in the directory\n"
						+ "  -o1\tStores generated 'dta' files in the directory\n"
						+ "  -o2\tStores generated 'def' files in the directory\n"
						+ "  -user username password\tSet user and password.\n"
						+ "  -t\tGenerate files in test mode\n"
						+ "  -w\tWrite debug data while generating\n"
						+ "  -c\tSpecifies a customer number\n"
						+ "  -s\tSpecifies a system id number\n"
						+ "  -v\tSpecifies a version number (11 default)\n"
						+ "  -f\tSpecifies a file status (WORK default)\n"
						+ "  -l\tSpecifies a schema in the IDS db (ends with .)\n"
						+ "  -d [IDS|CASE]\tIDS/CASE mode (CASE default)\n"
						+ "\n"
						+ "  -comment comment\tA comment generated in the def-file.\n"
						+"\n"
						+ "  -configpath\tSpecifies a list of SYID,CUNO,VERS,FSTS\n"
						+ "\t\t(M04,,12,WORK;M04,,12,DELIVERY;...)"
						+ "\n"
						+ "\n"
						+ "where name_of_metadata_table includes:\n"
						+ "  %\tGenerates all files.\n"
						+ "  d--h\tGenerates all files between d and h");

	}

	/**
	 * Makes two passes. The first upper-cases the arguments; the second dispatches each option on
	 * its second character and advances i past the values the option consumes. The first argument
	 * that is not an option makes the code read the database and table pattern from the last two
	 * arguments. The method always returns true, and invalid input ends the process with status 1.
	 */
	private boolean handleArgs(String[] arguments) {
		// IDS and OSS are cleared here so that only an explicit -D option turns them on.
		IDS = false;
		Constants.OSS = false;
		for (int i = 0; i < arguments.length; i++) {
			// Every argument is upper-cased in place, so the caller's array changes too. The two
			// values after -USER or -CREATEVIEW are skipped here so user and password keep their case.
			arguments[i] = arguments[i].toUpperCase();
			// -USER and -CREATEVIEW must be followed by two values. Otherwise the next option is
			// skipped here and not upper-cased.
			if(arguments[i].equals("-USER") || arguments[i].equals("-CREATEVIEW")) {
				i+=2;
			}
		}
		// Set by -SENDTO_GENERATE. It then no longer requires the last argument to be a table
		// name, because that argument was already used for the path.
		boolean SENDTO_GENERATE = false;
		if (arguments.length > 0) {
			for (int i = 0; i < arguments.length; i++) {
				if (arguments[i].charAt(0) == '-') {
					// Options are told apart by their second character. For example, -O, -O1, -O2,
					// -OLD and -OVRDBLF all reach case 'O' and are then split by their full text.
					switch (arguments[i].charAt(1)) {
					case 'C':
						if(arguments[i].equals("-COMMENT")) {
							Constants.comment=arguments[i + 1];
							i++;
						} else if(arguments[i].equals("-CONFIGPATH")) {
							// Example: "M04,,12,WORK;..." finds ",," at index 3 and appends "M04,
							// ", then resumes at index 4. No further ",," is found, so the rest is
							// appended, giving "M04, ,12,WORK;...".
							Constants.configPath = arguments[i + 1].trim();
							String newCP = "";
							int index = 0;
							int tempIndex;
							// Empty customer numbers (",,") become ", ," so the tokenizer keeps them
							while(index >= 0) {
								tempIndex = Constants.configPath.indexOf(",,", index);
								if(tempIndex < 0) {
									String cp = Constants.configPath.substring(index);
									newCP = newCP + cp;
									System.out.println(newCP +":"+index);
									break;
								}
								String cp = Constants.configPath.substring(index, tempIndex);
								newCP = newCP + cp + ", ";
								System.out.println(newCP +":"+index);
								index = tempIndex+1;
							}
							Constants.configPath = newCP;
							// Only the first entry, up to the first ';', supplies the four
							// selectors. Each nextElement call expects four comma-separated tokens
							// to be present.
							String firstConfig = Constants.configPath.substring(0, Constants.configPath.indexOf(";"));
							System.out.println("str=" +firstConfig);
							StringTokenizer configTokens = new StringTokenizer(firstConfig, ",");
		                  	if(configTokens.hasMoreElements()) {
		                  		chosenTables.setSyid((String) configTokens.nextElement()); 
		                     	chosenTables.setCono((String) configTokens.nextElement()); 
		                     	chosenTables.setVers((String) configTokens.nextElement());
		                     	chosenTables.setFsts((String) configTokens.nextElement());
		                  	}
		                  System.out.println("Constants.configPath=" +Constants.configPath);
		                  i++;
						}
						else if(arguments[i].equals("-CREATEVIEW")) {
							CreateView = true;
							StringBuffer user_temp = new StringBuffer();
							StringTokenizer ts = new StringTokenizer(
									arguments[i + 1], "'");
							while (ts.hasMoreElements()) {
								user_temp.append(ts.nextToken());
							}
							Constants.createViewUser = user_temp.toString();

							StringBuffer pwd_temp = new StringBuffer();
							StringTokenizer ts2 = new StringTokenizer(
									arguments[i + 2], "'");
							while (ts2.hasMoreElements()) {
								pwd_temp.append(ts2.nextToken());
							}
							Constants.createViewPwd = pwd_temp.toString();
							i += 2;
							System.out.println("arguments.length=" + arguments.length + " i=" + i);
							// Continues only if more than four arguments follow the password. For
							// the separator, a quoted value such as "'.'" yields its second
							// character '.', and a bare value yields its first character.
							if (i < arguments.length - 4
									&& arguments[i + 1].charAt(0) != '-') {
								System.out.println("arguments[i+1].length()=" + arguments[i
										+ 1].length());
								if (arguments[i + 1].length() > 1) {
									Constants.viewSeparator = arguments[i + 1]
											.charAt(1);
								} else {
									Constants.viewSeparator = arguments[i + 1]
											.charAt(0);
								}
								i++;
								// The library list and the view database are read only when the
								// next argument is not an option. Both are taken together.
								if (arguments[i + 1].charAt(0) != '-') {
									Constants.libraryList = arguments[i+1];
									i++;
									Constants.createViewDatabase = arguments[i+1];
									i++;
								}
							} else {
								usage();
								System.exit(1);
							}
							
						} else {
							// Plain -C takes the customer number. Quotes are stripped and the
							// value is upper-cased. Any other -C... option, or a missing value,
							// prints usage and exits.
							if (arguments[i + 1].charAt(0) != '-'
									&& arguments[i].length() == 2) {
								StringBuffer cuno_temp = new StringBuffer();
								StringTokenizer ts = new StringTokenizer(
										arguments[i + 1], "'");
								while (ts.hasMoreElements()) {
									cuno_temp.append(ts.nextToken());
								}
								chosenTables
										.setCono(cuno_temp.toString().toUpperCase());
								i++;
								System.out.println("cuno = "
										+ chosenTables.getCono());
							} else {
								usage();
	
								System.exit(1);
							}
						}
						break;
	
					case 'D':
						// Longer -D options other than -DEF and -DTA are ignored without a
						// message.
						if (arguments[i].length() > 2) {
							if (arguments[i].equals("-DEF")) {
								System.out.println("Genarate only DEF");
								onlyDef = true;
							} else if (arguments[i].equals("-DTA")) {
								System.out.println("Generate only DTA");
								onlyDta = true;
							}
						} else {
							// "-D IDS" and "-D OSS" pick those modes. Any other value clears both
							// flags, which is the CASE mode described in usage.
							if (arguments[i + 1].charAt(0) != '-') {
								if (arguments[i + 1].substring(0,
										arguments[i + 1].length()).equals("IDS")) {
									IDS = true;
									System.out.println("IDS mode.");
								} else if (arguments[i + 1].substring(0,
										arguments[i + 1].length()).equals("OSS")) {
									IDS = false;
									Constants.OSS = true;
									System.out.println("OSS mode.");
								}
								else {
									IDS = false;
									Constants.OSS = false;
								}
								i++;
							} else {
								usage();
								System.exit(1);
							}
						}
						break;
	
					case 'F':
						if (arguments[i + 1].charAt(0) != '-') {
							chosenTables.setFsts(arguments[i + 1]
									.substring(0, arguments[i + 1].length())
									.toUpperCase());
							System.out.println("fsts = "
									+ chosenTables.getFsts());
							i++;
						} else {
							usage();
							System.exit(1);
						}
						break;
					
					case 'H':
						Constants.AlwaysHighPreformance = true;
						System.out.println("always high preformance");
						break;						
						
					case 'L':
						if (arguments[i + 1].charAt(0) != '-') {
							chosenTables.setIdsschema(arguments[i + 1]
									.substring(0, arguments[i + 1].length()).toUpperCase());
							System.out.println("ids schema = "
									+ chosenTables.getIdsschema());
							i++;
						} else {
							usage();
							System.exit(1);
						}
						break;
						
					case 'O':
						if (arguments[i].equals("-OVRDBLF")) {
							if (arguments[i + 1].equals("ON")) {
								Constants.OVRDBF_LF = true;
								i++;
							} else if (arguments[i + 1].equals("OFF")) {
								Constants.OVRDBF_LF = false;
								i++;
							}
							else {
								usage();
								System.exit(1);
							}						
						}
						else if (arguments[i].equals("-OLD")) {
							if (arguments[i + 1].charAt(0) != '-' && arguments[i + 2].charAt(0) != '-') {
								Constants.OLDSource = arguments[i + 1].substring(0, arguments[i + 1].length());
								outDirOLD = arguments[i + 2].substring(0, arguments[i + 2].length());
								// The trailing separator is removed so that saveToFile's "/" join
								// gives exactly one separator. For example, "out\\" becomes "out".
								if (outDirOLD.endsWith("/") || outDirOLD.endsWith("\\"))
									outDirOLD = outDirOLD.substring(0, outDirOLD.length() - 1);
								Constants.CREATE_OLD_DEF_ORIGINAL = true;
								System.out.println("old file(s) in " + outDirOLD);
								i+=2;
							}
							else {
								usage();
								System.exit(1);
							}						
						}
						else if (arguments[i].length() > 2) {
							if (arguments[i].charAt(2) == '1') {
								if (arguments[i + 1].charAt(0) != '-') {
									outDir1 = arguments[i + 1].substring(0, arguments[i + 1].length());
									if (outDir1.endsWith("/") || outDir1.endsWith("\\"))
										outDir1 = outDir1.substring(0, outDir1.length() - 1);
									System.out.println("dta file(s) in " + outDir1);
									i++;
								} else {
									usage();
									System.exit(1);
								}
							} else if (arguments[i].charAt(2) == '2') {
								if (arguments[i + 1].charAt(0) != '-') {
									outDir2 = arguments[i + 1].substring(0, arguments[i + 1].length());
									if (outDir2.endsWith("/") || outDir2.endsWith("\\"))
										outDir2 = outDir2.substring(0, outDir2.length() - 1);
									System.out.println("def file(s) in " + outDir2);
									i++;
								} else {
									usage();
									System.exit(1);
								}
							} else {
								usage();
								System.exit(1);
							}
						} else {
							if (arguments[i + 1].charAt(0) != '-') {
								outDir = arguments[i + 1].substring(0,
										arguments[i + 1].length());
								i++;
							} else {
								usage();
								System.exit(1);
							}
						}
						break;
	
					case 'P':
						Constants.POOLING = true;
						System.out.println("Generates use of MvxPool");
						break;
	
					// For -RR and -RK, the value OFF disables the feature and any other value
					// enables it. Every option starting with -R consumes the next argument, even
					// when it matches neither name.
					case 'R':						
							if (arguments[i].equals("-RR")) {
								if (arguments[i + 1].equals("OFF")) {
									Constants.generateRR = false;
								}
								else Constants.generateRR = true;
							}
							if (arguments[i].equals("-RK")) {
								if (arguments[i + 1].equals("OFF")) {
									Constants.reuseKeys = false;
								}
								else Constants.reuseKeys = true;
							}
							i++;
						
						break;
	
					case 'S':	
					
						// The output root and table name are cut from the last argument at fixed
						// offsets. For a 30-character argument, outDir is characters 0 to 12 and
						// the name is characters 18 to 23.
						if (arguments[i].equals("-SENDTO_GENERATE")) {
							SENDTO_GENERATE = true;
							System.out.println(arguments[arguments.length-1]);
							outDir = arguments[arguments.length-1].substring(0,arguments[arguments.length-1].length()-17);
							metaTableNamePF = arguments[arguments.length-1].substring(arguments[arguments.length-1].length()-12,arguments[arguments.length-1].length()-6);
							System.out.println("dta and def file(s) in "+outDir+"\\def and "+outDir+"\\dta");
							System.out.println(metaTableNamePF);
							i++;
						} else {
							// Plain -S takes the system id. Quotes are stripped and the value is
							// upper-cased.
							if (arguments[i + 1]!=null && arguments[i + 1].charAt(0) != '-') {
								StringBuffer id_temp = new StringBuffer();
								StringTokenizer ts = new StringTokenizer(
										arguments[i + 1], "'");
								while (ts.hasMoreElements()) {
									id_temp.append(ts.nextToken());
								}
								chosenTables.setSyid(id_temp.toString().toUpperCase());
								i++;
								System.out.println("syid = "
										+ chosenTables.getSyid());
							} else {
								usage();
								System.exit(1);
							}
						}
						break;
	
					case 'T':
						Constants.TESTMODE = true;
						System.out.println("generating in test mode");
						break;
	
					case 'U':
						// The same user and password are stored for both the normal and the IDS
						// connection settings.
						if (arguments[i].equals("-USER")) {
							StringBuffer user_temp = new StringBuffer();
							StringTokenizer ts = new StringTokenizer(
									arguments[i + 1], "'");
							while (ts.hasMoreElements()) {
								user_temp.append(ts.nextToken());
							}
							Constants.user = user_temp.toString();
							Constants.userIDS = user_temp.toString();

							StringBuffer pwd_temp = new StringBuffer();
							StringTokenizer ts2 = new StringTokenizer(
									arguments[i + 2], "'");
							while (ts2.hasMoreElements()) {
								pwd_temp.append(ts2.nextToken());
							}
							Constants.password = pwd_temp.toString();
	
							Constants.passwordIDS = pwd_temp.toString();
							i += 2;
						}
						break;
					case 'V':			
						// -VERSION prefixes the value and "_" to versionString. Any other -V
						// option sets the table version and copies it to versionNumber.
						if (arguments[i].equals("-VERSION")) {								
							Constants.versionString  = arguments[i + 1] + "_"+ Constants.versionString ;
							i++;						
						} else {
							if (arguments[i + 1].charAt(0) != '-') {
								chosenTables.setVers(arguments[i + 1]
										.substring(0, arguments[i + 1].length()).toUpperCase());
								Constants.versionNumber = chosenTables.getVers();
								System.out.println("vers = "
										+ chosenTables.getVers());
								i++;
							} else {
								usage();
								System.exit(1);
							}
						}
						break;
	
					case 'W':
						Constants.PrintOnScreen = true;
						break;
					case 'X':
						if (arguments[i].equals("-XML")) {
							Constants.xml = true;
						}
						break;
					// An unknown option letter prints "default" and the usage text, then exits
					// with status 1.
					default:
						System.out.println("default");
						usage();
	
						System.exit(1);
					}
				} // next two else's for database
				else if (arguments[arguments.length - 2].charAt(0) != '-') {
					database = arguments[arguments.length - 2].toUpperCase();
					i++;
					if(arguments[arguments.length - 1].charAt(0) != '-' && !SENDTO_GENERATE) {
						// Only values longer than three characters are checked for the range form,
						// so "D--H" qualifies and "D-H" is used literally.
						if(arguments[arguments.length - 1].length() > 3) {
							// A range such as "d--h" becomes a list of LIKE conditions
							if(arguments[arguments.length - 1].charAt(1) == '-' && arguments[arguments.length - 1].charAt(2) == '-') {
								// For "D--H", the loop adds E, F and G. The result starts with
								// "D%' " and ends with " OR TFDACP.APFILE Like 'H", with no
								// closing quote.
								StringBuffer temp = new StringBuffer(arguments[arguments.length - 1].charAt(0)+"%' ");
								for(int j = arguments[arguments.length - 1].charAt(0)+1; j < arguments[arguments.length - 1].charAt(3); j++) {
									temp.append(" OR TFDACP.APFILE Like '"+(char)j+"%' ");
								}
								temp.append(" OR TFDACP.APFILE Like '"+arguments[arguments.length - 1].charAt(3));								
								metaTableNamePF = temp.toString();
							}
							else {
								metaTableNamePF = arguments[arguments.length - 1].toUpperCase();
							}
						} else {
							metaTableNamePF = arguments[arguments.length - 1].toUpperCase();
						}							
						if (Constants.PrintOnScreen) {
							System.out.println("Generate file(s) starting with "
								+ metaTableNamePF);
						}
						i++;
					} else if (!SENDTO_GENERATE) {
						usage();

						System.exit(1);
					}
					// "$" is taken as "%", which selects every table.
					if (metaTableNamePF.equals("$"))
						metaTableNamePF = "%";
					// Names longer than six characters are cut to six unless the seventh is 'J'
					// and the eighth is A to Z, or the name is an expanded range. "ABCDEFJK" is
					// kept, "ABCDEFX1" becomes "ABCDEF".
					if (metaTableNamePF.length() > 6
							&& metaTableNamePF.indexOf(" OR TFDACP.APFILE Like '") < 0
							&& (metaTableNamePF.charAt(6) != 'J'
									|| metaTableNamePF.charAt(7) < 'A' || metaTableNamePF
									.charAt(7) > 'Z')) {
						metaTableNamePF = metaTableNamePF.substring(0, 6);
					}
					System.out.println("->" + metaTableNamePF);
				} else {
					usage();
					System.exit(1);
				}
			
				
			}
			// An argument list made only of options leaves database empty, so the process prints
			// usage and exits.
			if (database.equals("")) {
				usage();
				System.exit(1);
			}
		} else {
			usage();

			System.exit(1);
		}
		if (outDir == null)
			outDir = new String("");
		if (Constants.PrintOnScreen) {
		}

		return true;
	}

	/**
	 * Runs the whole generation in order: parse the arguments, select tables, build the metadata
	 * reader, make directories, check versions, then loop over the tables. The exit status is the
	 * number of failed tables.
	 */
	public static void main(String[] args) {
		boolean initError = true;
		int printCounter = 0;
		int errorGenerate = 0;

		Vector errorFiles = new Vector();
		Hashtable metaDataStorage = new Hashtable();
		System.out.println("Version: " + Constants.version);
		GenMDB thisClass = new GenMDB();
		// "devuser" as the first argument runs MetaDataIDS.runQuery and exits with status 0,
		// before any option is parsed.
		if (args != null && args.length > 0 && args[0].equals("devuser")) {
			MetaDataIDS.runQuery();
			System.exit(0);
		}

		// The logger is rooted at C:\temp.
		thisClass.logg = new MDBLogg("C:\\temp");

		// The Tables object must exist before handleArgs runs, because the options write the syid,
		// customer number, version, status and schema into it.
		thisClass.chosenTables = new Tables();
		thisClass.handleArgs(args);
		// handleArgs has already upper-cased args in place, so the last argument passed to
		// CreateView is upper-case twice over. Nothing else is generated.
		if(CreateView) {

			thisClass.thisMeta = new MetaDataIDS(thisClass.logg, thisClass.database,
					thisClass.chosenTables, IDS);


			thisClass.saveToFile(thisClass.thisMeta.CreateView(args[args.length-1].toUpperCase()),thisClass.thisMeta,"createview",false);
			System.out.println("createview saved in c:\\temp\\createview.txt");
			return;
		}
	
		// Selects the tables that match metaTableNamePF. Each next() call below then moves to one
		// of them.
		thisClass.chosenTables.setTables(thisClass.database,
				thisClass.metaTableNamePF, thisClass.logg, IDS);

		if (Constants.xml) {
			thisClass.thisMeta = new MetaDataXML(thisClass.logg, thisClass.database,
					thisClass.chosenTables, IDS);
		} else {
			thisClass.thisMeta = new MetaDataIDS(thisClass.logg, thisClass.database,
					thisClass.chosenTables, IDS);
		}

		// Directories are created after the reader is built and before any saveToFile call, which
		// relies on the dta and def folders existing.
		thisClass.makeDirectories();

		Format.setLogg(thisClass.logg);

		// Constants, Format and the metadata reader must all report the same version, otherwise
		// the process exits with status 1 before any file is written.
		if (!Constants.getVersion().equals(Format.getVersion()) || !Constants.getVersion().equals(thisClass.thisMeta.getVersion())) {

			System.out.println("Version error!");
			System.out.println("version:" + Constants.version);
			System.out.println("Format version:" + "12.4.0");
			System.out.println("MetaData version:" + thisClass.thisMeta.getVersion());

			System.exit(1);
		}
		initError = false;

		Constants.ERROR = false;
		while (thisClass.chosenTables.next()) {
			// Restored from the option value for every table, so a change to CREATE_OLD_DEF during
			// one table does not carry into the next.
			Constants.CREATE_OLD_DEF = Constants.CREATE_OLD_DEF_ORIGINAL;
			// If Constants.ERROR is already set when a table is reached, the metadata is dumped
			// and the table is counted as failed without being generated.
			if (Constants.ERROR) {
				thisClass.loggMetaData(thisClass.thisMeta);

				errorFiles.addElement(thisClass.chosenTables.getCurrPFName());
				errorGenerate++;
				if (thisClass.outDir == null)
					thisClass.outDir = thisClass.outDir2;
				thisClass.logg.writeErrorToFile(thisClass.chosenTables
						.getCurrPFName(), thisClass.outDir);

				thisClass.logg.Eprintln("The interface '" + thisClass.chosenTables.getCurrPFName() + "' has not been generated");
				System.out.println("The interface '" + thisClass.chosenTables.getCurrPFName() + "' has not been generated");

				Constants.ERROR = false;
			} else {
				ERROR = false;
				Constants.ERROR = false;

				// Per-table state is reset here. The temp_ copies are taken fresh from
				// HighPreformance and POOLING for every table.
				Format.clearVarNrs();
				Constants.temp_HighPreformance = Constants.HighPreformance;  
				Constants.temp_POOLING = Constants.POOLING;  

				System.out.print(thisClass.chosenTables.getCurrPFName());
				printCounter++;

				String createdClass = null;
				try {
					if (Constants.PrintOnScreen) {
						System.out.println("%%Building interface for:" + thisClass.chosenTables.getCurrPFName());
					}
					Format.setCurrPFName(thisClass.chosenTables.getCurrPFName(), thisClass.chosenTables.getTableSpace(), thisClass.chosenTables.getTableProcFree(), thisClass.chosenTables.getIndexProcFree(), thisClass.chosenTables.getTableDefaultSchema());


					// Tables for which isLfNPf is true load through reloadMPDMOPMeta, whose result
					// does not touch ERROR. Others set ERROR from reloadMeta's return value.
					if(thisClass.chosenTables.isLfNPf()) {
						thisClass.thisMeta.reloadMPDMOPMeta(thisClass.chosenTables,thisClass.database,thisClass.chosenTables.getCurrRelatedFiles());
					} else {
						ERROR = thisClass.thisMeta.reloadMeta(thisClass.chosenTables);
					}

					Interface thisInterface = new Interface(thisClass.logg);
					if (!ERROR) {	
						thisInterface.setDef("%VR","/*\nDB-generator version: "+Constants.version+"\n*/\n");
						thisInterface.setData("%VR","/*\nDB-generator version: "+Constants.version+"\n*/\n");
						thisClass.buildClass(thisClass.thisMeta,thisInterface);

						// The data file is written before the definition file. -DEF and -DTA each
						// suppress one of them.
						if(!onlyDef) thisClass.saveToFile(thisInterface.getReadyData(),
								thisClass.thisMeta, "",false);
						if(!onlyDta) thisClass.saveToFile(thisInterface.getReadyDef(),
								thisClass.thisMeta, "d",false);

						if (Constants.CREATE_OLD_DEF && thisInterface.getOldReadyDef() != null) {
							// Once filled from outDir, outDirOLD keeps that value for every later
							// table.
							if (thisClass.outDirOLD.equals(""))
								thisClass.outDirOLD = thisClass.outDir;
							thisClass.saveToFile(thisInterface.getOldReadyDef(), thisClass.thisMeta, "d", true);
						}
					}

					if (Constants.PrintOnScreen) {
						System.out.println("%%Interface for:"
								+ thisClass.chosenTables.getCurrPFName() + " is Ready");
					}
				} catch (Exception e) {
					ERROR = true;
					System.out
							.println("Error:" + e + "\nwhen trying to generate "
									+ thisClass.chosenTables.getCurrPFName());
					thisClass.logg.loggError("Undifined error:" + e
							+ " when trying to generate "
							+ thisClass.chosenTables.getCurrPFName());

					e.printStackTrace();

					System.out.println();
				}
				// ERROR means no interface was generated. Constants.ERROR alone means the files
				// were written but with errors. Either case dumps the metadata, counts the table
				// and writes an error file.
				if (ERROR || Constants.ERROR) {

					thisClass.loggMetaData(thisClass.thisMeta);

					errorFiles.addElement(thisClass.chosenTables.getCurrPFName());
					errorGenerate++;
					if (thisClass.outDir == null)
						thisClass.outDir = thisClass.outDir2;
					thisClass.logg.writeErrorToFile(thisClass.chosenTables
							.getCurrPFName(), thisClass.outDir);

					if (ERROR) {
						thisClass.logg.Eprintln("The interface has not been generated");
						System.out
								.print("\n\tThe interface has not been generated");
					} else {
						System.out
								.println("\n\tThe interface has been generated with errors.");
						System.out.println(thisClass.logg.error);
					}
				}

				System.out.println(" ... ready.");
				thisClass.logg.writeError(false);
				Constants.ERROR = false;

			}
		}
		
		thisClass.logg.closeAllFiles();

		// A Constants.ERROR still set after the loop is charged once more to the current table
		// name.
		if (Constants.ERROR) {
			errorFiles.addElement(thisClass.chosenTables.getCurrPFName());
			errorGenerate++;
			if (thisClass.outDir == null)
				thisClass.outDir = thisClass.outDir2;
			thisClass.logg.writeErrorToFile(thisClass.chosenTables
					.getCurrPFName(), thisClass.outDir);

			thisClass.logg.Eprintln("The interface has not been generated");

			System.out.println("\n\tThe interface has not been generated");
		}

		// When no table name was printed, the error count is forced to 1, so an empty selection
		// still gives a nonzero exit status.
		if (printCounter == 0) {
			System.out.print("nothing generated! ");
			if (!Constants.ERROR)
				System.out.println("(no metadata exist for file '"
						+ thisClass.metaTableNamePF + "')");
			else
				System.out.println();
			errorGenerate = 1;
		}

		System.out.println("errors: " + errorGenerate);

		// The exit status equals the number of failed tables. For example, three failures give
		// status 3 and none give 0.
		System.exit(errorGenerate);

	} // end main

}
