package mvx.os.wm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mvx.db.metadata.ConfigData;
import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;

/**
 * The supervisor VM: one per system, on the supervisor port (default 6500, its MUX on the next
 * port). It hands out subsystems to the dispatchers, keeps the system's lock flags and status,
 * the LDA cache of the jobs and the users' company/division data.
 *
 * A company/division pair is written "CCCDDD" (conoDivi): the company as 3 digits, then the
 * division. A subsystem key is the system configuration of a company/division, "" when it has
 * none.
 */
public class MvxSupervisor extends GenericVM
{
	private static MvxSupervisor instance = null;

	/** Job types that may not start now (bits: 1 interactive, 2 batch, 4 MI, 8 autojob ...). */
	private volatile int lockFlags = 0;

	/** LDA values of the jobs by createLDACacheKey. */
	private static final HashMap ldaCache = new HashMap();

	/** System configuration by "cono/divi"; read from the database, see getSubsKey. */
	private static HashMap sysconfTable = null;
	private static long sysconfRead = 0;

	private MvxSupervisor(String addr, int port)
	{
		super("MvxSupervisor", addr, port);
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
					MvxServerSocket sock = new MvxServerSocket(1, p, 100);
					sock.close();
				} catch (IOException ex) {
					ct.errorLog("mvx.os.wm.MvxSupervisor Unable to allocate port " + p + ": " + ex);
				}
			}
		} finally {
			ct.setDone();
		}
	}

	public void runThread()
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	// Subsystems ================================================================

	/**
	 * A free subsystem of the given type (flags) for the default key; it is started when none
	 * is free. Give it back with freeSubs.
	 */
	public static SysEntry getSubs(String key, int flags) throws IOException
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * A free subsystem of the given type (flags) and key (getSubsKey) for the user; it is
	 * started when none is free. Give it back with freeSubs.
	 */
	public static SysEntry getSubs(String user, String key, int flags) throws IOException
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Gives back a subsystem got with getSubs.
	 */
	public static void freeSubs(SysEntry se)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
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
	 * License check of a user logon.
	 * @return 0 = licensed, 1 to 5 = a license error. There is no license server, so every user
	 * is licensed.
	 */
	public static int checkLicense(String licensedUsers, String currentUsers, String user)
	{
		return 0;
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
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
