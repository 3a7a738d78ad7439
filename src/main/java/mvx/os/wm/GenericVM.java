package mvx.os.wm;

import com.lorrovia.m3.torsatix.SysInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import mvx.os.MDS;
import mvx.os.MUX;
import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;
import mvx.util.MvxHashtable;
import mvx.util.MvxLongHashtable;

/**
 * Base of the VMs of a system: supervisor, server and subsystem. It is the thread that serves the
 * VM's port, owns the thread group its other threads and jobs run in (so they find it through
 * MvxThreadGroup.getOwner()), and keeps the VM's status and warnings.
 */
public abstract class GenericVM extends MvxThread
{
	/** VM status codes (getVMStatus, setStatus). */
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_SUSPENDED = 1;
	public static final int STATUS_SHUTDOWN = 2;
	public static final int STATUS_CONDEMNED = 3;
	public static final int STATUS_IDLE = 4;
	public static final int STATUS_LOST = 5;
	public static final int STATUS_CRITICAL = 6;
	public static final int STATUS_LOCKED = 7;
	public static final int STATUS_OVERRIDE = 8;
	public static final int STATUS_STALE = 9;

	protected String addr;
	protected int port;
	protected volatile int vmStatus = STATUS_NORMAL;
	protected volatile boolean shutdown = false;
	/** The thread that ends the VM once the grace of a shutdown is over; null when none runs. */
	private volatile MvxThread shutdownThread = null;
	protected boolean scan = false;

	/** The group the VM's threads and jobs run in; its owner is this VM. */
	protected MvxThreadGroup vmGroup;

	private final DynaTracer dynaTracer = new DynaTracer();

	/** The line a VM started by startChildVM writes once it serves its port. */
	static final String STARTED = "MvxVM started: ";

	protected MvxServerSocket sockServer = null;

	/** Set once the VM serves its port and has started its threads (waitStart). */
	private final boolean[] started = { false };

	/** Warnings by message, so a repeat is counted on the first one. */
	private final HashMap warnings = new HashMap();

	/**
	 * @param name the thread name, also the name of the VM's thread group
	 * @param addr the IPv4 address the VM is reached at
	 * @param port the port the VM serves
	 */
	protected GenericVM(String name, String addr, int port)
	{
		super(name);
		this.addr = addr;
		this.port = port;
		vmGroup = new MvxThreadGroup(name, this, vmId(addr, port));
	}

	/**
	 * The 6-byte VM id of the thread group: IPv4 address then port, big-endian. An address that
	 * is not a dotted IPv4 address gives 0.0.0.0.
	 */
	static byte[] vmId(String addr, int port)
	{
		byte[] id = new byte[6];
		try {
			String[] parts = addr.split("\\.");
			if (parts.length == 4) {
				for (int i = 0; i < 4; i++)
					id[i] = (byte) Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException ex) {
			id[0] = id[1] = id[2] = id[3] = 0;
		}
		id[4] = (byte) (port >> 8);
		id[5] = (byte) port;
		return id;
	}

	public String getAddr()
	{
		return addr;
	}

	public int getPort()
	{
		return port;
	}

	/**
	 * @return one of the STATUS_ codes
	 */
	public int getVMStatus()
	{
		return vmStatus;
	}

	/**
	 * @param status one of the STATUS_ codes (3 = condemned, e.g. after an out-of-memory error)
	 */
	public void setStatus(int status)
	{
		vmStatus = status;
	}

	/**
	 * @return true once the VM is shutting down; no new work is accepted then
	 */
	public boolean getShutdown()
	{
		return shutdown;
	}

	/**
	 * @param bScan true: look for running VMs of the next level before starting new ones
	 */
	public void setScan(boolean bScan)
	{
		scan = bScan;
	}

	/**
	 * The tracer of the jobs of this VM; never null.
	 */
	public DynaTracer getDynaTracer()
	{
		return dynaTracer;
	}

	/**
	 * Creates the MUX instance of this VM (the multiplexed connections to other VMs).
	 */
	public void createMux()
	{
		// One MUX per process: the first VM built in it names it (the supervisor's is the one
		// MDS expects, supervisor port + 1).
		synchronized (MUX.class) {
			if (MUX.getInstance() == null)
				MUX.createInstance(MDS.getVMId(addr, port + 1));
		}
	}

	/**
	 * Blocks until the VM serves its port and has started its own threads (or failed to).
	 */
	public void waitStart()
	{
		synchronized (started) {
			while (!started[0]) {
				if (!waitObject(started))
					return;
			}
		}
	}

	private void setStarted()
	{
		synchronized (started) {
			started[0] = true;
			started.notifyAll();
		}
	}

	/**
	 * @return 0 supervisor, 1 server, 2 subsystem
	 */
	public abstract int getVMType();

	/**
	 * @return the job type bits this VM serves (0 for a supervisor or server)
	 */
	public int getFlags()
	{
		return 0;
	}

	/**
	 * Starts the VM's own threads (dispatchers, agents); runs in the VM's thread group once the
	 * port is served.
	 */
	protected abstract void startVM();

	/**
	 * Answers a request this VM type knows beyond the common ones.
	 * @return false for an unknown request; the connection is then closed
	 */
	protected abstract boolean serve(int cmd, MvxSocket sock) throws IOException;

	/**
	 * Serves the VM's port: every connection gets a thread in the VM's group that answers its
	 * requests until 98 or the end of the connection.
	 */
	public void runThread()
	{
		try {
			sockServer = new MvxServerSocket(1, MvxDirectoryProvider.getDirectory().getCertificatesInternal(), port, 100);
		} catch (IOException ex) {
			KQLOG.EX(getName() + " could not listen on port " + port, ex);
			setStatus(STATUS_LOST);
			setStarted();
			return;
		}
		KQLOG.I(getName() + " listening on " + addr + ":" + port);
		new MvxThread(vmGroup, getName() + "Start") {
			public void runThread()
			{
				try {
					startVM();
				} finally {
					setStarted();
				}
			}
		}.start();
		while (!isCondemned()) {
			try {
				new Connection((MvxSocket) sockServer.accept()).start();
			} catch (IOException ex) {
				if (sockServer.isClosed())
					break;
				KQLOG.EX(getName() + " accept failed", ex);
			}
		}
	}

	/**
	 * One client of the VM's port.
	 */
	private class Connection extends MvxThread
	{
		private final MvxSocket sock;

		Connection(MvxSocket sock)
		{
			super(vmGroup, GenericVM.this.getName() + "Connection");
			this.sock = sock;
		}

		public void runThread()
		{
			try {
				int cmd;
				while (!isCondemned() && (cmd = sock.readInt()) != 98) {
					if (!command(cmd, sock)) {
						KQLOG.E(GenericVM.this.getName() + ": unknown request " + cmd + " from " + sock.getInetAddress());
						break;
					}
					sock.flush();
				}
			} catch (IOException ex) {
				// the client has gone
			} finally {
				sock.close();
			}
		}

		public void finalCleanup()
		{
			sock.close();
		}
	}

	/**
	 * The requests every VM answers, then those of its type (serve): 97 ping and 79 remember
	 * (int 0); 85 suspend, 84 resume, 99 shutdown, each with the grace seconds (no reply); 40
	 * status, 41 VM type, 42 name, 50 type bits; 43 kill thread (id, delay, forced: 0, or 1 for
	 * no such thread); lists, each entry after an int 1 and ended by 0: 44 warnings, 45 directory
	 * parameters, 46 JVM properties, 47 environment (name, value), 48 performance counters (name,
	 * long); 49 threads, start time, process id, machine and process CPU %, heap size.
	 * 39 sets the status (changeStatus; no reply).
	 */
	boolean command(int cmd, MvxSocket sock) throws IOException
	{
		switch (cmd) {
			case 97: // ping
			case 79: // remember
				sock.writeInt(0);
				return true;
			case 84: // resume, grace
				sock.readInt();
				if (vmStatus == STATUS_SUSPENDED)
					setStatus(STATUS_NORMAL);
				KQLOG.I(getName() + " resumed");
				return true;
			case 85: // suspend, grace: no new jobs
				sock.readInt();
				if (!shutdown)
					setStatus(STATUS_SUSPENDED);
				KQLOG.I(getName() + " suspended");
				return true;
			case 99: // shutdown, grace
				shutdown(sock.readInt());
				return true;
			case 39: // status
				changeStatus(sock.readInt());
				return true;
			case 40:
				sock.writeInt(vmStatus);
				return true;
			case 41:
				sock.writeInt(getVMType());
				return true;
			case 42:
				sock.writeUTF(getName());
				return true;
			case 43: { // kill thread: id, delay, forced
				int id = sock.readInt();
				int delay = sock.readInt();
				boolean forced = sock.readBoolean();
				Thread t = findThread(id);
				if (t != null)
					ThreadKiller.kill(t, delay, forced);
				sock.writeInt(t != null ? 0 : 1);
				return true;
			}
			case 44: // warnings
				for (Iterator it = getWarnings(); it.hasNext();) {
					sock.writeInt(1);
					((Warning) it.next()).write(sock);
				}
				sock.writeInt(0);
				return true;
			case 45: { // directory parameters, passwords masked
				MvxHashtable.Enumerator en = (MvxHashtable.Enumerator) MvxDirectoryProvider.getDirectory(0).getParameters().elements();
				while (en.hasMoreElements()) {
					en.nextElement();
					String key = (String) en.getKey();
					writeNameValue(sock, key, key.toLowerCase().indexOf("password") >= 0 ? "***" : String.valueOf(en.getValue()));
				}
				sock.writeInt(0);
				return true;
			}
			case 46: { // JVM properties
				Enumeration en = System.getProperties().propertyNames();
				while (en.hasMoreElements()) {
					String name = (String) en.nextElement();
					writeNameValue(sock, name, System.getProperty(name));
				}
				sock.writeInt(0);
				return true;
			}
			case 47: // environment
				for (Iterator it = System.getenv().entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					writeNameValue(sock, (String) e.getKey(), (String) e.getValue());
				}
				sock.writeInt(0);
				return true;
			case 48: { // performance counters
				PerfMon.updateCounters();
				MvxLongHashtable.Enumerator en = (MvxLongHashtable.Enumerator) PerfMon.getCounters();
				while (en.hasMoreElements()) {
					MvxLongHashtable.Entry e = en.nextEntryElement();
					sock.writeInt(1);
					sock.writeUTF(String.valueOf(e.getKey()));
					sock.writeLong(e.getValue());
				}
				sock.writeInt(0);
				return true;
			}
			case 49: { // combined info
				long pid = SysInfo.getCurrentProcessId();
				sock.writeInt(ManagementFactory.getThreadMXBean().getThreadCount());
				sock.writeLong(getStartTime());
				sock.writeInt((int) pid);
				sock.writeInt((int) SysInfo.getTotalPercentUsedCPU());
				sock.writeInt((int) SysInfo.getProcessPercentUsedCPU(pid));
				sock.writeLong(Runtime.getRuntime().totalMemory());
				return true;
			}
			case 50:
				sock.writeInt(getFlags());
				return true;
			default:
				return serve(cmd, sock);
		}
	}

	private static void writeNameValue(MvxSocket sock, String name, String value) throws IOException
	{
		sock.writeInt(1);
		sock.writeUTF(name);
		sock.writeUTF(value == null ? "" : value);
	}

	/**
	 * @return the threads of the VM's group
	 */
	Thread[] listThreads()
	{
		Thread[] tl = new Thread[vmGroup.activeCount() + 10];
		int n = vmGroup.enumerate(tl);
		Thread[] ret = new Thread[n];
		System.arraycopy(tl, 0, ret, 0, n);
		return ret;
	}

	/**
	 * @return the thread of the VM's group with that thread id, or null
	 */
	Thread findThread(int id)
	{
		Thread[] tl = listThreads();
		for (int i = 0; i < tl.length; i++) {
			if (getThreadId(tl[i]) == id)
				return tl[i];
		}
		return null;
	}

	/**
	 * Shuts the VM down: no new work from now on, passOn, and after grace seconds the
	 * VM ends and so does its process.
	 */
	public void shutdown(final int grace)
	{
		if (shutdown)
			return;
		shutdown = true;
		setStatus(STATUS_SHUTDOWN);
		KQLOG.I(getName() + " shutting down, grace " + grace + " s");
		passOn(99, grace);
		shutdownThread = new MvxThread(vmGroup, getName() + "Shutdown") {
			public void runThread()
			{
				sleepSeconds(grace);
				if (shutdownThread != this)
					return; // called off
				endVM();
				KQLOG.I(GenericVM.this.getName() + " ended");
				System.exit(0);
			}
		};
		shutdownThread.start();
	}

	/**
	 * Sets the status an administrator gives the VM: 7 locked (no new jobs, as when suspended),
	 * 8 override, 0 normal again. While the grace of a shutdown runs, 0 calls the shutdown off,
	 * for what the VM runs too; otherwise a VM shutting down keeps its status.
	 */
	void changeStatus(int status)
	{
		MvxThread t = shutdownThread;
		if (shutdown && status == STATUS_NORMAL && t != null) {
			shutdownThread = null;
			shutdown = false;
			t.interrupt();
			passOn(39, STATUS_NORMAL);
			KQLOG.I(getName() + " shutdown cancelled");
		} else if (shutdown)
			return;
		setStatus(status);
		KQLOG.I(getName() + " status " + status);
	}

	/**
	 * Passes a shutdown (request 99 and the grace) or the call-off of one (39 and status 0) on to
	 * what this VM runs (servers, subsystems, jobs).
	 */
	protected void passOn(int request, int value)
	{
	}

	/** Sends the request and its value (99 and the grace, 39 and a status) to each VM of the list (SysEntry). */
	static void send(java.util.List entries, int request, int value)
	{
		for (int i = 0; i < entries.size(); i++) {
			SysEntry se = (SysEntry) entries.get(i);
			synchronized (se) {
				try {
					MvxSocket sock = se.getSocket();
					sock.writeInt(request);
					sock.writeInt(value);
					sock.flush();
				} catch (IOException ex) {
					KQLOG.W("Request " + request + " not passed on to " + se + ": " + ex);
				}
			}
		}
	}

	/**
	 * Ends the VM now: closes its port and ends the threads of its group.
	 */
	void endVM()
	{
		shutdown = true;
		setCondemned(true);
		try {
			if (sockServer != null)
				sockServer.close();
		} catch (IOException ex) {
			KQLOG.WX(ex);
		}
		Thread[] tl = listThreads();
		for (int i = 0; i < tl.length; i++) {
			if (tl[i] == Thread.currentThread())
				continue;
			try {
				if (tl[i] instanceof MvxThread) {
					((MvxThread) tl[i]).setCondemned(true);
					((MvxThread) tl[i]).kill();
				} else
					tl[i].interrupt();
			} catch (Exception ex) {
				KQLOG.WX(ex);
			}
		}
		long end = System.currentTimeMillis() + 3000;
		try {
			for (int i = 0; i < tl.length; i++) {
				if (tl[i] != Thread.currentThread())
					tl[i].join(Math.max(1, end - System.currentTimeMillis()));
			}
			if (this != Thread.currentThread())
				join(Math.max(1, end - System.currentTimeMillis()));
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Starts a VM of this system in a new process: mvx.os.MvxStarter with the options, the -D
	 * settings of this process (not its info parameters) and -nomon -nochk, so that it reports
	 * once it serves its port (a notify option among the options). Its output goes on to this
	 * process's error output.
	 * @param jvmOptions options of the new JVM, or null
	 * @return the process, or null when it did not come up within a minute
	 */
	static Process startChildVM(String[] jvmOptions, String[] options)
	{
		ArrayList cmd = new ArrayList();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		for (int i = 0; jvmOptions != null && i < jvmOptions.length; i++)
			cmd.add(jvmOptions[i]);
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("mvx.os.MvxStarter");
		MvxHashtable.Enumerator en = (MvxHashtable.Enumerator) new MvxDirectoryCL().getParameters().elements();
		while (en.hasMoreElements()) {
			en.nextElement();
			String key = (String) en.getKey();
			if (!key.startsWith("boot.sysparms.") && !key.startsWith("boot.version.") && !key.startsWith("boot.process."))
				cmd.add("-D" + key + ":" + en.getValue());
		}
		cmd.add("-nomon");
		cmd.add("-nochk");
		for (int i = 0; i < options.length; i++)
			cmd.add(options[i]);
		final Process p;
		try {
			p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		} catch (IOException ex) {
			KQLOG.EX("Could not start " + cmd, ex);
			return null;
		}
		final boolean[] up = { false };
		Thread pump = new Thread("VMOutput") {
			public void run()
			{
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					while ((line = in.readLine()) != null) {
						if (line.startsWith(STARTED)) {
							synchronized (up) {
								up[0] = true;
								up.notifyAll();
							}
						} else
							System.err.println(line);
					}
				} catch (IOException ex) {
					// the process has ended
				}
				synchronized (up) {
					up.notifyAll();
				}
			}
		};
		pump.setDaemon(true);
		pump.start();
		long end = System.currentTimeMillis() + 60000;
		synchronized (up) {
			while (!up[0] && pump.isAlive() && System.currentTimeMillis() < end) {
				try {
					up.wait(1000);
				} catch (InterruptedException ex) {
					break;
				}
			}
		}
		if (!up[0]) {
			KQLOG.E("VM " + cmd + " did not start");
			p.destroy();
			return null;
		}
		return p;
	}

	/**
	 * A VM started as a child VM reports that it is up: the line startChildVM waits for.
	 */
	void notifyStarted()
	{
		System.out.println(STARTED + getName() + " " + addr + ":" + port);
		System.out.flush();
	}

	/**
	 * Adds a warning "severity;id;text;...". A warning with the same message is counted on the
	 * one already kept, which is marked seen again. A server or subsystem passes it on to the
	 * supervisor, whose warnings the pages, the mailer and the SNMP agent show.
	 */
	public void addWarning(String message)
	{
		synchronized (warnings) {
			Warning w = (Warning) warnings.get(message);
			if (w == null) {
				w = new Warning(message);
				warnings.put(message, w);
			}
			w.setSeen();
		}
		MvxSupervisor sv = MvxSupervisor.getLocal();
		if (sv != null && sv != this)
			sv.addWarning(message);
		else if (sv == null) {
			ASupervisor aSuper = new ASupervisor();
			try {
				aSuper.check();
				if (aSuper.isUp())
					aSuper.addWarning(message);
			} catch (IOException ex) {
				KQLOG.W("Warning not passed on to the supervisor " + aSuper + ": " + ex);
			} finally {
				aSuper.release();
			}
		}
	}

	/**
	 * Adds the warning "severity;id;text;kind;type;addr;;".
	 */
	public void addWarning(String severity, String id, String text, String kind, String type,
			String addr)
	{
		addWarning(severity, id, text, kind, type, addr, "", "");
	}

	/**
	 * Adds the warning "severity;id;text;kind;type;addr;program;extra".
	 * @param addr "address:port" of the VM or job concerned
	 */
	public void addWarning(String severity, String id, String text, String kind, String type,
			String addr, String program, String extra)
	{
		StringBuffer sb = new StringBuffer(100);
		sb.append(severity).append(';');
		sb.append(id).append(';');
		sb.append(text).append(';');
		sb.append(kind).append(';');
		sb.append(type).append(';');
		sb.append(addr).append(';');
		sb.append(program).append(';');
		sb.append(extra);
		addWarning(sb.toString());
	}

	/**
	 * @return the warnings (Warning), most severe first and, within a severity, the last seen
	 * first; a copy, so warnings added meanwhile do not disturb it
	 */
	public Iterator getWarnings()
	{
		// Warning.compareTo never returns 0, so every warning is kept in the set.
		TreeSet sorted = new TreeSet();
		synchronized (warnings) {
			sorted.addAll(warnings.values());
		}
		return sorted.iterator();
	}

}
