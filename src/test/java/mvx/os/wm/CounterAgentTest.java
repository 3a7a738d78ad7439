package mvx.os.wm;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mvx.os.MvxThread;

/** The counter agent of a supervisor started as a user does, with mvx.os.MvxStarter. */
public class CounterAgentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * With runtime.counteragent.run on, the supervisor's CSV file in the log folder gets a line of
	 * the changed counters every runtime.counteragent.delay ms: first of all of them, among them the
	 * system agent's.
	 */
	@Test(timeout = 120000)
	public void changedCountersFillTheCsvFile() throws Exception {
		int port = VMTest.freePort();
		while (!MvxServer.isFree(port + 1))
			port = VMTest.freePort();
		List cmd = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "mvx.os.MvxStarter", "-strns", "-noasj", "-nomon",
				"-Druntime.counteragent.run:true", "-Druntime.counteragent.delay:200",
				"-Druntime.log.path:" + tmp.getRoot() + File.separator, "-Dboot.supervisor.port:" + port));
		String[] keys = {"boot.batchdispatcher.batch.port", "boot.batchdispatcher.port", "boot.batchdispatcher.trusted.port",
				"mwsf.features.port", "me.dispatcher.port", "boot.kbdserver.port", "transaction.server.port", "boot.wm.html.port"};
		for (int i = 0; i < keys.length; i++)
			cmd.add("-D" + keys[i] + ":" + VMTest.freePort());
		Process sup = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.newFile("starter.txt")).start();
		try {
			String csv = "";
			while (csv.split("\n").length < 2) {
				MvxThread.sleepMillis(100);
				File[] files = tmp.getRoot().listFiles();
				for (int i = 0; i < files.length; i++)
					if (files[i].getName().startsWith("CounterAgent-MvxSupervisor" + port + "-"))
						csv = new String(Files.readAllBytes(files[i].toPath()));
			}
			String[] lines = csv.split("\n");
			assertTrue(csv, lines[0].equals("Time") && lines[1].matches("\\d{8}-\\d{6}\\.\\d{3}.+=.+"));
			assertTrue(csv, lines[1].contains("Current Process Id="));
		} finally {
			sup.destroy();
			sup.waitFor();
		}
	}
}
