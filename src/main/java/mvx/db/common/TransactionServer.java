package mvx.db.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import mvx.os.IMDS;
import mvx.os.IMvxSocket;
import mvx.os.MDS;
import mvx.os.MUX;
import mvx.os.MuxSocket;
import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.util.KQLOG;

/**
 * The lock and transaction server that every Transactor talks to through TransactionClient
 * (TCP on transaction.server.port, default 4269, or the MUX service "TransactionServer" when
 * mux is set). Each accepted socket gets a ConnectionThread, which reads a first int:
 * 42424242 starts a ServerConnection (client session), 69696969 hands the server state over
 * to the asking server (transfer), any other value starts a VMProxyConnection.
 * <p>
 * A transaction is one session level (tid). It opens with begin (4203) or with its first lock
 * and holds its locks until it is renewed (4205), ended (4206) or its session ends (4207). Locks
 * are exclusive: a lock request waits while a lock of another transaction on the same table
 * covers the key (a mask limits a key to the bytes it marks), until it is free (status 0), the
 * wait would close a cycle of waiting transactions (status 3, deadlock; the asking transaction
 * is the one that gives way) or transaction.server.timeout seconds have passed (status 2).
 * Unlock (4202) gives back the lock the transaction's last lock request got.
 * <p>
 * A server that starts while another one serves its port (or its MUX service) asks that one for
 * its state (69696969) and takes its clients over: they wait until the state is here, while the
 * old server sends retry (4) to its waiting locks and closes its connections.
 */
public class TransactionServer
{
	/** True when clients reach the server through the MUX service instead of TCP. */
	public static boolean mux = false;

	/** True while statistics are being collected. */
	static boolean stats = false;

	/** Transaction counter. */
	int tc = 0;

	/** Statistics per table: lock requests, waits, timeouts, deadlocks. */
	HashMap statsmap = new HashMap();

	/** Time (ms) statistics collection started. */
	long stats_start = 0;

	/** Held locks: a list of Lock per table. */
	HashMap locks = new HashMap();

	/** Transactions by tid, open and closed, until their session ends. */
	HashMap trans = new HashMap();

	/** Socket of a running state hand-over, null when none. */
	IMvxSocket transferSocket = null;

	/** 1 while waiting for the state of another server, 2 once the state is handed over, else 0. */
	volatile int shutdown = 0;

	/** Monitor notified when a state hand-over completes. */
	final Object transfer = new Object();

	public static String version = "$Revision: 1 $";

	private static final String[] p_mux = {"transaction","server","mux"};
	private static final String[] p_stats = {"transaction","server","statistics"};
	private static final String[] p_port = {"transaction","server","port"};
	private static final String[] p_timeout = {"transaction","server","timeout"};

	/** Lock types by number, as the log shows them. */
	static final String[] TYPES = {"", "EXTERNAL", "WRITE", "DELETE", "UPDATE", "CHAIN", "READ", "READE", "READP", "REDPE", "LOCK"};

	private static final String SERVICE = "TransactionServer";

	/** The last entries of the backlog of a transaction. */
	private static final int BACKLOG = 100;

	static
	{
		IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
		mux = mdir.getParameterInt("Transaction", p_mux, 0) != 0;
		stats = mdir.getParameterInt("Transaction", p_stats, 0) != 0;
	}

	private final int port;

	/** The longest wait for a lock, ms. */
	private final long timeout;

	private MvxServerSocket serverSocket = null;

	private MUX.IService service = null;

	/** Cache receivers: {jvmId, socket}. */
	private final ArrayList receivers = new ArrayList();

	/** Cache senders by "jvmId#seqno". */
	private final HashMap senders = new HashMap();

	public TransactionServer()
	{
		IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
		port = mdir.getParameterInt("Transaction", p_port, 4269);
		timeout = mdir.getParameterInt("Transaction", p_timeout, 60) * 1000L;
		if (stats)
			stats_start = System.currentTimeMillis();
	}

	/**
	 * Creates the interface clients reach the server at: the MUX service "TransactionServer",
	 * registered with MDS, when mux is set, else the port. When another server already serves it,
	 * that one is asked for its state first; the port is then taken by start once it is free.
	 */
	public void createMux()
	{
		if (mux) {
			try {
				MUX m = MUX.getInstance();
				IMDS mds = MDS.getInstance();
				try {
					Enumeration en = mds.findServiceProvider(SERVICE);
					String vmId = null;
					while (en != null && en.hasMoreElements()) {
						String id = (String) en.nextElement();
						if (id != null && !id.equals(m.getVMId()))
							vmId = id;
					}
					if (vmId != null)
						transfer(m.connect(vmId, SERVICE), false);
					service = new MUX.IService() {
						public String getServiceId()
						{
							return SERVICE;
						}

						public void clientConnected(MuxSocket sock)
						{
							new ConnectionThread(TransactionServer.this, sock).start();
						}
					};
					m.registerService(service);
					mds.registerServiceProvider(m.getVMId(), SERVICE);
				} finally {
					MDS.releaseInstance(mds);
				}
				KQLOG.I("TransactionServer: MUX service " + SERVICE + " on " + m.getVMId());
			} catch (IOException ex) {
				throw new RuntimeException("TransactionServer: no MUX service: " + ex);
			}
			return;
		}
		try {
			serverSocket = new MvxServerSocket(1, MvxDirectoryProvider.getDirectory().getCertificatesInternal(), port, 100);
		} catch (BindException ex) {
			try {
				transfer(new MvxSocket(1, TransactionClient.serverHost, port), false);
			} catch (IOException ex2) {
				KQLOG.E("TransactionServer: port " + port + " is in use and serves no transaction server: " + ex2);
			}
		} catch (IOException ex) {
			throw new RuntimeException("TransactionServer: can not listen on port " + port + ": " + ex);
		}
	}

	/**
	 * Starts accepting client connections on a thread of its own (nothing to start for the MUX
	 * service) and returns.
	 */
	public void start()
	{
		if (mux)
			return;
		new MvxThread("TransactionServer") {
			public void runThread()
			{
				// A server that handed its state over closes its port soon after.
				for (int i = 0; serverSocket == null && i < 100 && !isCondemned(); i++) {
					sleepMillis(100);
					try {
						serverSocket = new MvxServerSocket(1, MvxDirectoryProvider.getDirectory().getCertificatesInternal(), port, 100);
					} catch (IOException ex) {
					}
				}
				if (serverSocket == null) {
					KQLOG.E("TransactionServer: can not listen on port " + port);
					return;
				}
				KQLOG.I("TransactionServer: listening on port " + port);
				while (!isCondemned() && shutdown != 2) {
					try {
						new ConnectionThread(TransactionServer.this, (MvxSocket) serverSocket.accept()).start();
					} catch (IOException ex) {
						if (serverSocket.isClosed())
							break;
						KQLOG.EX("TransactionServer: accept failed", ex);
					}
				}
			}

			public void finalCleanup()
			{
				close();
			}
		}.start();
	}

	/** Stops serving the port or the MUX service, and the smart cache connections. */
	private void close()
	{
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException ex) {
		}
		synchronized (receivers) {
			for (int i = 0; i < receivers.size(); i++)
				((IMvxSocket) ((Object[]) receivers.get(i))[1]).close();
		}
		synchronized (senders) {
			for (Iterator i = senders.values().iterator(); i.hasNext();)
				((IMvxSocket) i.next()).close();
		}
		if (service != null) {
			MUX m = MUX.getInstance();
			m.removeService(service);
			try {
				IMDS mds = MDS.getInstance();
				try {
					mds.deregisterServiceProvider(m.getVMId(), SERVICE);
				} finally {
					MDS.releaseInstance(mds);
				}
			} catch (IOException ex) {
				KQLOG.WX(ex);
			}
		}
	}

	/**
	 * Hands the server state over through socket. incoming: another server asked for it
	 * (69696969), so this one sends its state, waits for the receipt and stops serving; else this
	 * server asks the server at the other end for its state, which StateTransferThread reads while
	 * client requests wait.
	 */
	void transfer(IMvxSocket socket, boolean incoming)
	{
		if (!incoming) {
			try {
				shutdown = 1;
				transferSocket = socket;
				socket.writeInt(69696969);
				socket.flush();
				new StateTransferThread(this).start();
			} catch (IOException ex) {
				KQLOG.EX("TransactionServer: state hand-over not asked for", ex);
				socket.close();
				shutdown = 0;
			}
			return;
		}
		try {
			byte[] ser;
			synchronized (this) {
				shutdown = 2;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeInt(tc);
				oos.writeObject(statsmap);
				oos.writeBoolean(stats);
				oos.writeLong(stats_start);
				oos.writeObject(locks);
				oos.writeObject(trans);
				oos.close();
				ser = bos.toByteArray();
				// the waiting lock requests answer retry
				notifyAll();
			}
			KQLOG.I("TransactionServer: handing the state over (" + trans.size() + " transactions)");
			socket.writeInt(ser.length);
			socket.write(ser, 0, ser.length);
			socket.flush();
			socket.readInt();
		} catch (IOException ex) {
			KQLOG.EX("TransactionServer: state hand-over failed", ex);
		} finally {
			socket.close();
			close();
		}
	}

	/**
	 * One line of a server log (backlog or state dump): the time in ms (0 or negative: no time)
	 * and its text.
	 */
	public static class LogEntry implements Serializable
	{
		public long time;

		public String info;

		public LogEntry(long time, String info)
		{
			this.time = time;
			this.info = info;
		}
	}

	/** A lock held or asked for by a transaction. */
	static class Lock implements Serializable
	{
		String table;

		byte[] key;

		/** 0xFF for the bytes of key that count, null for all. */
		byte[] mask;

		int type;

		long tid;

		String details;

		long time = System.currentTimeMillis();

		public String toString()
		{
			return (type > 0 && type < TYPES.length ? TYPES[type] : "" + type) + " " + table + " " + details;
		}
	}

	/** One session level's transaction. */
	static class Trans implements Serializable
	{
		long tid;

		/** host:session of the client that opened it. */
		String ident;

		String info = "";

		int prio;

		long time;

		boolean open;

		/** Number (tc) it was opened as. */
		int nr;

		/** Locks held, in the order they were got. */
		ArrayList held = new ArrayList();

		/** Number of locks held at each checkpoint. */
		ArrayList checkpoints = new ArrayList();

		/** The lock the last lock request got, null when it got none new. */
		Lock last;

		/** The lock asked for while waiting. */
		transient Lock waiting;

		ArrayList log = new ArrayList();

		void log(String text)
		{
			if (log.size() >= BACKLOG)
				log.remove(0);
			log.add(new LogEntry(System.currentTimeMillis(), text));
		}

		public String toString()
		{
			return Long.toHexString(tid) + " " + ident + " #" + nr + " " + info + " prio " + prio + (open ? " OPEN" : " CLOSED")
					+ ", " + held.size() + " locks";
		}
	}

	private Trans getTrans(long tid)
	{
		return (Trans) trans.get(new Long(tid));
	}

	/** The transaction of tid, opened when it is not. */
	private Trans open(long tid, String ident, String info)
	{
		Trans t = getTrans(tid);
		if (t == null) {
			t = new Trans();
			t.tid = tid;
			trans.put(new Long(tid), t);
		}
		if (!t.open) {
			t.open = true;
			t.nr = ++tc;
			t.time = System.currentTimeMillis();
			t.ident = ident;
		}
		t.info = info;
		return t;
	}

	private void drop(Lock l)
	{
		ArrayList list = (ArrayList) locks.get(l.table);
		list.remove(l);
		if (list.isEmpty())
			locks.remove(l.table);
	}

	/** Gives back the locks of t from number from on. */
	private void release(Trans t, int from)
	{
		while (t.held.size() > from)
			drop((Lock) t.held.remove(t.held.size() - 1));
		t.last = null;
		notifyAll();
	}

	/** True when a and b lock a common key. */
	private static boolean overlaps(Lock a, Lock b)
	{
		int n = Math.min(a.key.length, b.key.length);
		for (int i = 0; i < n; i++) {
			int m = (a.mask == null || i >= a.mask.length ? 0xFF : a.mask[i]) & (b.mask == null || i >= b.mask.length ? 0xFF : b.mask[i]);
			if (((a.key[i] ^ b.key[i]) & m) != 0)
				return false;
		}
		return true;
	}

	/** A lock of another transaction in the way of l, or null. */
	private Lock holder(Lock l)
	{
		ArrayList list = (ArrayList) locks.get(l.table);
		for (int i = 0; list != null && i < list.size(); i++) {
			Lock h = (Lock) list.get(i);
			if (h.tid != l.tid && overlaps(h, l))
				return h;
		}
		return null;
	}

	/** True when w waits, directly or through other waiting transactions, for t. */
	private boolean waitsFor(Trans w, Trans t, HashSet seen)
	{
		ArrayList list = (ArrayList) locks.get(w.waiting.table);
		for (int i = 0; list != null && i < list.size(); i++) {
			Lock h = (Lock) list.get(i);
			if (h.tid == w.tid || !overlaps(h, w.waiting))
				continue;
			Trans ht = getTrans(h.tid);
			if (ht == t)
				return true;
			if (ht != null && ht.waiting != null && seen.add(ht) && waitsFor(ht, t, seen))
				return true;
		}
		return false;
	}

	private void count(String table, int what)
	{
		if (!stats)
			return;
		int[] c = (int[]) statsmap.get(table);
		if (c == null)
			statsmap.put(table, c = new int[4]);
		c[what]++;
	}

	/**
	 * Locks key (mask: the bytes that count, null for all) of table for tid.
	 * @param wait false for a try lock: no wait
	 * @return 0 locked, -1 busy (try lock), 2 timeout, 3 deadlock, 4 retry (handed over)
	 */
	synchronized int lock(long tid, String ident, String table, String info, String details, int type, byte[] key, byte[] mask, boolean wait)
	{
		Trans t = open(tid, ident, info);
		Lock l = new Lock();
		l.table = table;
		l.key = key;
		l.mask = mask;
		l.type = type;
		l.tid = tid;
		l.details = details;
		count(table, 0);
		long end = System.currentTimeMillis() + timeout;
		boolean waited = false;
		try {
			while (true) {
				if (shutdown == 2)
					return 4;
				Lock h = holder(l);
				if (h == null)
					break;
				if (!wait) {
					t.log("BUSY " + l + " (" + Long.toHexString(h.tid) + ")");
					return -1;
				}
				t.waiting = l;
				Trans ht = getTrans(h.tid);
				if (!waited) {
					waited = true;
					count(table, 1);
					t.log("WAIT " + l + " held by " + ht);
				}
				if (waitsFor(t, t, new HashSet())) {
					count(table, 3);
					t.log("DEADLOCK " + l + " held by " + ht);
					KQLOG.W("TransactionServer: deadlock, " + t + " waits for " + l + " held by " + ht);
					return 3;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					count(table, 2);
					t.log("TIMEOUT " + l + " held by " + ht);
					return 2;
				}
				try {
					wait(left);
				} catch (InterruptedException ex) {
					return 4;
				}
			}
		} finally {
			t.waiting = null;
		}
		t.last = null;
		for (int i = 0; i < t.held.size(); i++) {
			Lock h = (Lock) t.held.get(i);
			if (h.table.equals(table) && Arrays.equals(h.key, key) && Arrays.equals(h.mask, mask))
				return 0;
		}
		ArrayList list = (ArrayList) locks.get(table);
		if (list == null)
			locks.put(table, list = new ArrayList());
		list.add(l);
		t.held.add(l);
		t.last = l;
		t.log(l.toString());
		return 0;
	}

	/** Gives back the lock the last lock request of tid got. */
	synchronized void unlock(long tid, String info)
	{
		Trans t = getTrans(tid);
		if (t == null || t.last == null)
			return;
		t.log("UNLOCK " + t.last);
		t.held.remove(t.last);
		drop(t.last);
		t.last = null;
		notifyAll();
	}

	/**
	 * A transaction command that takes info: 4203 begin (prio), 4204 restart, 4205 renew,
	 * 4206 end, 4207 end of session (all levels), 4212 add and 4213 restore checkpoint.
	 */
	synchronized void command(long tid, String ident, int cmd, String info, int prio)
	{
		Trans t = getTrans(tid);
		switch (cmd) {
			case 4203:
				t = open(tid, ident, info);
				t.prio = prio;
				t.log.clear();
				t.log("BEGIN " + info + " prio " + prio);
				return;
			case 4204:
				open(tid, ident, info).log("RESTART " + info);
				return;
			case 4207:
				for (Iterator i = trans.values().iterator(); i.hasNext();) {
					t = (Trans) i.next();
					if ((t.tid & 0xFFFFFFFFFFFFFFFCL) == tid) {
						release(t, 0);
						i.remove();
					}
				}
				return;
		}
		if (t == null)
			return;
		switch (cmd) {
			case 4205:
				release(t, 0);
				t.checkpoints.clear();
				t.log("RENEW " + info);
				break;
			case 4206:
				release(t, 0);
				t.checkpoints.clear();
				t.open = false;
				t.log("END " + info);
				break;
			case 4212:
				t.checkpoints.add(new Integer(t.held.size()));
				t.log("CHECKPOINT " + t.held.size());
				break;
			case 4213:
				if (t.checkpoints.size() > 0) {
					int n = ((Integer) t.checkpoints.remove(t.checkpoints.size() - 1)).intValue();
					release(t, Math.min(n, t.held.size()));
					t.log("RESTORE CHECKPOINT " + n);
				}
				break;
		}
	}

	synchronized LogEntry[] backlog(long tid)
	{
		Trans t = getTrans(tid);
		return t == null ? new LogEntry[0] : (LogEntry[]) t.log.toArray(new LogEntry[t.log.size()]);
	}

	/** The transactions (closed ones too when includeClosed) with their locks, then statistics. */
	synchronized LogEntry[] dumpState(boolean includeClosed)
	{
		ArrayList l = new ArrayList();
		int n = 0;
		for (Iterator i = locks.values().iterator(); i.hasNext();)
			n += ((ArrayList) i.next()).size();
		l.add(new LogEntry(System.currentTimeMillis(), "TRANSACTION SERVER: " + trans.size() + " transactions, " + n + " locks, " + tc + " begun"));
		for (Iterator i = trans.values().iterator(); i.hasNext();) {
			Trans t = (Trans) i.next();
			if (!t.open && !includeClosed)
				continue;
			l.add(new LogEntry(t.time, t.toString()));
			for (int j = 0; j < t.held.size(); j++)
				l.add(new LogEntry(0, "  " + t.held.get(j)));
			if (t.waiting != null)
				l.add(new LogEntry(0, "  WAITING FOR " + t.waiting));
		}
		if (stats) {
			l.add(new LogEntry(stats_start, "STATISTICS (requests, waits, timeouts, deadlocks)"));
			for (Iterator i = statsmap.keySet().iterator(); i.hasNext();) {
				String table = (String) i.next();
				int[] c = (int[]) statsmap.get(table);
				l.add(new LogEntry(0, "  " + table + " " + c[0] + " " + c[1] + " " + c[2] + " " + c[3]));
			}
		}
		return (LogEntry[]) l.toArray(new LogEntry[l.size()]);
	}

	/**
	 * Waits while the state of another server is on its way.
	 * @return false once this server has handed its state over
	 */
	boolean ready()
	{
		synchronized (transfer) {
			while (shutdown == 1) {
				try {
					transfer.wait();
				} catch (InterruptedException ex) {
					return false;
				}
			}
		}
		return shutdown == 0;
	}

	private static void writeLog(IMvxSocket s, LogEntry[] log) throws IOException
	{
		s.writeInt(log.length);
		for (int i = 0; i < log.length; i++) {
			s.writeLong(log[i].time);
			s.writeUTF(log[i].info);
		}
		s.writeInt(0);
	}

	private static byte[] readBytes(IMvxSocket s) throws IOException
	{
		int len = s.readInt();
		if (len <= 0)
			return null;
		byte[] b = new byte[len];
		s.readSafeBytes(b, 0, len);
		return b;
	}

	/**
	 * Serves the commands of one client connection until it ends: each is a tid and a command
	 * code, acknowledged by an int 0 and then answered as TransactionClient expects. proxy: the
	 * connection sent no handshake and first is the upper half of its first tid.
	 */
	void serve(IMvxSocket s, String ident, boolean proxy, int first)
	{
		try {
			while (true) {
				long tid = proxy ? ((long) first << 32) | (s.readInt() & 0xFFFFFFFFL) : s.readLong();
				proxy = false;
				int cmd = s.readInt();
				if (!ready())
					return; // the client reconnects, to the server that has the state now
				s.writeInt(0);
				s.flush();
				switch (cmd) {
					case 4200:
					case 4201: {
						String table = s.readUTF();
						String info = s.readUTF();
						String details = s.readUTF();
						int type = cmd == 4201 ? s.readInt() : 10;
						byte[] key = readBytes(s);
						byte[] mask = cmd == 4201 ? readBytes(s) : null;
						if (key == null)
							key = new byte[0];
						int status = lock(tid, ident, table, info, details, type, key, mask, cmd == 4201);
						s.writeInt(cmd == 4201 ? status : status == 0 ? 1 : 0);
						break;
					}
					case 4202:
						unlock(tid, s.readUTF());
						s.writeInt(0);
						break;
					case 4203: {
						String info = s.readUTF();
						command(tid, ident, cmd, info, s.readInt());
						s.writeInt(0);
						break;
					}
					case 4204:
					case 4205:
					case 4206:
					case 4212:
					case 4213:
						command(tid, ident, cmd, s.readUTF(), 0);
						s.writeInt(0);
						break;
					case 4207:
						command(tid, ident, cmd, s.readUTF(), 0);
						s.writeInt(0);
						s.flush();
						return;
					case 4208:
						writeLog(s, backlog(tid));
						break;
					case 4209:
						writeLog(s, dumpState(s.readInt() != 0));
						break;
					case 4210:
						receive(s, s.readUTF());
						return;
					case 4211: {
						String jvmId = s.readUTF();
						send(s, jvmId, s.readInt());
						return;
					}
					case 4214: {
						String jvmId = s.readUTF();
						IMvxSocket sender;
						synchronized (senders) {
							sender = (IMvxSocket) senders.remove(jvmId + "#" + s.readInt());
						}
						if (sender != null)
							sender.close();
						s.writeInt(0);
						break;
					}
					default:
						KQLOG.E("TransactionServer: unknown command " + cmd + " from " + ident);
						return;
				}
				s.flush();
			}
		} catch (IOException ex) {
			// the client has gone
		} finally {
			s.close();
		}
	}

	/** A smart cache receiver: gets the changes the other JVMs send, until it goes. */
	private void receive(IMvxSocket s, String jvmId) throws IOException
	{
		Object[] r = new Object[] {jvmId, s};
		synchronized (receivers) {
			receivers.add(r);
		}
		try {
			s.readInt(); // it sends nothing, so this ends with the connection
		} finally {
			synchronized (receivers) {
				receivers.remove(r);
			}
		}
	}

	/** A smart cache sender: its changes go to the receivers of the other JVMs. */
	private void send(IMvxSocket s, String jvmId, int seqno) throws IOException
	{
		String id = jvmId + "#" + seqno;
		synchronized (senders) {
			senders.put(id, s);
		}
		try {
			while (true) {
				int lfn = s.readInt();
				String defName = s.readUTF();
				String table = s.readUTF();
				byte[] data = readBytes(s);
				Object[] rs;
				synchronized (receivers) {
					rs = receivers.toArray();
				}
				for (int i = 0; i < rs.length; i++) {
					Object[] r = (Object[]) rs[i];
					if (jvmId.equals(r[0]))
						continue;
					IMvxSocket rsock = (IMvxSocket) r[1];
					try {
						synchronized (rsock) {
							rsock.writeInt(lfn);
							rsock.writeUTF(defName);
							rsock.writeUTF(table);
							rsock.writeInt(data == null ? 0 : data.length);
							if (data != null)
								rsock.write(data, 0, data.length);
							rsock.flush();
						}
					} catch (IOException ex) {
						rsock.close();
					}
				}
			}
		} finally {
			synchronized (senders) {
				if (senders.get(id) == s)
					senders.remove(id);
			}
		}
	}

	/**
	 * Serves one client session (TransactionClient) on its socket.
	 */
	static class ServerConnection extends Thread
	{
		private final TransactionServer server;

		private final IMvxSocket socket;

		ServerConnection(TransactionServer server, IMvxSocket socket)
		{
			this.server = server;
			this.socket = socket;
		}

		public void run()
		{
			String ident;
			try {
				// the handshake after the magic int: ident, type, thread id
				ident = socket.readUTF();
				String type = socket.readUTF();
				int threadId = socket.readInt();
				setName("TransactionServer " + ident + " " + type + " " + threadId);
			} catch (IOException ex) {
				socket.close();
				return;
			}
			server.serve(socket, ident, false, 0);
		}
	}

	/**
	 * Serves a connection whose first int was neither a client nor a transfer marker: a VM that
	 * sends the commands of its sessions without a handshake, so first is the upper half of the tid
	 * of its first command.
	 */
	class VMProxyConnection extends Thread
	{
		private final IMvxSocket socket;

		private final int first;

		VMProxyConnection(IMvxSocket socket, int first)
		{
			this.socket = socket;
			this.first = first;
		}

		public void run()
		{
			setName("TransactionServer VM proxy");
			serve(socket, "VM proxy", true, first);
		}
	}
}
