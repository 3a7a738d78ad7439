package mvx.os.wm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import mvx.db.common.TransactionServer;
import mvx.db.metadata.ConfigData;
import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.os.movexExplorer.MEDispatcher;
import mvx.os.wm.api.AJob;
import mvx.os.wm.api.AServer;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;
import mvx.os.wm.html.servlet.SViewServer;
import mvx.util.KQLOG;
import mvx.util.KeyRing;

/**
 * The supervisor VM: one per system, on the supervisor port (default 6500, its MUX on the next
 * port). It hands out subsystems to the dispatchers, keeps the system's lock flags and status,
 * the LDA cache of the jobs and the users' company/division data.
 *
 * A company/division pair is written "CCCDDD" (conoDivi): the company as 3 digits, then the
 * division. A subsystem key is the system configuration of a company/division, "" when it has
 * none.
 */
public class MvxSupervisor extends GenericVM implements SysPool.IVerify
{
	private static MvxSupervisor instance = null;

	/** Job types that may not start now (bits: 1 interactive, 2 batch, 4 MI, 8 autojob ...). */
	private volatile int lockFlags = 0;

	/** LDA values of the jobs by createLDACacheKey. */
	private static final HashMap ldaCache = new HashMap();

	/** System configuration by "cono/divi"; read from the database, see getSubsKey. */
	private static HashMap sysconfTable = null;
	private static long sysconfRead = 0;

	/** The servers of the system (SysEntry), which start the subsystems. */
	private final Vector servers = new Vector();

	/** The subsystems of the system by key and type: one entry each, kept to ping them. */
	private final SysPool subsList = new SysPool();

	/** Connections to subsystems not handed out now (getSubs, freeSubs). */
	private final SysPool freePool = new SysPool();

	/** Users whose jobs run in a debug (0x40) or trace (0x400) subsystem. */
	private final TreeSet debugUsers = new TreeSet();
	private final TreeSet traceUsers = new TreeSet();

	private final PersistentCounters counters = PersistentCounters.getInstance();

	/** First port tried for a server this supervisor starts, and for servers it scans. */
	static final int SERVER_PORT = 2047;

	private MvxSupervisor(String addr, int port)
	{
		super("MvxSupervisor", addr, port);
		freePool.setVerify(this);
	}

	/**
	 * Builds the supervisor of this VM on the configured address and port.
	 */
	public static synchronized MvxSupervisor construct()
	{
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		instance = new MvxSupervisor(mdir.getSupervisorAddress(), mdir.getSupervisorPort());
		return instance;
	}

	/**
	 * @return the supervisor of this VM, or null when this VM has none
	 */
	public static MvxSupervisor getInstance()
	{
		return instance;
	}

	/**
	 * @return the supervisor of this VM, or null when the supervisor runs in another VM
	 */
	public static MvxSupervisor getLocal()
	{
		return instance;
	}

	/**
	 * Start-up check: the supervisor port and the MUX port after it can be bound.
	 */
	public static void checkParameters(MvxStarter.CheckToken ct)
	{
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		int port = mdir.getSupervisorPort();
		try {
			for (int p = port; p <= port + 1; p++) {
				try {
					new MvxServerSocket(1, p, 100).close();
				} catch (IOException ex) {
					ct.errorLog("mvx.os.wm.MvxSupervisor Unable to allocate port " + p + ": " + ex);
				}
			}
		} finally {
			ct.setDone();
		}
	}

	public int getVMType()
	{
		return 0;
	}

	/**
	 * Starts, in the supervisor's thread group, the transaction server, the dispatchers, the
	 * socket console, the ServerView pages and the agents (each agent ends at once when its
	 * settings leave it off); with scan, adopts the servers already running on this host.
	 */
	protected void startVM()
	{
		try {
			TransactionServer ts = new TransactionServer();
			ts.createMux();
			ts.start();
		} catch (Exception ex) {
			KQLOG.EX("MvxSupervisor: the transaction server did not start", ex);
		}
		new BatchDispatcher().start();
		new MIDispatcher(false).start();
		if (KeyRing.getMode_Trusted(2))
			new MIDispatcher(true).start();
		new BCIDispatcher().start();
		new MEDispatcher();
		new MvxKbdServer().start();
		SViewServer.start();
		new MvxStabilizer(this).start();
		new MailerDaemon(this).start();
		new SnmpDaemon(this).start();
		CounterAgent.startCounterAgent(this, port);
		if (scan) {
			for (int p = SERVER_PORT; p < SERVER_PORT + 10; p++) {
				AServer aServer = new AServer(addr, p);
				try {
					aServer.check();
					if (aServer.isUp() && aServer.getVMType() == 1)
						addServer(addr, p);
				} catch (IOException ex) {
					KQLOG.WX(ex);
				} finally {
					aServer.release();
				}
			}
		}
	}

	protected void passOn(int request, int value)
	{
		Vector all = new Vector(servers);
		for (Enumeration en = subsList.elements(); en.hasMoreElements();)
			all.add(en.nextElement());
		send(all, request, value);
	}

	void endVM()
	{
		SViewServer.stop();
		super.endVM();
		synchronized (MvxSupervisor.class) {
			if (instance == this)
				instance = null;
		}
		counters.save();
		freePool.removeAll();
		subsList.removeAll();
	}

	/**
	 * Adds a server (once) and the subsystems it runs.
	 */
	void addServer(String srvAddr, int srvPort)
	{
		SysEntry srv = new SysEntry(srvAddr, srvPort, true);
		synchronized (servers) {
			for (int i = 0; i < servers.size(); i++) {
				if (((SysEntry) servers.elementAt(i)).equals(srv))
					return;
			}
			servers.addElement(srv);
		}
		KQLOG.I("MvxSupervisor: server " + srvAddr + ":" + srvPort + " added");
		AServer aServer = new AServer(srvAddr, srvPort);
		try {
			aServer.check();
			if (!aServer.isUp())
				return;
			for (Enumeration en = aServer.listSubsystems(); en.hasMoreElements();) {
				ASubs aSubs = (ASubs) en.nextElement();
				if (aSubs.isUp())
					addSubs(aSubs.getAddr(), aSubs.getPort(), aSubs.key, aSubs.getFlags(), srv);
			}
		} catch (IOException ex) {
			KQLOG.EX("MvxSupervisor: subsystems of " + srv + " not read", ex);
		} finally {
			aServer.release();
		}
	}

	/**
	 * Adds a subsystem (once) to the subsystems handed out.
	 * @return its entry
	 */
	SysEntry addSubs(String subsAddr, int subsPort, String key, int flags, SysEntry server)
	{
		synchronized (subsList) {
			for (Enumeration en = subsList.elements(); en.hasMoreElements();) {
				SysEntry se = (SysEntry) en.nextElement();
				if (se.addr.equals(subsAddr) && se.port == subsPort)
					return se;
			}
			SysEntry se = new SysEntry(subsAddr, subsPort, true);
			se.key = key == null ? "" : key;
			se.flags = flags;
			se.parentAddr = server.addr;
			se.parentPort = server.port;
			subsList.addEntry(se);
			KQLOG.I("MvxSupervisor: subsystem " + se + " added, key '" + se.key + "'");
			// The next session of the socket console debugs a debug subsystem.
			if ((flags & 0x40) != 0)
				MvxKbdMonitor.setDebug(subsAddr, subsPort);
			return se;
		}
	}

	/**
	 * A free connection of the pool is handed out only while its subsystem answers.
	 */
	public boolean verify(SysEntry se) throws Exception
	{
		if (!se.check())
			throw new IOException(se + " is down");
		return true;
	}

	// Subsystems ================================================================

	/**
	 * A free subsystem of the given type (flags) for the default key; it is started when none
	 * is free. Give it back with freeSubs.
	 */
	public static SysEntry getSubs(String key, int flags) throws IOException
	{
		return getSubs(null, key, flags);
	}

	/**
	 * A free subsystem of the given type (flags) and key (getSubsKey) for the user; it is
	 * started when none is free. Give it back with freeSubs.
	 */
	public static SysEntry getSubs(String user, String key, int flags) throws IOException
	{
		MvxSupervisor sv = getLocal();
		if (sv != null)
			return sv.takeSubs(user, key, flags, true);
		// Outside the supervisor VM: the supervisor names one, this VM connects to it.
		ASupervisor aSuper = new ASupervisor();
		try {
			aSuper.check();
			if (!aSuper.isUp())
				throw new IOException("The supervisor " + aSuper + " is not up");
			ASubs aSubs = aSuper.getSubsystem(flags, user, key, 0, null, true);
			if (aSubs == null)
				throw new IOException("No subsystem of type " + getTypeString(flags));
			aSubs.release();
			SysEntry se = new SysEntry(aSubs.getAddr(), aSubs.getPort(), true);
			se.key = key == null ? "" : key;
			se.flags = flags;
			return se;
		} finally {
			aSuper.release();
		}
	}

	/**
	 * Gives back a subsystem got with getSubs.
	 */
	public static void freeSubs(SysEntry se)
	{
		MvxSupervisor sv = getLocal();
		if (sv != null && !sv.shutdown)
			sv.freePool.addEntry(se);
		else
			se.disconnect();
	}

	/**
	 * A connection to a subsystem of the type and key: a free one, else a new one to a running
	 * subsystem of that type (taken in turn), else (create) one to a subsystem started for it.
	 * Users set as debug or trace users get a debug or trace subsystem instead.
	 * @return the entry, or null when none runs and create is false
	 * @throws IOException while the supervisor is suspended or shutting down, or when no
	 * subsystem could be started
	 */
	SysEntry takeSubs(String user, String key, int flags, boolean create) throws IOException
	{
		if (shutdown || vmStatus == STATUS_SUSPENDED)
			throw new IOException("MvxSupervisor " + (shutdown ? "shutting down" : "suspended") + ": no new jobs");
		if (key == null)
			key = "";
		if (hasUser(debugUsers, user))
			flags = 0x40;
		else if (hasUser(traceUsers, user))
			flags = 0x400;
		SysEntry se = freePool.findEntry(key, flags);
		if (se != null)
			return se;
		synchronized (subsList) {
			Vector bin = subsList.findBin(key, flags);
			for (int n = bin == null ? 0 : bin.size(); n > 0 && bin.size() > 0; n--) {
				int ptr = Math.max(0, subsList.findBinPtr(key, flags)) % bin.size();
				subsList.setBinPtr(key, flags, ptr + 1);
				SysEntry subs = (SysEntry) bin.elementAt(ptr);
				if (subs.check())
					return subs.getClone();
				KQLOG.W("MvxSupervisor: subsystem " + subs + " is down, removed");
				subsList.removeEntry(subs);
				subs.disconnect();
			}
			if (!create)
				return null;
			return createSubs(key, flags).getClone();
		}
	}

	/**
	 * Has a server start a subsystem of the type (the first server that does); with no server up
	 * it starts one first.
	 */
	private SysEntry createSubs(String key, int flags) throws IOException
	{
		for (int round = 0; round < 2; round++) {
			Vector srvs = new Vector(servers);
			for (int i = 0; i < srvs.size(); i++) {
				SysEntry srv = (SysEntry) srvs.elementAt(i);
				int subsPort = -1;
				synchronized (srv) {
					try {
						MvxSocket sock = srv.getSocket();
						sock.writeInt(22);
						sock.writeInt(flags);
						sock.writeUTF(key);
						sock.flush();
						subsPort = sock.readInt();
					} catch (IOException ex) {
						KQLOG.W("MvxSupervisor: server " + srv + " did not start a subsystem: " + ex);
					}
				}
				if (subsPort > 0)
					return addSubs(srv.addr, subsPort, key, flags, srv);
			}
			if (round == 0 && srvs.isEmpty()) {
				// A server VM on this host, which registers itself once up.
				int p = SERVER_PORT;
				while (!MvxServer.isFree(p))
					p++;
				KQLOG.I("MvxSupervisor: no server, starting one on port " + p);
				GenericVM.startChildVM(null, new String[] { "-strso", "-srvf:" + p, "-srvn" });
			}
		}
		throw new IOException("No subsystem of type " + getTypeString(flags) + " could be started");
	}

	/**
	 * The requests of ASupervisor and of the servers.
	 */
	protected boolean serve(int cmd, MvxSocket sock) throws IOException
	{
		switch (cmd) {
			case 1: // servers
				Vector srvs = new Vector(servers);
				for (int i = 0; i < srvs.size(); i++) {
					SysEntry srv = (SysEntry) srvs.elementAt(i);
					sock.writeInt(1);
					sock.writeUTF(srv.addr);
					sock.writeInt(srv.port);
					sock.writeInt(srv.flags);
					boolean up;
					synchronized (srv) {
						up = srv.check();
					}
					sock.writeInt(up ? 0 : 1);
				}
				sock.writeInt(0);
				return true;
			case 3: // job queue of an owner: this system keeps none
				sock.readUTF();
				sock.writeInt(0);
				return true;
			case 5: // debug user
			case 17: { // trace user
				String user = sock.readUTF().trim().toUpperCase();
				boolean set = sock.readInt() == 1;
				TreeSet users = cmd == 5 ? debugUsers : traceUsers;
				synchronized (users) {
					if (set)
						users.add(user);
					else
						users.remove(user);
				}
				sock.writeInt(0);
				return true;
			}
			case 6:
			case 18: {
				TreeSet users = cmd == 6 ? debugUsers : traceUsers;
				Object[] list;
				synchronized (users) {
					list = users.toArray();
				}
				for (int i = 0; i < list.length; i++) {
					sock.writeInt(1);
					sock.writeUTF((String) list[i]);
				}
				sock.writeInt(0);
				return true;
			}
			case 8:
				sock.writeInt(lockFlags);
				return true;
			case 9:
				setLockFlags(sock.readInt());
				return true;
			case 10:
				sock.writeInt(SysParms.getPSWVALID());
				return true;
			case 11: { // a subsystem for another VM
				int flags = sock.readInt();
				String user = sock.readUTFN();
				String sysconf = sock.readUTFN();
				int cono = sock.readInt();
				String divi = sock.readUTFN();
				boolean create = sock.readBoolean();
				String key = sysconf != null ? sysconf : (cono != 0 ? getSubsKey(cono, divi) : "");
				SysEntry se = null;
				try {
					se = takeSubs(user, key, flags, create);
				} catch (IOException ex) {
					KQLOG.W("MvxSupervisor: no subsystem for " + sock.getInetAddress() + ": " + ex.getMessage());
				}
				if (se == null)
					sock.writeUTF("");
				else {
					sock.writeUTF(se.addr);
					sock.writeInt(se.port);
					freeSubs(se);
				}
				return true;
			}
			case 12: {
				int cono = sock.readInt();
				sock.writeUTFN(getSubsKey(cono, sock.readUTF()));
				return true;
			}
			case 13: {
				ConfigData.User u = ConfigData.getUser(sock.readUTF());
				sock.writeInt(u == null ? 0 : u.defaultCono);
				sock.writeUTFN(u == null ? null : u.defaultDivi);
				return true;
			}
			case 14: {
				ArrayList list = ConfigData.listConoDiviSysconfs();
				for (int i = 0; i < list.size(); i++) {
					ConfigData.ConoDivi cd = (ConfigData.ConoDivi) list.get(i);
					sock.writeInt(1);
					sock.writeInt(cd.cono);
					sock.writeUTF(cd.divi == null ? "" : cd.divi);
					sock.writeUTF(cd.sysconf == null ? "" : cd.sysconf);
				}
				sock.writeInt(0);
				return true;
			}
			case 15: {
				ArrayList list = ConfigData.listUsers();
				for (int i = 0; i < list.size(); i++) {
					ConfigData.User u = (ConfigData.User) list.get(i);
					sock.writeInt(1);
					sock.writeUTF(u.user);
					sock.writeInt(u.defaultCono);
					sock.writeUTF(u.defaultDivi == null ? "" : u.defaultDivi);
				}
				sock.writeInt(0);
				return true;
			}
			case 16:
				ConfigData.getSysConfData(sock.readUTF()).write(sock.getDataOutputStream());
				return true;
			case 20: // a server has started: its port
				addServer(sock.getInetAddress().getHostAddress(), sock.readInt());
				sock.writeInt(0);
				return true;
			case 76: {
				String key = sock.readUTF();
				HashMap values = new HashMap();
				for (int n = sock.readInt(); n > 0; n--)
					values.put(sock.readUTF(), sock.readUTF());
				setCacheValues(key, values);
				return true;
			}
			case 77: {
				HashMap values = getCacheValues(sock.readUTF());
				if (values == null)
					values = new HashMap();
				sock.writeInt(values.size());
				for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					sock.writeUTF((String) e.getKey());
					sock.writeUTF((String) e.getValue());
				}
				return true;
			}
			case 78: { // subsystems of a key and type
				String key = sock.readUTF();
				int flags = sock.readInt();
				for (Enumeration en = subsList.elements(); en.hasMoreElements();) {
					SysEntry se = (SysEntry) en.nextElement();
					if ((key.length() == 0 || key.equals(se.key)) && (flags == 0 || (se.flags & flags) != 0)) {
						sock.writeInt(1);
						sock.writeUTF(se.addr);
						sock.writeInt(se.port);
						sock.writeUTF(se.key);
						sock.writeInt(se.flags);
					}
				}
				sock.writeInt(0);
				return true;
			}
			case 82:
			case 87: { // jobs of all subsystems: owner, job name, user, type (0 all), and for 82 job number
				String owner = sock.readUTF();
				String jno = sock.readUTF();
				String name = sock.readUTF();
				int type = sock.readInt();
				String bjno = cmd == 82 ? sock.readUTF() : "";
				Vector jobs = findJobs(owner, jno, name, type, bjno);
				if (cmd == 87) {
					sock.writeInt(jobs.isEmpty() ? 0 : 1);
					return true;
				}
				for (int i = 0; i < jobs.size(); i++) {
					AJob job = (AJob) jobs.elementAt(i);
					sock.writeInt(1);
					sock.writeUTF(job.getAddr());
					sock.writeInt(job.getPort());
					sock.writeUTF(job.getName());
					sock.writeInt(job.getId());
					sock.writeUTF(job.getOwner());
					sock.writeInt(job.getType());
					sock.writeUTF(job.getJobStatus());
					sock.writeInt(job.getChange());
				}
				sock.writeInt(0);
				return true;
			}
			case 102:
				counters.serve(sock);
				return true;
			case 103: // a warning of another VM
				addWarning(sock.readUTF());
				return true;
			default:
				return false;
		}
	}

	/**
	 * The jobs of the subsystems that match: a blank text or type 0 matches all; the owner and
	 * user are matched with the job's owner, the job name with its name, the job number with
	 * its "Job no" property.
	 * @return the jobs (AJob)
	 */
	private Vector findJobs(String owner, String jno, String name, int type, String bjno)
	{
		Vector jobs = new Vector();
		for (Enumeration en = subsList.elements(); en.hasMoreElements();) {
			SysEntry se = (SysEntry) en.nextElement();
			ASubs aSubs = new ASubs(se.addr, se.port, se.flags, se.key);
			try {
				aSubs.check();
				if (!aSubs.isUp())
					continue;
				for (Enumeration ej = aSubs.listJobs(); ej.hasMoreElements();) {
					AJob job = (AJob) ej.nextElement();
					if (job == null)
						break;
					if (matches(owner, job.getOwner()) && matches(name, job.getOwner()) && matches(jno, job.getName())
							&& (type == 0 || (job.getType() & type) != 0) && (bjno.trim().length() == 0 || bjno.trim().equals(jobNumber(job))))
						jobs.addElement(job);
				}
			} catch (IOException ex) {
				KQLOG.W("MvxSupervisor: jobs of " + se + " not read: " + ex);
			} finally {
				aSubs.release();
			}
		}
		return jobs;
	}

	private static boolean matches(String filter, String value)
	{
		return filter == null || filter.trim().length() == 0 || filter.trim().equalsIgnoreCase(value == null ? "" : value.trim());
	}

	private static boolean hasUser(TreeSet users, String user)
	{
		if (user == null)
			return false;
		synchronized (users) {
			return users.contains(user.trim().toUpperCase());
		}
	}

	private static String jobNumber(AJob job)
	{
		for (Enumeration en = job.getProperties(); en.hasMoreElements();) {
			AJob.Property p = (AJob.Property) en.nextElement();
			if (p.name.equals("Job no"))
				return p.value.trim();
		}
		return "";
	}

	/**
	 * The subsystem key of a company/division: its system configuration, "" when it has none.
	 */
	public static String getSubsKey(int cono, String divi)
	{
		String id = cono + "/" + (divi == null ? "" : divi.trim());
		synchronized (MvxSupervisor.class) {
			// An unknown pair rereads the table, at most once a minute.
			long now = System.currentTimeMillis();
			if (sysconfTable == null || (!sysconfTable.containsKey(id) && now - sysconfRead > 60000)) {
				HashMap table = new HashMap();
				ArrayList list = ConfigData.listConoDiviSysconfs();
				for (int i = 0; i < list.size(); i++) {
					ConfigData.ConoDivi cd = (ConfigData.ConoDivi) list.get(i);
					String d = cd.divi == null ? "" : cd.divi.trim();
					table.put(cd.cono + "/" + d, cd.sysconf == null ? "" : cd.sysconf.trim());
				}
				sysconfTable = table;
				sysconfRead = now;
			}
			String key = (String) sysconfTable.get(id);
			return key == null ? "" : key;
		}
	}

	/**
	 * The subsystem key of a company/division written "CCCDDD"; "" for null.
	 */
	public static String getSubsKey(String conoDivi)
	{
		if (conoDivi == null || conoDivi.trim().length() == 0) return "";
		return getSubsKey(getConoFromConoDivi(conoDivi), getDiviFromConoDivi(conoDivi));
	}

	// Company and division ======================================================

	/**
	 * @return "CCCDDD": the company as 3 digits (more if it is larger), then the division
	 * trimmed. conoDivi(1, "AAA") gives "001AAA".
	 */
	public static String conoDivi(int cono, String divi)
	{
		StringBuffer sb = new StringBuffer(6);
		String c = Integer.toString(cono);
		for (int i = c.length(); i < 3; i++) sb.append('0');
		sb.append(c);
		if (divi != null) sb.append(divi.trim());
		return sb.toString();
	}

	/**
	 * @return the company of a conoDivi string, 0 when there is none
	 */
	public static int getConoFromConoDivi(String conoDivi)
	{
		if (conoDivi == null) return 0;
		try {
			return Integer.parseInt(conoDivi.substring(0, Math.min(3, conoDivi.length())).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * @return the division of a conoDivi string, "" when there is none
	 */
	public static String getDiviFromConoDivi(String conoDivi)
	{
		if (conoDivi == null || conoDivi.length() <= 3) return "";
		return conoDivi.substring(3).trim();
	}

	/**
	 * @return the user's default company/division as conoDivi, or null for an unknown user
	 */
	public static String getDefaultConoDivi(String user)
	{
		ConfigData.User u = ConfigData.getUser(user);
		if (u == null) return null;
		return conoDivi(u.defaultCono, u.defaultDivi);
	}

	/**
	 * @return true when the user may work in the company/division
	 */
	public static boolean userHasConoDivi(String user, int cono, String divi)
	{
		return ConfigData.userHasConoDivi(user, cono, divi);
	}

	/**
	 * License check of a user logon at the license server.
	 * @return 0 = licensed, 1 to 5 = a license error. There is no license server here, so the
	 * check always refuses (1).
	 */
	public static int checkLicense(String licensedUsers, String currentUsers, String user)
	{
		return 1;
	}

	/**
	 * Letters of the job or subsystem type bits: I interactive (1), B batch (2), M MI (4),
	 * A autojob (8), S SQL (0x10), D debug (0x40), X/Y/Z (0x80/0x100/0x200), T trace (0x400).
	 * Example: 2 gives "B", 0x41 gives "ID".
	 */
	public static String getTypeString(int type)
	{
		StringBuffer sb = new StringBuffer(4);
		if ((type & 0x001) != 0) sb.append('I');
		if ((type & 0x002) != 0) sb.append('B');
		if ((type & 0x004) != 0) sb.append('M');
		if ((type & 0x008) != 0) sb.append('A');
		if ((type & 0x010) != 0) sb.append('S');
		if ((type & 0x040) != 0) sb.append('D');
		if ((type & 0x080) != 0) sb.append('X');
		if ((type & 0x100) != 0) sb.append('Y');
		if ((type & 0x200) != 0) sb.append('Z');
		if ((type & 0x400) != 0) sb.append('T');
		return sb.toString();
	}

	// LDA cache =================================================================

	/**
	 * @return "cono;divi;user" (division and user trimmed)
	 */
	public static String createLDACacheKey(int cono, String divi, String user)
	{
		return cono + ";" + (divi == null ? "" : divi.trim()) + ";" + (user == null ? "" : user.trim());
	}

	/**
	 * The cached LDA values (name to value) of a key from createLDACacheKey: kept here in the
	 * supervisor VM, else asked of the supervisor.
	 * @return a copy, or null when nothing is cached or the supervisor can't be reached
	 */
	public static HashMap getCacheValues(String key)
	{
		if (getLocal() != null) {
			synchronized (ldaCache) {
				HashMap map = (HashMap) ldaCache.get(key);
				return map == null ? null : new HashMap(map);
			}
		}
		String[] k = splitLDACacheKey(key);
		ASupervisor aSuper = new ASupervisor();
		try {
			aSuper.check();
			Map map = aSuper.getCacheValues(k[2], Integer.parseInt(k[0]), k[1]);
			return map == null ? null : new HashMap(map);
		} catch (IOException ioe) {
			KQLOG.EX("Failed to get the LDA cache values from the supervisor", ioe);
			return null;
		} finally {
			aSuper.release();
		}
	}

	/**
	 * Stores the LDA values (String name to String value) of a key from createLDACacheKey, here
	 * in the supervisor VM, else in the supervisor.
	 */
	public static void setCacheValues(String key, HashMap values)
	{
		if (getLocal() != null) {
			synchronized (ldaCache) {
				ldaCache.put(key, new HashMap(values));
			}
			return;
		}
		String[] k = splitLDACacheKey(key);
		ASupervisor aSuper = new ASupervisor();
		try {
			aSuper.check();
			aSuper.setCacheValues(k[2], Integer.parseInt(k[0]), k[1], values);
		} catch (IOException ioe) {
			KQLOG.EX("Failed to set the LDA cache values in the supervisor", ioe);
		} finally {
			aSuper.release();
		}
	}

	/**
	 * {cono, divi, user} of a createLDACacheKey key.
	 */
	private static String[] splitLDACacheKey(String key)
	{
		String[] k = { "0", "", "" };
		int a = key.indexOf(';');
		int b = a < 0 ? -1 : key.indexOf(';', a + 1);
		if (b < 0) return k;
		k[0] = key.substring(0, a);
		k[1] = key.substring(a + 1, b);
		k[2] = key.substring(b + 1);
		return k;
	}

	// State =====================================================================

	/**
	 * @return the job types that may not start now (bits of getTypeString)
	 */
	public int getLockFlags()
	{
		return lockFlags;
	}

	public void setLockFlags(int flags)
	{
		lockFlags = flags;
	}

	/**
	 * Shuts the system down: no new jobs, then the running ones end within the grace time.
	 * @param sock the requester, which sends the grace seconds; null for the console
	 */
	public void doShutdown(MvxSocket sock)
	{
		int grace = SysParms.getGRACE();
		if (sock != null) {
			try {
				grace = sock.readInt();
			} catch (IOException ex) {
				KQLOG.WX(ex);
			}
		}
		shutdown(grace);
	}
}
