package mvx.runtime;

import java.io.IOException;
import java.net.ServerSocket;

import mvx.db.common.TransactionClient;
import mvx.db.common.TransactionServer;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.os.MvxThreadGroup;
import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxDirectoryCL;

/**
 * Test helper: runs code in a session on a job thread (MvxJob), as a program runs, against the
 * database of MOVEX.properties. Writes and locked reads ask the transaction server for a lock:
 * it runs in this process on a free port, and a lock request there times out after
 * TIMEOUT seconds. Jobs run in the thread group of a VM, as in a subsystem.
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

	public static final int TIMEOUT = 2;

	private static TransactionServer server;

	/** Runs body in a new session on a new job thread and ends the session. */
	public static void run(Body body) throws Exception {
		join(start(body));
	}

	/** Starts body in a new session on a new job thread; join waits for it to end. */
	public static Object[] start(final Body body) throws Exception {
		startServer();
		final Object[] job = new Object[2];
		// A job takes the thread group of the thread that makes it.
		Thread maker = new Thread(group, "TEST maker") {
			public void run() {
				job[0] = newJob(body, job);
			}
		};
		maker.start();
		maker.join();
		((MvxJob) job[0]).start();
		return job;
	}

	/** Waits for a job of start and throws what its body threw. */
	public static void join(Object[] job) throws Exception {
		((MvxJob) job[0]).join();
		if (job[1] instanceof Error)
			throw (Error) job[1];
		if (job[1] != null)
			throw (Exception) job[1];
	}

	private static MvxJob newJob(final Body body, final Object[] failure) {
		return new MvxJob() {
			public void run() {
				MvxSession session = null;
				try {
					session = new MvxSession(null, null, null, "TEST", "TESTER", null);
					body.run(session);
				} catch (Throwable e) {
					failure[1] = e;
				} finally {
					if (session != null)
						session.destruct();
				}
			}
		};
	}

	private static synchronized void startServer() throws IOException {
		if (server != null)
			return;
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		MvxDirectoryCL.parseArg("-Dtransaction.server.port:" + port);
		MvxDirectoryCL.parseArg("-Dtransaction.server.timeout:" + TIMEOUT);
		server = new TransactionServer();
		server.createMux();
		server.start();
		TransactionClient.serverPort = port;
	}
}
