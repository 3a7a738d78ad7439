package mvx.bci;

import java.io.IOException;
import java.net.Socket;

import mvx.os.movexExplorer.ClientLostException;
import mvx.os.movexExplorer.MEConstants;
import mvx.os.movexExplorer.MESocket;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Client side of the ME protocol, used by BCI entries: log on to the ME dispatcher (MEPGC), get
 * a program runner (MEProgramRunner) and run functions on it.
 */
public class MEConnection {

	/** Opens a connection to the ME dispatcher. */
	public static MESocket connectMEPGC(String addr, int port) throws IOException {
		return new MESocket(new Socket(addr, port));
	}

	/**
	 * Logs on (MVXLOGON, or MVXLOGON_VERIFY when untrusted) with the 212-byte logon block.
	 * Returns the dispatcher's answer: 401 verified, 107 user or password refused.
	 */
	public static int logonMEPGC(MESocket sock, String user, String pwd, String env, boolean untrustedUser)
		throws IOException {
		// uid 32, password 32, environment 10 and a blank extension 32: a plain-text block,
		// the classic protocol (the dispatcher answers with one int).
		MvxRecord mr = new MvxRecord(212);
		mr.setCharMode(MEConstants.MECHARMODE);
		mr.setAlfa(new MvxString(32, user));
		mr.setAlfa(new MvxString(32, pwd));
		mr.setAlfa(new MvxString(10, env));
		mr.setAlfa(new MvxString(32));
		try {
			sock.writeIntWithoutFlush(untrustedUser ? MEConstants.MVXLOGON_VERIFY : MEConstants.MVXLOGON);
			sock.writeRawData(mr.getContents());
			return sock.readInt();
		} catch (ClientLostException e) {
			throw new IOException(e.getMessage());
		}
	}

	/** Ends the conversation on the socket (MVXKILLSERVER) and closes it. */
	public static void disconnect(MESocket sock) throws IOException {
		if (sock == null) {
			return;
		}
		try {
			sock.writeInt(MEConstants.MVXKILLSERVER);
		} catch (ClientLostException e) {
			throw new IOException(e.getMessage());
		} finally {
			if (!sock.isClosed()) {
				sock.close();
			}
		}
	}

	/** Asks the dispatcher for a program runner in the user's default environment. */
	public static MESocket getMEProgramRunner(MESocket sock) throws IOException {
		return startRunner(sock, MEConstants.MVXMOVEXFUNCTION, null);
	}

	/** Asks the dispatcher for a program runner in the given company, division and language. */
	public static MESocket getMEProgramRunner(MESocket sock, int cono, MvxString divi, MvxString lanc)
		throws IOException {
		// The environment key as the dispatcher reads it: 8 and 10 characters it skips, then
		// company 3, division 3, language 2 and 2 blanks.
		MvxRecord key = new MvxRecord(0);
		key.setCharMode(MEConstants.MECHARMODE);
		key.setAlfa(new MvxString(18));
		MvxString env = new MvxString(10);
		env.setAppendPos(0);
		env.append(cono, 3);
		env.append(divi.toString());
		env.append(lanc.toString());
		key.setAlfa(env);
		return startRunner(sock, MEConstants.MVXNG_MOVEXFUNCTION, key.trim());
	}

	/**
	 * Announces a free port with the command (and the environment key, if any) and waits for the
	 * runner the subsystem connects there.
	 */
	private static MESocket startRunner(MESocket sock, int cmd, byte[] key) throws IOException {
		MEServerSocket ss = MEServerSocket.createMEServerSocket();
		try {
			sock.writeIntWithoutFlush(cmd);
			if (key != null) {
				sock.writeRawData(key);
			}
			sock.writeInt(ss.getPort());
		} catch (ClientLostException e) {
			throw new IOException(e.getMessage());
		}
		MESocket runner = ss.getSocket();
		if (runner == null) {
			throw new IOException("No program runner connected on port " + ss.getPort());
		}
		return runner;
	}

	/**
	 * Runs a function on the runner (MVXEXECUTE): an empty 2-digit field, the program, an empty
	 * library, the number of parameters, each one's length (4 digits) and kind (0 in, 1 out, 2
	 * in and out), then the data of the in parameters. Gives the data block of the answer: 2
	 * bytes, then the out parameters.
	 */
	private static byte[] execute(MESocket runner, String pgm, int[] lengths, int[] kinds, byte[] in)
		throws IOException {
		MvxRecord mr = new MvxRecord();
		mr.setCharMode(MEConstants.MECHARMODE);
		mr.setZoned(0, 2);
		mr.setAlfa(new MvxString(10, pgm));
		mr.setAlfa(new MvxString(10));
		mr.setZoned(lengths.length, 2);
		for (int i = 0; i < lengths.length; i++) {
			mr.setZoned(lengths[i], 4);
			mr.setZoned(kinds[i], 1);
		}
		if (in != null) {
			mr.set(in);
		}
		try {
			runner.writeIntWithoutFlush(MEConstants.MVXEXECUTE);
			runner.writeData(mr.trim());
			if (runner.readInt() != 0 || runner.isDone()) {
				throw new IOException(pgm + " did not run on the program runner");
			}
			return runner.readData();
		} catch (ClientLostException e) {
			throw new IOException(e.getMessage());
		}
	}

	/** Bytes of n characters in the char mode of the protocol. */
	private static int chars(int n) {
		return MEConstants.MECHARMODE == 1 ? n : 2 * n;
	}

	/** Runs MES060 on the runner: true if the user may work in company cono, division divi. */
	public static boolean runMES060(MESocket runner, String user, int cono, String divi) throws IOException {
		// In: user 10, company 3 digits, division 3; in and out: the answer, '1' when allowed.
		MvxRecord in = new MvxRecord(0);
		in.setCharMode(MEConstants.MECHARMODE);
		in.setAlfa(new MvxString(10, user));
		in.setZoned(cono, 3);
		in.setAlfa(new MvxString(3, divi));
		in.setAlfa('0');
		byte[] out = execute(runner, "MES060", new int[] {chars(10), 3, chars(3), chars(1)},
			new int[] {0, 0, 0, 2}, in.trim());
		MvxRecord answer = new MvxRecord(out);
		answer.setCharMode(MEConstants.MECHARMODE);
		answer.bufferPointer = 2;
		return answer.getCharAlfa() == '1';
	}

	/** Runs MES101 on the runner and returns its output (the user's environment). */
	public static MvxRecord runMES101(MESocket runner) throws IOException {
		// One out parameter: company (packed, 2 bytes), division 3, 3, language 2, names 40 and
		// 36, warehouse 3, user name 40, date format 10, menu version 10, then packed 1, 1 and 2.
		byte[] out = execute(runner, "MES101", new int[] {2 + chars(147) + 4}, new int[] {1}, null);
		// Given as the answer reads after the command, the status word first, so that the out
		// parameter starts at 6 where BCIEntry.extractMES101 reads it.
		MvxRecord mr = new MvxRecord(4 + out.length);
		mr.setCharMode(MEConstants.MECHARMODE);
		mr.bufferPointer = 4;
		mr.set(out);
		return mr;
	}

	/** Runs CGETL30 on the runner and returns its output (the view path). */
	public static MvxRecord runCGETL30(MESocket runner) throws IOException {
		// One out parameter of 40 fields of 30 characters: 15 blank, then 25 libraries.
		byte[] out = execute(runner, "CGETL30", new int[] {chars(40 * 30)}, new int[] {1}, null);
		// The parameter alone, as BCIEntry.extractViewPath reads it (the libraries from 900).
		byte[] data = new byte[out.length - 2];
		System.arraycopy(out, 2, data, 0, data.length);
		MvxRecord mr = new MvxRecord(data);
		mr.setCharMode(MEConstants.MECHARMODE);
		return mr;
	}
}
