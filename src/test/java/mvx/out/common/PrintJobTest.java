package mvx.out.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mvx.app.common.MvxLang;
import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.RemoteJob;
import mvxout.StreamServer;

/**
 * The print job: print program mvx.app.tst.TSTPRT (found through the load order) run through
 * RemoteJob as a batch job of the back end started as a user does, with mvx.os.MvxStarter, on free
 * ports. Its job number reaches it as its entry parameter; the control record and destination of
 * that job number in CCTLSF/CSFOUT name the stream server the stream file goes to (its content:
 * PrintOutputTest).
 */
public class PrintJobTest {

	static final String BJNO = "PRTJOBNO0000000001";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	static boolean free(int port) {
		try {
			new ServerSocket(port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void sql(Connection db, String statement, Object... values) throws Exception {
		PreparedStatement ps = db.prepareStatement(statement);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		ps.executeUpdate();
		ps.close();
	}

	static void clean(Connection db) throws Exception {
		sql(db, "DELETE FROM MVXJDTA.CMNUSR WHERE JUUSID = ?", "PRTUSER");
		sql(db, "DELETE FROM MVXJDTA.CCTLSF WHERE C4BJNO = ?", BJNO);
		sql(db, "DELETE FROM MVXJDTA.CSFOUT WHERE OUBJNO = ?", BJNO);
	}

	/** mvx.os.MvxStarter with the settings and options, its output to a file of tmp. */
	Process starter(List settings, String... options) throws Exception {
		List cmd = new ArrayList();
		cmd.addAll(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"mvx.os.MvxStarter"));
		cmd.addAll(settings);
		cmd.addAll(Arrays.asList(options));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
	}

	@Test
	public void aPrintJobSendsItsStreamFileToTheStreamServer() throws Exception {
		int port = freePort(), batch = freePort();
		// The supervisor's MUX listens on the next port.
		while (!free(port + 1))
			port = freePort();
		List settings = new ArrayList(Arrays.asList("-Dboot.supervisor.port:" + port, "-Dboot.batchdispatcher.batch.port:" + batch,
				"-Druntime.servers.loadorder:mvx.app.tst", "-dGRACE:0"));
		String[] keys = { "boot.batchdispatcher.port", "boot.batchdispatcher.trusted.port", "mwsf.features.port",
				"me.dispatcher.port", "boot.kbdserver.port", "transaction.server.port", "boot.wm.html.port" };
		for (int i = 0; i < keys.length; i++)
			settings.add("-D" + keys[i] + ":" + freePort());
		File received = tmp.newFolder();
		StreamServer receiver = new StreamServer(0, received);
		receiver.start();
		MvxDirectoryShim d = MvxDirectoryProvider.getDirectory();
		Connection db = DriverManager.getConnection(d.getDbUrl(), d.getDbConUser(), d.getDbConPassword());
		Process backEnd = null;
		String status;
		try {
			clean(db);
			sql(db, "INSERT INTO MVXJDTA.CMNUSR (JUUSID, JUDFCO, JUDFDI) VALUES (?, 1, '')", "PRTUSER");
			sql(db, "INSERT INTO MVXJDTA.CCTLSF (C4BJNO, C4PRTF, C4SSTA, C4HOLD, C4SAVE, C4SVRA, C4PORT)"
					+ " VALUES (?, 'TSTPRTPF', 'PND', '*NO', '*YES', '127.0.0.1', ?)", BJNO, receiver.getPort());
			sql(db, "INSERT INTO MVXJDTA.CSFOUT (OUBJNO, OUPRTF, OUSEQN, OUMEDC, OUDEV, OUARCH)"
					+ " VALUES (?, 'TSTPRTPF', 1, '*PRT', 'PRT01', 0)", BJNO);
			backEnd = starter(settings, "-srvf:" + freePort(), "-noasj", "-nomon", "-nochk");
			// The blocking external start answers once the job has ended; 1 until the back end is up.
			int rc = 1;
			for (int i = 0; rc == 1 && i < 120; i++) {
				MvxThread.sleepMillis(500);
				rc = new RemoteJob().startExternal(d.getSupervisorAddress(), batch, "TSTPRT", 1, "", "GB", "PRTUSER", BJNO, "", "", true);
			}
			assertEquals(0, rc);
			PreparedStatement ps = db.prepareStatement("SELECT C4SSTA FROM MVXJDTA.CCTLSF WHERE C4BJNO = ?");
			ps.setString(1, BJNO);
			ResultSet rs = ps.executeQuery();
			status = rs.next() ? rs.getString(1) : null;
			ps.close();
			assertEquals(0, starter(settings, "-shutdown").waitFor());
			assertTrue(backEnd.waitFor(60, TimeUnit.SECONDS));
		} finally {
			if (backEnd != null)
				backEnd.destroy();
			receiver.close();
			clean(db);
			db.close();
		}
		// Sent under the job number (SAVE *YES keeps the file in the out folder of the log path).
		assertEquals("SAV", status);
		assertTrue(new File(received, "STMF-1.txt").exists());
		assertTrue(new File(MvxLang.getParentDir(), BJNO + "TSTPRTPF").delete());
	}
}
