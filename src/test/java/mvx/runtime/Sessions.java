package mvx.runtime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import mvx.db.common.TransactionClient;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.os.MvxThreadGroup;
import mvx.os.wm.GenericVM;

/**
 * Test helper: runs code in a session on a job thread (MvxJob), as a program runs, against the
 * database of MOVEX.properties. Writes and locked reads ask the transaction server for a lock;
 * that server is issue B6, so until then a stand-in on a port of this machine grants every lock
 * (the client protocol of TransactionClient, nothing more). Jobs run in the thread group of a
 * VM, as in a subsystem.
 */
public class Sessions {

	/** A subsystem's group: its owner is a VM that serves nothing. */
	private static final MvxThreadGroup group = new MvxThreadGroup("TEST", new GenericVM("TEST", "127.0.0.1", 0) {
		public int getVMType() {
			return 2;
		}

		protected void startVM() {
		}

		protected boolean serve(int cmd, MvxSocket sock) {
			return false;
		}
	}, new byte[6]);

	public interface Body {
		void run(MvxSession session) throws Exception;
	}

	private static ServerSocket lockServer;

	/** Runs body in a new session on a new job thread and ends the session. */
	public static void run(final Body body) throws Exception {
		startLockServer();
		final Exception[] failure = new Exception[1];
		final Error[] error = new Error[1];
		final MvxJob[] job = new MvxJob[1];
		// A job takes the thread group of the thread that makes it.
		Thread maker = new Thread(group, "TEST maker") {
			public void run() {
				job[0] = newJob(body, failure, error);
			}
		};
		maker.start();
		maker.join();
		job[0].start();
		job[0].join();
		if (error[0] != null)
			throw error[0];
		if (failure[0] != null)
			throw failure[0];
	}

	private static MvxJob newJob(final Body body, final Exception[] failure, final Error[] error) {
		return new MvxJob() {
			public void run() {
				MvxSession session = null;
				try {
					session = new MvxSession(null, null, null, "TEST", "TESTER", null);
					body.run(session);
				} catch (Exception e) {
					failure[0] = e;
				} catch (Error e) {
					error[0] = e;
				} finally {
					if (session != null)
						session.destruct();
				}
			}
		};
	}

	private static synchronized void startLockServer() throws IOException {
		if (lockServer != null)
			return;
		lockServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		TransactionClient.serverHost = "127.0.0.1";
		TransactionClient.serverPort = lockServer.getLocalPort();
		Thread t = new Thread("LockServer") {
			public void run() {
				while (true) {
					try {
						final Socket s = lockServer.accept();
						Thread c = new Thread("LockServer client") {
							public void run() {
								serve(s);
							}
						};
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** One client: the handshake, then commands (tid, code) each acknowledged and answered. */
	static void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			in.readInt();
			in.readUTF();
			in.readUTF();
			in.readInt();
			while (true) {
				in.readLong();
				int cmd = in.readInt();
				out.writeInt(0);
				out.flush();
				int answer = 0;
				switch (cmd) {
				case 4200: // try lock: table, info, details, key
				case 4201: // lock: table, info, details, type, key, mask
					in.readUTF();
					in.readUTF();
					in.readUTF();
					if (cmd == 4201)
						in.readInt();
					in.skipBytes(in.readInt());
					if (cmd == 4201)
						in.skipBytes(in.readInt());
					answer = cmd == 4200 ? 1 : 0;
					break;
				case 4203: // begin: info, priority
					in.readUTF();
					in.readInt();
					break;
				default: // info
					in.readUTF();
				}
				out.writeInt(answer);
				out.flush();
			}
		} catch (EOFException e) {
		} catch (IOException e) {
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
