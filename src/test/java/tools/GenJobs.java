package tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.Assert;

/**
 * For the generator tests: runs a generator as a command, as the README does, and compiles what
 * it wrote against target/classes. The ODBC data source DESIGN leads to the server's database
 * (the settings in mvx/res/MOVEX.properties), where the design tables are in library CASJDTA.
 */
public class GenJobs {

	public static final String DSN = "DESIGN";

	static Properties settings() throws Exception {
		Properties p = new Properties();
		InputStream in = GenJobs.class.getResourceAsStream("/mvx/res/MOVEX.properties");
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	/** Runs java with the test class path in dir, output to dir/run.log, and checks it ends with 0. */
	public static void run(File dir, String... args) throws Exception {
		Properties db = settings();
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dodbc." + DSN + "=" + db.getProperty("db.con.url"),
				"-Dodbc." + DSN + ".user=" + db.getProperty("db.con.user"),
				"-Dodbc." + DSN + ".password=" + db.getProperty("db.con.password")));
		cmd.addAll(Arrays.asList(args));
		File log = new File(dir, "run.log");
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(60, TimeUnit.SECONDS))
			p.destroy();
		Assert.assertEquals(read(log), 0, p.waitFor());
	}

	/** Compiles src against target/classes; gives the compiler's messages, "" when it compiled. */
	public static String compile(File src) {
		File out = new File(src.getParentFile(), "classes");
		out.mkdir();
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		int rc = ToolProvider.getSystemJavaCompiler().run(null, msg, msg, "-d", out.getPath(), "-cp",
				"target/classes", "--release", "8", "-nowarn", src.getPath());
		return rc == 0 ? "" : msg.toString();
	}

	/** A connection to the database with the design tables created from the shipped DDL. */
	public static Connection designTables() throws Exception {
		Properties db = settings();
		Connection c = DriverManager.getConnection(db.getProperty("db.con.url"),
				db.getProperty("db.con.user"), db.getProperty("db.con.password"));
		InputStream in = GenJobs.class.getResourceAsStream("/tools/sql/CASJDTA.sql");
		String ddl = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
		in.close();
		Statement s = c.createStatement();
		for (String sql : ddl.split(";"))
			if (sql.trim().length() > 0)
				s.execute(sql);
		s.close();
		return c;
	}

	/** Runs one parameterised statement. */
	public static void exec(Connection c, String sql, Object... values) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		ps.execute();
		ps.close();
	}

	/** The text of a file, or "" when it is missing. */
	public static String read(File f) throws Exception {
		if (!f.exists())
			return "";
		Scanner s = new Scanner(f, "ISO-8859-1").useDelimiter("\\A");
		String text = s.hasNext() ? s.next() : "";
		s.close();
		return text;
	}
}
