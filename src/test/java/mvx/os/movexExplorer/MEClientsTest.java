/*
 * Drives a back end of its own the way an ME client does, over sockets. Setup adds the user row to
 * CMNUSR and starts the BackEnd; teardown stops it and removes the row. One test pings, logs on,
 * steps an interactive program through its panels and calls a function on a program runner. The
 * other logs on with a scrambled block, then checks the refusal while the supervisor's lock flags
 * are set. The helpers read and write the length-framed record stream that a program exchanges
 * with its client.
 */
package mvx.os.movexExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mvx.app.tst.TSTINTDSP;
import mvx.bci.BackEnd;
import mvx.bci.MEConnection;
import mvx.bci.MEServerSocket;
import mvx.os.MvxThread;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.api.ASupervisor;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * ME clients against a back end of its own: user MEUSER works in company 100, division AAA;
 * the interactive program is TSTINT (its display TSTINTDSP), the function TSTFNC.
 */
public class MEClientsTest {

	/**
	 * Shared by both tests and the class-level setup and teardown.
	 */
	static File log;
	static BackEnd backEnd;
	static Connection db;

	@BeforeClass
	public static void start() throws Exception {
		MvxDirectoryShim d = MvxDirectoryProvider.getDirectory();
		db = DriverManager.getConnection(d.getDbUrl(), d.getDbConUser(), d.getDbConPassword());
		// Deleting first means a row left from an earlier run is replaced, not added a second
		// time.
		sql("DELETE FROM MVXJDTA.CMNUSR WHERE JUUSID = ?", "MEUSER");
		sql("INSERT INTO MVXJDTA.CMNUSR (JUUSID, JUDFCO, JUDFDI) VALUES (?, ?, ?)", "MEUSER", 100, "AAA");
		// Deleted first, so the log holds only this run.
		log = new File("target", "MEClients.log");
		log.delete();
		backEnd = new BackEnd(log);
	}

	@AfterClass
	public static void end() throws Exception {
		backEnd.stop(log);
		sql("DELETE FROM MVXJDTA.CMNUSR WHERE JUUSID = ?", "MEUSER");
		db.close();
	}

	static void sql(String statement, Object... values) throws Exception {
		PreparedStatement ps = db.prepareStatement(statement);
		// JDBC parameters count from 1.
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		ps.executeUpdate();
		ps.close();
	}

	/** MVXREAD: the records the program wrote, until one named name; that one. */
	static MvxRecord read(MESocket s, String name) {
		// Each MVXREAD answer holds zero or more records. Each record is a 4-byte big-endian
		// length, 4 further bytes, then the record itself; for example, a 30-byte record at p
		// fills p+8 to p+37, and the next starts at p+38. Records with other names are skipped, so
		// a name that never comes keeps this loop asking until the test timeout.
		while (true) {
			s.writeInt(MEConstants.MVXREAD);
			assertEquals(0, s.readInt());
			byte[] data = s.readData();
			for (int p = 0; p < data.length;) {
				// Each byte is masked with 0xff so that a byte of 0x80 or more does not
				// sign-extend over the higher bits.
				int len = (data[p] & 0xff) << 24 | (data[p + 1] & 0xff) << 16 | (data[p + 2] & 0xff) << 8 | data[p + 3] & 0xff;
				byte[] rec = new byte[len];
				System.arraycopy(data, p + 8, rec, 0, len);
				MvxRecord mr = new MvxRecord(rec);
				mr.setCharMode(MEConstants.MECHARMODE);
				MvxString id = new MvxString(8);
				// The record's name is its first 8 characters.
				mr.getStringAlfa(id);
				if (id.toStringRTrim().equals(name))
					return mr;
				p += 8 + len;
			}
		}
	}

	/** MVXWRITE: the record back to the program. */
	static void write(MESocket s, byte[] rec) {
		// Uses the same framing that read parses: a big-endian length, 4 bytes left at zero, then
		// the record. A 300-byte record, for example, gets the length bytes 0, 0, 1, 44.
		byte[] data = new byte[8 + rec.length];
		for (int i = 0; i < 4; i++)
			data[i] = (byte) (rec.length >> 8 * (3 - i));
		System.arraycopy(rec, 0, data, 8, rec.length);
		s.writeIntWithoutFlush(MEConstants.MVXWRITE);
		s.writeData(data);
		assertEquals(0, s.readInt());
	}

	/**
	 * Ping, logon, an interactive program (Enter on its panel, then F03), a function call on a
	 * program runner, and the end of both.
	 */
	@Test(timeout = 180000)
	public void aClientRunsAnInteractiveProgramAndAFunction() throws Exception {
		// The ping uses a plain socket: one int goes out and one int comes back, with no ME
		// framing.
		Socket ping = new Socket("127.0.0.1", backEnd.mePort);
		new DataOutputStream(ping.getOutputStream()).writeInt(MEConstants.MVXPING);
		assertEquals(MEConstants.MVXPINGRESPONS, new DataInputStream(ping.getInputStream()).readInt());
		ping.close();

		MESocket me = MEConnection.connectMEPGC("127.0.0.1", backEnd.mePort);
		assertEquals(MEConstants.MVXVERIFIED, MEConnection.logonMEPGC(me, "MEUSER", "secret", "", false));

		// The client listens on a port of its own and names it with MVXPROGRAM; getSocket then
		// returns the program connection made to it.
		MEServerSocket ss = MEServerSocket.createMEServerSocket();
		me.writeIntWithoutFlush(MEConstants.MVXPROGRAM);
		me.writeInt(ss.getPort());
		MESocket pgm = ss.getSocket();
		assertNotNull(pgm);
		MvxRecord run = new MvxRecord(0);
		run.setCharMode(MEConstants.MECHARMODE);
		run.setAlfa(new MvxString(10, "100AAAGB"));
		run.setAlfa(new MvxString(10, "TSTINT"));
		pgm.writeIntWithoutFlush(MEConstants.MVXRUN);
		pgm.writeRawData(run.trim());
		assertEquals(0, pgm.readInt());
		TSTINTDSP dsp = new TSTINTDSP(null);
		// Field indexes are looked up by name in format 0, so that the record offsets follow the
		// display's definition.
		int cuno = dsp.getIndexForFieldInFormat(0, "WECUNO"), name = dsp.getIndexForFieldInFormat(0, "WENAME"),
			key = dsp.getIndexForFieldInFormat(0, "PXFKEY");
		MvxRecord panel = read(pgm, "TSAINTE0");
		dsp.set(panel, new MvxString(10, "ME1"), 0, cuno);
		// Sets the customer ME1 and the key character 241; the program answers with the same
		// panel, whose name field shows ME1 0 100.
		dsp.setPXFKEY(panel, (char) 241, 0, key);
		write(pgm, panel.trim());
		panel = read(pgm, "TSAINTE0");
		MvxString shown = new MvxString(20);
		dsp.getString(panel, shown, 0, name);
		assertEquals("ME1 0 100", shown.toStringRTrim());
		// Key '3' ends the program. It then sends an ICFCMD record holding ENDSSN, which is
		// written back before MVXKILLSERVER.
		dsp.setPXFKEY(panel, '3', 0, key);
		write(pgm, panel.trim());
		MvxRecord end = read(pgm, "ICFCMD");
		MvxString cmd = new MvxString(10);
		end.getStringAlfa(cmd);
		assertEquals("ENDSSN", cmd.toStringRTrim());
		write(pgm, end.trim());
		pgm.writeInt(MEConstants.MVXKILLSERVER);
		// The answer to MVXKILLSERVER is read only so that the socket gets to its done state.
		pgm.readInt();
		assertTrue(pgm.isDone());

		MESocket runner = MEConnection.getMEProgramRunner(me);
		MvxRecord call = new MvxRecord();
		call.setCharMode(MEConstants.MECHARMODE);
		call.setZoned(0, 2);
		call.setAlfa(new MvxString(10, "TSTFNC"));
		call.setAlfa(new MvxString(10));
		call.setZoned(1, 2);
		call.setZoned(MEConstants.MECHARMODE == 1 ? 20 : 40, 4);
		call.setZoned(2, 1);
		call.setAlfa(new MvxString(20, "HELLO"));
		runner.writeIntWithoutFlush(MEConstants.MVXEXECUTE);
		runner.writeData(call.trim());
		assertEquals(0, runner.readInt());
		MvxRecord out = new MvxRecord(runner.readData());
		out.setCharMode(MEConstants.MECHARMODE);
		// Skips the first 2 bytes of the answer to reach the 20-character text, which must show
		// HELLO with the user's company and division.
		out.bufferPointer = 2;
		MvxString text = new MvxString(20);
		out.getStringAlfa(text);
		assertEquals("HELLO 100 AAA", text.toStringRTrim());
		MEConnection.disconnect(runner);
		MEConnection.disconnect(me);
	}

	/** The logon block as MEPGC takes it: user 32, password 32, environment 10, extension 32. */
	static byte[] block(String ext) {
		// Sized 212, the number of bytes that logonNewClient permutes and sends.
		MvxRecord mr = new MvxRecord(212);
		mr.setCharMode(MEConstants.MECHARMODE);
		mr.setAlfa(new MvxString(32, "MEUSER"));
		mr.setAlfa(new MvxString(32, "secret"));
		mr.setAlfa(new MvxString(10));
		mr.setAlfa(new MvxString(32, ext));
		return mr.getContents();
	}

	/** The block of a new client: scrambled by the permutation MEPGC unscrambles it with. */
	static void logonNewClient(MESocket me) throws Exception {
		// The permutation is the field pivot of an MEPGC_CmdConnection, built by reflection with
		// no outer MEPGC instance and condemned. Byte i of the plain block is placed at pivot[i].
		Class c = Class.forName("mvx.os.movexExplorer.MEPGC$MEPGC_CmdConnection");
		Constructor k = c.getDeclaredConstructor(MEPGC.class, String.class);
		k.setAccessible(true);
		MvxThread t = (MvxThread) k.newInstance(null, "pivot");
		t.setCondemned(true);
		Field f = c.getDeclaredField("pivot");
		f.setAccessible(true);
		int[] pivot = (int[]) f.get(t);
		byte[] plain = block("MNE2000"), sent = new byte[212];
		for (int i = 0; i < 212; i++)
			sent[pivot[i]] = plain[i];
		me.writeIntWithoutFlush(MEConstants.MVXLOGON);
		me.writeRawData(sent);
	}

	/**
	 * A client with a type and version in its extension (a scrambled block) logs on with the
	 * server version and then gives its address; while the supervisor is locked for interactive
	 * work it is refused (510), an old client (plain block) is not.
	 */
	@Test(timeout = 180000)
	public void newClientsLogOnWithAScrambledBlockAndAreRefusedWhileLocked() throws Exception {
		MESocket me = MEConnection.connectMEPGC("127.0.0.1", backEnd.mePort);
		logonNewClient(me);
		// A new client gets the server-version verified code and the value 1, then must send its
		// address as an int.
		assertEquals(MEConstants.MVXVERIFIED_SERVERVERSION, me.readInt());
		assertEquals(1, me.readInt());
		me.writeInt(0x7f000001);
		MEConnection.disconnect(me);

		ASupervisor a = new ASupervisor("127.0.0.1", backEnd.supervisorPort);
		a.check();
		// While the lock flag is set, the new client must get MVXSERVEROVERLOADED and 0, but a
		// logon through logonMEPGC is still verified. The finally block clears the flag and
		// releases the supervisor so that the lock does not reach later tests.
		a.setLockFlags(1);
		assertEquals(1, a.getLockFlags());
		try {
			me = MEConnection.connectMEPGC("127.0.0.1", backEnd.mePort);
			logonNewClient(me);
			assertEquals(MEConstants.MVXSERVEROVERLOADED, me.readInt());
			assertEquals(0, me.readInt());
			me.close();
			me = MEConnection.connectMEPGC("127.0.0.1", backEnd.mePort);
			assertEquals(MEConstants.MVXVERIFIED, MEConnection.logonMEPGC(me, "MEUSER", "secret", "", false));
			MEConnection.disconnect(me);
		} finally {
			a.setLockFlags(0);
			a.release();
		}
	}
}
