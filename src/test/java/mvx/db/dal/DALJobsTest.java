package mvx.db.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;

import mvx.db.metadata.ConfigData;
import mvx.os.MvxStarter;
import mvx.os.wm.MvxDirectoryCL;

/**
 * The DAL's stand-alone jobs: the pre-start checks (whose connection check is the connection of
 * MvxConnection.main, new MvxConnection()), the statistics file.
 * Settings other than MOVEX.properties are tried in a class loader of their own (the DAL reads
 * its settings once per class loader).
 */
public class DALJobsTest {

	/**
	 * Runs the static run(String[]) of the nested class job in a new class loader over the
	 * test class path, after passing each -Dname:value argument to the directory.
	 */
	static Object inOwnLoader(Class job, String[] args) throws Exception {
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length];
		for (int i = 0; i < path.length; i++)
			urls[i] = new File(path[i]).toURI().toURL();
		URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
		try {
			return loader.loadClass(job.getName()).getMethod("run", new Class[] { String[].class })
				.invoke(null, new Object[] { args });
		} finally {
			loader.close();
		}
	}

	/** The error logs of the two database checks of MvxStarter, "" for a check that passes. */
	public static class Checks {
		public static String[] run(String[] args) {
			for (int i = 0; i < args.length; i++)
				MvxDirectoryCL.parseArg(args[i]);
			MvxStarter.CheckToken meta = new MvxStarter.CheckToken("DatabaseMetaData");
			MvxStarter.CheckToken dal = new MvxStarter.CheckToken("DALConnection");
			ConfigData.checkParameters(meta);
			TaskManager.checkParameters(dal);
			return new String[] { meta.waitFor() ? meta.getLog().toString() : "",
				dal.waitFor() ? dal.getLog().toString() : "" };
		}
	}

	/** Runs a table check with statistics on and writes the statistics file. */
	public static class Statistics {
		public static String run(String[] args) {
			for (int i = 0; i < args.length; i++)
				MvxDirectoryCL.parseArg(args[i]);
			DALTask t = new DALTask();
			t.setGlobalData("DALSTAT001".getBytes(), "DALSTAT", null, 0);
			t.addDBInfoSubTask(DALTask.SCHEMATABLE_EXISTS, "information_schema.TABLES");
			new TaskManager().exec(t);
			DALStat.printStats("TEST");
			return null;
		}
	}

	@Test(timeout = 60000)
	public void preStartChecksPassAndNameTheSettingWhenTheDatabaseIsDown() throws Exception {
		String[] log = Checks.run(new String[0]);
		assertEquals(log[0] + log[1], "", log[0] + log[1]);
		log = (String[]) inOwnLoader(Checks.class, new String[] { "-Ddb.con.url:jdbc:mariadb://127.0.0.1:1/?connectTimeout=2000" });
		assertTrue(log[0], log[0].startsWith("[mvx.db.metadata.ConfigData ") && log[0].indexOf("db.con.url") > 0);
		assertTrue(log[1], log[1].startsWith("[mvx.db.dal.TaskManager ") && log[1].indexOf("db.con.url") > 0);
	}

	@Test(timeout = 60000)
	public void statisticsFileIsWrittenWhenStatisticsAreOn() throws Exception {
		File dir = Files.createTempDirectory("dalstat").toFile();
		File file = new File(dir, "DALStat_TEST.txt");
		try {
			inOwnLoader(Statistics.class, new String[] { "-Ddb.con.dal.statistics:1", "-Ddb.con.dal.statLogPath:" + dir });
			String s = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			assertTrue(s, s.startsWith("Query\tTable\t"));
			assertTrue(s, s.indexOf("information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?\tinformation_schema.TABLES\t") > 0);
		} finally {
			file.delete();
			dir.delete();
		}
	}
}
