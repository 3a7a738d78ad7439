package mvx.os.wm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.util.KQLOG;

/**
 * The server VM (default port 2047): it starts the subsystems of its host and keeps track of
 * them for the supervisor.
 */
public class MvxServer extends GenericVM
{
	private static MvxServer instance = null;

	/** true: report to the parent VM once up (a server started as a child VM). */
	private static boolean bNotify = false;

	/** First port tried for a subsystem; with scan the ports SUBS_PORT to SUBS_PORT + 99 are probed. */
	static final int SUBS_PORT = 6100;

	/** Type bits of a subsystem and the MvxStarter options that give them. */
	private static final int[] TYPE_BITS = { 1, 2, 4, 8, 0x40, 0x80, 0x100, 0x200, 0x400 };
	private static final String[] TYPE_OPTIONS = { "-strsi", "-strsb", "-strsm", "-strsa", "-strsd", "-strsx", "-strsy", "-strsz", "-strst" };

	/** The subsystems of this server (SysEntry). */
	private final Vector subsystems = new Vector();

	/** The processes of the subsystems this server started. */
	private final Vector processes = new Vector();

	private MvxServer(String addr, int port)
	{
		super("MvxServer", addr, port);
	}

	/**
	 * Builds the server of this VM on the given port.
	 */
	public static synchronized MvxServer construct(int port)
	{
		instance = new MvxServer(MvxDirectoryProvider.getDirectory().getSupervisorAddress(), port);
		return instance;
	}

	public static void setNotify(boolean notify)
	{
		bNotify = notify;
	}

	/**
	 * Start-up check of the server settings: the server starts its subsystems as new processes
	 * with this VM's Java launcher. Calls ct.setDone() when finished.
	 */
	public static void checkParameters(MvxStarter.CheckToken ct)
	{
		File java = new File(System.getProperty("java.home"), "bin" + File.separator + "java");
		if (!java.isFile() && !new File(java.getPath() + ".exe").isFile())
			ct.errorLog("mvx.os.wm.MvxServer No Java launcher " + java + " to start subsystems with");
		ct.setDone();
	}

	/**
	 * @return true when nothing listens on the port of this host
	 */
	static boolean isFree(int p)
	{
		try {
			new MvxServerSocket(0, p).close();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	public int getVMType()
	{
		return 1;
	}

	/**
	 * With scan, takes on the subsystems already running on this host; then registers with the
	 * supervisor, which reads them from it.
	 */
	protected void startVM()
	{
		if (scan) {
			for (int p = SUBS_PORT; p < SUBS_PORT + 100; p++) {
				MvxSocket sock = null;
				try {
					sock = new MvxSocket(1, addr, p);
					sock.setSoTimeout(SysEntry.PING_TIMEOUT);
					sock.writeInt(41);
					sock.flush();
					if (sock.readInt() == 2) {
						sock.writeInt(50);
						sock.flush();
						SysEntry se = new SysEntry(addr, p, true);
						se.flags = sock.readInt();
						se.parentAddr = addr;
						se.parentPort = port;
						subsystems.addElement(se);
						KQLOG.I("MvxServer: running subsystem " + se + " found");
					}
					sock.writeInt(98);
					sock.flush();
				} catch (IOException ex) {
					// no VM on that port
				} finally {
					if (sock != null)
						sock.close();
				}
			}
		}
		MvxSupervisor sv = MvxSupervisor.getLocal();
		if (sv != null)
			sv.addServer(addr, port);
		else {
			MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
			try {
				MvxSocket sock = new MvxSocket(1, mdir.getSupervisorAddress(), mdir.getSupervisorPort());
				try {
					sock.writeInt(20);
					sock.writeInt(port);
					sock.flush();
					sock.readInt();
					sock.writeInt(98);
					sock.flush();
				} finally {
					sock.close();
				}
			} catch (IOException ex) {
				KQLOG.W("MvxServer: not registered with the supervisor " + mdir.getSupervisorAddress() + ":" + mdir.getSupervisorPort() + ": " + ex);
			}
		}
		if (bNotify)
			notifyStarted();
	}

	/**
	 * AServer requests and those of the supervisor: 3 list of subsystems (port, flags, key,
	 * status 1 when down), 22 start a subsystem (flags, key; answers its port or -1).
	 */
	protected boolean serve(int cmd, MvxSocket sock) throws IOException
	{
		switch (cmd) {
			case 3: {
				Vector list = new Vector(subsystems);
				for (int i = 0; i < list.size(); i++) {
					SysEntry se = (SysEntry) list.elementAt(i);
					boolean up;
					synchronized (se) {
						up = se.check();
					}
					sock.writeInt(1);
					sock.writeInt(se.port);
					sock.writeInt(se.flags);
					sock.writeUTF(se.key);
					sock.writeInt(up ? 0 : 1);
				}
				sock.writeInt(0);
				return true;
			}
			case 22: {
				int flags = sock.readInt();
				sock.writeInt(startSubs(flags, sock.readUTF()));
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * Starts a subsystem of the type as a new process (mvx.os.MvxStarter -strsu) on the first
	 * free port from SUBS_PORT; a debug subsystem (0x40) takes a debugger on its port plus the
	 * debug port offset.
	 * @return its port, or -1 when it did not start
	 */
	private int startSubs(int flags, String key)
	{
		if (shutdown)
			return -1;
		synchronized (subsystems) {
			int p = SUBS_PORT;
			while (findSubs(p) != null || !isFree(p))
				p++;
			ArrayList opts = new ArrayList();
			opts.add("-strsu");
			opts.add("-subsp:" + p);
			opts.add("-subsn");
			for (int i = 0; i < TYPE_BITS.length; i++) {
				if ((flags & TYPE_BITS[i]) != 0)
					opts.add(TYPE_OPTIONS[i]);
			}
			String[] jvm = null;
			if ((flags & 0x40) != 0)
				jvm = new String[] { "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address="
						+ (p + MvxDirectoryProvider.getDirectory().getSubsDebugPortOffset()) };
			KQLOG.I("MvxServer: starting subsystem " + MvxSupervisor.getTypeString(flags) + " on port " + p);
			Process proc = startChildVM(jvm, (String[]) opts.toArray(new String[opts.size()]));
			if (proc == null)
				return -1;
			processes.addElement(proc);
			SysEntry se = new SysEntry(addr, p, true);
			se.key = key;
			se.flags = flags;
			se.parentAddr = addr;
			se.parentPort = port;
			subsystems.addElement(se);
			return p;
		}
	}

	private SysEntry findSubs(int p)
	{
		for (int i = 0; i < subsystems.size(); i++) {
			SysEntry se = (SysEntry) subsystems.elementAt(i);
			if (se.port == p)
				return se;
		}
		return null;
	}

	protected void passOn(int request, int value)
	{
		send(new Vector(subsystems), request, value);
	}

	/**
	 * Ends the server and the subsystem processes it started.
	 */
	void endVM()
	{
		super.endVM();
		for (int i = 0; i < processes.size(); i++) {
			Process p = (Process) processes.elementAt(i);
			p.destroy();
			try {
				p.waitFor(10, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		for (int i = 0; i < subsystems.size(); i++)
			((SysEntry) subsystems.elementAt(i)).close();
	}
}
