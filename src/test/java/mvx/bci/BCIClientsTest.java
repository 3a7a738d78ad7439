package mvx.bci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intentia.movex.mpd.common.MPD;
import com.intentia.movex.mpd.common.MPDField;
import com.intentia.movex.mpd.common.MPDPanel;
import com.intentia.movex.mpd.common.MPDProgram;
import com.intentia.movex.mpd.protocol.messages.ErrorMessage;
import com.intentia.movex.mpd.protocol.messages.ExecuteRequest;
import com.intentia.movex.mpd.protocol.messages.ExecuteResponse;
import com.intentia.movex.mpd.protocol.messages.LogoffRequest;
import com.intentia.movex.mpd.protocol.messages.LogoffResponse;
import com.intentia.movex.mpd.protocol.messages.LogonRequest;
import com.intentia.movex.mpd.protocol.messages.LogonResponse;

import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;

/**
 * BCI clients against a back end of its own, in EBCDIC char mode (me.dsp.charmode), its sessions
 * logged off after 8 s unused, 4 requests served at once (the dispatcher drops a request when all
 * are busy, and a request's connection is closed before it is free again): the user BCIUSER works
 * in company 100, division AAA, password "secret" (SQL validation); the script runs the test
 * program TSTINT.
 */
public class BCIClientsTest {

	static File log;
	static BackEnd backEnd;
	static Connection db;

	@BeforeClass
	public static void start() throws Exception {
		MvxDirectoryShim d = MvxDirectoryProvider.getDirectory();
		db = DriverManager.getConnection(d.getDbUrl(), d.getDbConUser(), d.getDbConPassword());
		sql("DELETE FROM MVXJDTA.CMNUSR WHERE JUUSID = ?", "BCIUSER");
		sql("INSERT INTO MVXJDTA.CMNUSR (JUUSID, JUDFCO, JUDFDI) VALUES (?, ?, ?)", "BCIUSER", 100, "AAA");
		sql("DELETE FROM MVXJDTA.CMNPWD WHERE JPUSID = ?", "BCIUSER");
		sql("INSERT INTO MVXJDTA.CMNPWD (JPUSID, JPPWMT) VALUES (?, ?)", "BCIUSER", "secret");
		log = new File("target", "BCIClients.log");
		log.delete();
		backEnd = new BackEnd(log, "-Dmwsf.features.disconnecttime:8", "-Dmwsf.features.pool.maxsize:4",
				"-Dme.dsp.charmode:EBCDIC", "-dPSWVALID:SQL");
	}

	@AfterClass
	public static void end() throws Exception {
		backEnd.stop(log);
		sql("DELETE FROM MVXJDTA.CMNUSR WHERE JUUSID = ?", "BCIUSER");
		sql("DELETE FROM MVXJDTA.CMNPWD WHERE JPUSID = ?", "BCIUSER");
		db.close();
	}

	static void sql(String statement, Object... values) throws Exception {
		PreparedStatement ps = db.prepareStatement(statement);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * A request of a BCI client: its type, its strings as the messages write them (a presence flag
	 * and UTF), then a script as an ExecuteResponse writes it. The answer, its type first, is read
	 * up to the end of the connection.
	 */
	static DataInputStream request(int type, MPD mpd, String... strings) throws IOException {
		Socket s = new Socket("127.0.0.1", backEnd.bciPort);
		try {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(type);
			for (int i = 0; i < strings.length; i++) {
				out.writeBoolean(true);
				out.writeUTF(strings[i]);
			}
			if (mpd != null) {
				ExecuteResponse script = new ExecuteResponse();
				script.setMPD(mpd);
				script.serialize(out);
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			InputStream in = s.getInputStream();
			for (int b; (b = in.read()) != -1;)
				answer.write(b);
			return new DataInputStream(new ByteArrayInputStream(answer.toByteArray()));
		} finally {
			s.close();
		}
	}

	/** The session id of a logon, null when it is refused. */
	static String logon(String password) throws IOException {
		DataInputStream in = request(LogonRequest.MESSAGE_TYPE, null, "BCIUSER", password);
		return in.readInt() == LogonResponse.MESSAGE_TYPE && in.readBoolean() ? in.readUTF() : null;
	}

	static String logon() throws IOException {
		String id = logon("secret");
		assertNotNull("logon refused, see " + log, id);
		return id;
	}

	static void logoff(String session) throws IOException {
		assertEquals(LogoffResponse.MESSAGE_TYPE, request(LogoffRequest.MESSAGE_TYPE, null, session).readInt());
	}

	/** The code of an error answer. */
	static int error(DataInputStream answer) throws IOException {
		assertEquals(ErrorMessage.MESSAGE_TYPE, answer.readInt());
		return answer.readInt();
	}

	static MPDPanel panel(String name, String key, String... fields) {
		MPDPanel p = new MPDPanel();
		p.Name = name;
		p.PXFKey = key;
		for (int i = 0; i < fields.length; i += 2)
			p.Fields.add(new MPDField(fields[i], fields[i + 1]));
		return p;
	}

	/** TSTINT's panel E twice: a customer and quantity with Enter, then F03 returning the name. */
	static DataInputStream execute(String session, String customer, String firstPanel) throws IOException {
		MPD mpd = new MPD();
		mpd.Name = "TSTINT";
		mpd.MainProgram = new MPDProgram();
		mpd.MainProgram.Name = "TSTINT";
		mpd.MainProgram.Panels.add(panel(firstPanel, "ENTER", "WECUNO", customer, "WEQTY", "5"));
		mpd.MainProgram.Panels.add(panel("E", "F03", "WENAME", null));
		return request(ExecuteRequest.MESSAGE_TYPE, mpd, session);
	}

	/**
	 * The values of the panels returned, "panel/field" to value; the script is read as an execute
	 * request without a session id.
	 */
	static Map values(DataInputStream answer) throws IOException {
		if (answer.readInt() == ErrorMessage.MESSAGE_TYPE)
			fail("error " + answer.readInt() + ", see " + log);
		ExecuteRequest script = new ExecuteRequest();
		script.deserialize(new SequenceInputStream(new ByteArrayInputStream(new byte[1]), answer));
		Map values = new HashMap();
		MPDProgram pgm = script.getMPD().MainProgram;
		for (int i = 0; i < pgm.Panels.size(); i++) {
			MPDPanel p = (MPDPanel) pgm.Panels.get(i);
			for (int j = 0; j < p.Fields.size(); j++)
				values.put(i + "/" + ((MPDField) p.Fields.get(j)).Name, ((MPDField) p.Fields.get(j)).Value);
		}
		return values;
	}

	/** The sessions the admin request 1003 lists, id to user. */
	static Map sessions() throws IOException {
		Socket s = new Socket("127.0.0.1", backEnd.bciPort);
		try {
			new DataOutputStream(s.getOutputStream()).writeInt(1003);
			DataInputStream in = new DataInputStream(s.getInputStream());
			Map sessions = new HashMap();
			while (in.readInt() == 1) {
				String user = in.readUTF();
				sessions.put(in.readUTF(), user);
				in.readInt();
				in.readBoolean();
			}
			return sessions;
		} finally {
			s.close();
		}
	}

	/**
	 * Logon, a script played against the interactive program (twice, in the same session), the
	 * fields it returns, logoff.
	 */
	@Test(timeout = 180000)
	public void aClientRunsAScriptAgainstAnInteractiveProgram() throws Exception {
		String session = logon();
		Map values = values(execute(session, "ABC", "E"));
		assertEquals("5", values.get("0/WEQTY"));
		assertEquals("ABC 5 100", values.get("1/WENAME"));
		assertEquals("XYZ 5 100", values(execute(session, "XYZ", "E")).get("1/WENAME"));
		logoff(session);
		assertFalse(sessions().containsKey(session));
	}

	@Test(timeout = 180000)
	public void aWrongPasswordGetsNoSession() throws Exception {
		assertNull(logon("wrong"));
	}

	/** The admin requests list the sessions and end one. */
	@Test(timeout = 180000)
	public void theAdminListsAndEndsSessions() throws Exception {
		String session = logon();
		assertEquals("BCIUSER", sessions().get(session));
		Socket s = new Socket("127.0.0.1", backEnd.bciPort);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeInt(1004);
		out.writeUTF(session);
		assertEquals(-1, s.getInputStream().read());
		s.close();
		assertFalse(sessions().containsKey(session));
		assertEquals(1005, error(execute(session, "ABC", "E")));
	}

	/** An admin request from another address than loopback is closed unanswered. */
	@Test(timeout = 180000)
	public void anAdminRequestFromAnotherAddressIsRefused() throws Exception {
		InetAddress other = null;
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(n.getInetAddresses()))
				if (!a.isLoopbackAddress() && a instanceof Inet4Address)
					other = a;
		Assume.assumeNotNull(other);
		Socket s = new Socket(other, backEnd.bciPort);
		new DataOutputStream(s.getOutputStream()).writeInt(1003);
		assertEquals(-1, s.getInputStream().read());
		s.close();
	}

	/** A panel the program does not show where the script has it: error 2002, the session goes on. */
	@Test(timeout = 180000)
	public void aScriptOutOfStepWithTheProgramIsAnError() throws Exception {
		String session = logon();
		assertEquals(2002, error(execute(session, "ABC", "F")));
		assertEquals("ABC 5 100", values(execute(session, "ABC", "E")).get("1/WENAME"));
		logoff(session);
	}

	/** The session monitor logs off a session unused longer than the disconnect time. */
	@Test(timeout = 180000)
	public void anIdleSessionIsLoggedOff() throws Exception {
		String session = logon();
		long start = System.currentTimeMillis();
		while (sessions().containsKey(session))
			MvxThread.sleepMillis(500);
		assertTrue(System.currentTimeMillis() - start > 4000);
	}
}
