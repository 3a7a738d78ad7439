package mvx.os.wm;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mvx.util.MvxHashtable;

/**
 * Base of the directories (MvxDirectoryCL, MvxDirectoryRB). A subclass reads the parameters by
 * name; this class adds the path forms (parts joined with '.') and the typed getters, which read
 * the SYUSR bundle and fall back to the defaults below.
 */
public abstract class MvxDirectoryShim implements IMvxDirectory
{
	public MvxDirectoryShim()
	{
	}

	// Read by name, implemented by the subclasses ==============================

	public abstract String getParameterString(String name, String defValue);
	public abstract String getParameterString(String user, String name, String defValue);
	public abstract String getParameterStringSilent(String name, String defValue);
	public abstract String getParameterStringSilent(String user, String name, String defValue);

	public abstract int getParameterInt(String name, int defValue);
	public abstract int getParameterInt(String user, String name, int defValue);
	public abstract int getParameterIntSilent(String name, int defValue);
	public abstract int getParameterIntSilent(String user, String name, int defValue);

	public abstract String[] getParameterList(String name, String[] defValue);
	public abstract String[] getParameterList(String user, String name, String[] defValue);
	public abstract String[] getParameterListSilent(String name, String[] defValue);
	public abstract String[] getParameterListSilent(String user, String name, String[] defValue);

	public abstract MvxHashtable getParameters();
	public abstract Map getTypedParameters();
	public abstract void setInfoParameter(String name, String value);
	public abstract void clearCache();

	// Path forms ================================================================

	/**
	 * Joins the parts with '.': {"boot","supervisor","port"} gives "boot.supervisor.port".
	 */
	protected static String pathName(String[] path)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < path.length; i++) {
			if (i > 0) sb.append('.');
			sb.append(path[i]);
		}
		return sb.toString();
	}

	public String getParameterString(String[] path, String defValue)
	{
		return getParameterString(pathName(path), defValue);
	}

	public String getParameterString(String user, String[] path, String defValue)
	{
		return getParameterString(user, pathName(path), defValue);
	}

	public String getParameterStringSilent(String[] path, String defValue)
	{
		return getParameterStringSilent(pathName(path), defValue);
	}

	public String getParameterStringSilent(String user, String[] path, String defValue)
	{
		return getParameterStringSilent(user, pathName(path), defValue);
	}

	public int getParameterInt(String[] path, int defValue)
	{
		return getParameterInt(pathName(path), defValue);
	}

	public int getParameterInt(String user, String[] path, int defValue)
	{
		return getParameterInt(user, pathName(path), defValue);
	}

	public int getParameterIntSilent(String[] path, int defValue)
	{
		return getParameterIntSilent(pathName(path), defValue);
	}

	public int getParameterIntSilent(String user, String[] path, int defValue)
	{
		return getParameterIntSilent(user, pathName(path), defValue);
	}

	public String[] getParameterList(String[] path, String[] defValue)
	{
		return getParameterList(pathName(path), defValue);
	}

	public String[] getParameterList(String user, String[] path, String[] defValue)
	{
		return getParameterList(user, pathName(path), defValue);
	}

	public String[] getParameterListSilent(String[] path, String[] defValue)
	{
		return getParameterListSilent(pathName(path), defValue);
	}

	public String[] getParameterListSilent(String user, String[] path, String[] defValue)
	{
		return getParameterListSilent(user, pathName(path), defValue);
	}

	// Helpers of the typed getters ==============================================

	/**
	 * A string that is never null: an unset or blank value gives defValue.
	 */
	private String string(String name, String defValue)
	{
		String s = getParameterStringSilent(name, null);
		if (s == null || s.trim().length() == 0) return defValue;
		return s.trim();
	}

	/**
	 * Like string(), but a missing value is reported (settings a working system needs).
	 */
	private String required(String name, String defValue)
	{
		String s = getParameterString(name, null);
		if (s == null || s.trim().length() == 0) return defValue;
		return s.trim();
	}

	private int integer(String name, int defValue)
	{
		return getParameterIntSilent(name, defValue);
	}

	/**
	 * true/1/yes/on and false/0/no/off (any case); anything else gives defValue.
	 */
	private boolean bool(String name, boolean defValue)
	{
		String s = getParameterStringSilent(name, null);
		if (s == null) return defValue;
		s = s.trim();
		if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on"))
			return true;
		if (s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off"))
			return false;
		return defValue;
	}

	private String[] list(String name, String[] defValue)
	{
		return getParameterListSilent(name, defValue);
	}

	/**
	 * The certificate list as a set of distinguished names in the form KeyRing looks up: spaces
	 * removed and lower case. Never null.
	 */
	private Set certificates(String name)
	{
		Set set = new HashSet();
		String[] dn = list(name, null);
		for (int i = 0; dn != null && i < dn.length; i++) {
			String s = dn[i].replaceAll(" ", "").toLowerCase();
			if (s.length() > 0) set.add(s);
		}
		return set;
	}

	// Authorization (MvxStarter.initAuthorization) ==============================

	/** Mode of the internal sockets (type 1), 0 = off. */
	public int getAuthModeInternal() { return integer("auth.mode.internal", 0); }

	/** Mode of the MI API sockets (type 2), 0 = off. */
	public int getAuthModeAPI() { return integer("auth.mode.api", 0); }

	/** Mode of the BCI sockets (type 3), 0 = off. */
	public int getAuthModeBci() { return integer("auth.mode.bci", 0); }

	/** Mode of the ME sockets (type 4), 0 = off. */
	public int getAuthModeMe() { return integer("auth.mode.me", 0); }

	/** Mode of ServerView (type 5), 0 = off. */
	public int getAuthModeServerView() { return integer("auth.mode.serverview", 0); }

	/** Keystore file name under mvx/res/. */
	public String getAuthKeystoreName() { return string("auth.keystore.name", "Fnd.jks"); }

	public String getAuthKeystorePassword() { return string("auth.keystore.password", ""); }

	public String getAuthCertificatePassword() { return string("auth.certificate.password", ""); }

	public String getAuthDistinguishedName() { return string("auth.distinguishedName", ""); }

	/** Distinguished names allowed on the internal sockets; never null. */
	public Set getCertificatesInternal() { return certificates("auth.certificates.internal"); }

	/** Distinguished names allowed on the MI API sockets; never null. */
	public Set getCertificatesMi() { return certificates("auth.certificates.api"); }

	/** Distinguished names allowed on the BCI sockets; never null. */
	public Set getCertificatesBci() { return certificates("auth.certificates.bci"); }

	/** Distinguished names allowed on the ME sockets; never null. */
	public Set getCertificatesMe() { return certificates("auth.certificates.me"); }

	// Endpoints =================================================================

	public String getSupervisorAddress() { return string("boot.supervisor.addr", "127.0.0.1"); }

	public int getSupervisorPort() { return integer("boot.supervisor.port", 6500); }

	/** Port of the BatchDispatcher (batch jobs, RemoteJob). */
	public int getBatchDispatcherPort() { return integer("boot.batchdispatcher.batch.port", 6801); }

	/** Port of the MIDispatcher (MI API clients). */
	public int getBatchDispatcherPort_MI() { return integer("boot.batchdispatcher.port", 6800); }

	/** Port of the trusted MIDispatcher. */
	public int getBatchDispatcherPort_MI_Trusted() { return integer("boot.batchdispatcher.trusted.port", 6802); }

	/** true: MI connections are always proxied by the dispatcher. */
	public boolean getAPIProxy() { return bool("boot.batchdispatcher.apiproxy", true); }

	/** Entries "user,program,X|Y|Z"; null when none. */
	public String[] getJobtypeRouting() { return list("boot.jobtype.routing", null); }

	public int getMWSFFeaturesPort() { return integer("mwsf.features.port", 9090); }

	/** Seconds before an idle BCI session is logged off. */
	public int getMWSFFeaturesDisconnecttime(int defValue) { return integer("mwsf.features.disconnecttime", defValue); }

	public int getMWSFFeaturesPoolMaxsize() { return integer("mwsf.features.pool.maxsize", 1); }

	public int getMeDispatcherPort() { return integer("me.dispatcher.port", 9973); }

	public int getMeProxyPort(int defValue) { return integer("me.proxy.port", defValue); }

	public int getMeProxyRange(int defValue) { return integer("me.proxy.range", defValue); }

	public int getKbdServerPort(int defValue) { return integer("boot.kbdserver.port", defValue); }

	public int getServerviewPort() { return integer("boot.wm.html.port", 6666); }

	public boolean getServerviewRequireLogon() { return bool("boot.wm.html.requireLogon", false); }

	/** Added to a subsystem port to give its debug port. */
	public int getSubsDebugPortOffset() { return integer("boot.subs.debug.portoffset", 100); }

	/** Milliseconds. */
	public int getSysEntryPingTimeout() { return integer("boot.sysentry.pingtimeout", 10000); }

	// System parameters (SysParms) ==============================================

	public boolean getSysparamsCLSRU() { return bool("boot.sysparms.CLSRU", true); }

	public boolean getSysparamsTstamp() { return bool("boot.sysparms.TSTAMP", true); }

	public int getSysparamsLogout(int defValue) { return integer("boot.sysparms.LOGOUT", defValue); }

	public int getSysparamsLogChg(int defValue) { return integer("boot.sysparms.LOGCHG", defValue); }

	public int getSysparamsLogCom(int defValue) { return integer("boot.sysparms.LOGCOM", defValue); }

	public int getSysparamsBacklog(int defValue) { return integer("boot.sysparms.BACKLOG", defValue); }

	public int getSysparamsGrace(int defValue) { return integer("boot.sysparms.GRACE", defValue); }

	/**
	 * "0" (all off), "1" (all on) or letters D, I, T, L; never empty. true/false count as 1/0.
	 */
	public String getSysparamsKQLOG()
	{
		String s = string("boot.sysparms.KQLOG", "1");
		if (s.equalsIgnoreCase("true")) return "1";
		if (s.equalsIgnoreCase("false")) return "0";
		return s;
	}

	// Runtime ===================================================================

	/** Directory of logs and dumps, used as a prefix (ends with the separator). */
	public String getLogPath()
	{
		String path = required("runtime.log.path", "");
		if (path.length() > 0) new File(path).mkdirs();	// the callers write into it without a check
		if (path.length() > 0 && !path.endsWith(File.separator) && !path.endsWith("/")) path += File.separator;
		return path;
	}

	public String getMovexName() { return string("boot.movex.name", "Movex Java"); }

	/** Comma-separated packages searched for programs; never null. */
	public String getServersLoadOrder() { return string("runtime.servers.loadorder", "mvx.app.pgm"); }

	/** The process name (set as info parameter), or null. */
	public String getProcessName() { return string("boot.process.name", null); }

	/** Minutes before the autojobs are cycled, 0 = never. */
	public int getStarterAutoJobsLifetime() { return integer("runtime.starter.autojobs.lifetime", 0); }

	public char getCsvSeparatorChar()
	{
		String s = getParameterStringSilent("runtime.csv.separator", null);
		if (s == null || s.length() == 0) return ',';
		return s.charAt(0);
	}

	/** Class names of PerfMon modules, or null. */
	public String[] getPerfmonModules() { return list("runtime.perfmon.modules", null); }

	public boolean getPerfmonShowMDBTrans() { return bool("runtime.perfmon.showMDBTrans", false); }

	public boolean getCounteragentRun() { return bool("runtime.counteragent.run", false); }

	/** Milliseconds between two writes. */
	public int getCounteragentDelay() { return integer("runtime.counteragent.delay", 60000); }

	public boolean getPersistentCountersCountDb() { return bool("runtime.persistentcounters.count.db", false); }

	public boolean getPersistentCountersCountJob() { return bool("runtime.persistentcounters.count.job", false); }

	public boolean getPersistentCountersCountProgram() { return bool("runtime.persistentcounters.count.program", false); }

	public boolean getPersistentCountersCountUserAudit() { return bool("runtime.persistentcounters.count.userAudit", false); }

	// Database ==================================================================

	public String getDbConUser() { return required("db.con.user", ""); }

	public String getDbConPassword() { return required("db.con.password", ""); }

	public String getDbUrl() { return required("db.con.url", ""); }

	/** JDBC driver class. */
	public String getDbMetadataDriverName() { return required("db.con.metadatadrivername", ""); }

	/** Comma-separated schemas; never null. */
	public String getDbLibraryList() { return required("db.con.libraryList", ""); }

	/** SQL, HYBRID or RLAAS400. */
	public String getDbStrategy() { return string("db.con.strategy", "SQL"); }

	/** Database type (ORACLE and UDB400 are special); never null. */
	public String getDbType() { return string("db.con.type", ""); }

	public int getDbTableBytesPerChar() { return integer("db.con.bytesPerChar", 1); }

	/** Above -1: record access uses the library list. */
	public int getDbLibrarylistStrategy() { return integer("db.con.libraryListStrategy", 0); }

	/** Between library and table in SQL names (MvxDBProvider: "PGMLIB.xYxxx_00"). */
	public String getDbSchemaSeparator() { return string("db.con.schemaSeparator", "."); }

	/** Comma-separated cached tables; never null. */
	public String getDbCache() { return string("db.con.cache", ""); }

	public int getDbRLAFilePool() { return integer("db.rla.filePool", 10); }

	public String getDbRLADatabaseEncoding() { return string("db.rla.databaseEncoding", "UNICODE"); }

	// Logon (MvxDirectoryProvider.setPasswordValidation) ========================

	public String getLogonAS400Server() { return string(MvxDirectoryProvider.AS400Server, ""); }

	public String getLogonNTDC1() { return string(MvxDirectoryProvider.NTDomain1, ""); }

	public String getLogonNTDC2() { return string(MvxDirectoryProvider.NTDomain2, ""); }

	public String getLogonLdapServer1() { return string(MvxDirectoryProvider.LDAPServer1, ""); }

	public String getLogonLdapServer2() { return string(MvxDirectoryProvider.LDAPServer2, ""); }

	public String getLogonLdapPort() { return string(MvxDirectoryProvider.LDAPPort, ""); }

	public String getLogonLdapTop() { return string(MvxDirectoryProvider.LDAPTop, ""); }

	public String getLogonLdapPrefix() { return string(MvxDirectoryProvider.LDAPPrefix, ""); }

	public String getLogonLdapSuffix() { return string(MvxDirectoryProvider.LDAPSuffix, ""); }

	/** The old spelling of the suffix key. */
	public String getLogonLdapSufix() { return string(MvxDirectoryProvider.LDAPOldSuffix, ""); }

	/** "1" = a blank password is accepted. */
	public String getLogonLdapAcceptBlankPassword() { return string(MvxDirectoryProvider.LDAPAcceptBlankPassword, ""); }

	public String[] getLogonLdapV2Queries() { return list(MvxDirectoryProvider.LDAPv2Queries, new String[0]); }

	public String[] getLogonLdapV2BindUsers() { return list(MvxDirectoryProvider.LDAPv2BindUsers, new String[0]); }

	public String[] getLogonLdapV2BindPasswords() { return list(MvxDirectoryProvider.LDAPv2BindPasswords, new String[0]); }

	// ME, output, API, pool, RAM database =======================================

	/** ASCII or EBCDIC; never null. */
	public String getMeDspCharmode() { return string("me.dsp.charmode", "ASCII"); }

	/** Heartbeat timeout in seconds. */
	public int getMeDspTimeout(int defValue) { return integer("me.dsp.timeout", defValue); }

	/** Libraries of the MEX view, separated by blanks or commas; never null. */
	public String getMexViewPath() { return string("me.mexview.path", ""); }

	public String getMvxOutStreamServeCodepage(String defValue) { return string("runtime.mvxout.streamservecodepage", defValue); }

	/** YMD, DMY or MDY. */
	public String getMvxOutDateFormat(String defValue) { return string("runtime.mvxout.dateformat", defValue); }

	public boolean getMvxOutShowTime() { return bool("runtime.mvxout.showtime", true); }

	public boolean getMvxOutStreamAllVars() { return bool("runtime.mvxout.streamallvars", false); }

	public int getMvxOutConnectAndResponseTimeOutSeconds(int defValue) { return integer("runtime.mvxout.connectandresponsetimeoutseconds", defValue); }

	public boolean getApiAuthorization() { return bool("api.authorization", false); }

	/** Seconds. */
	public int getApiTimeout(int defValue) { return integer("api.timeout", defValue); }

	public int getPoolMinFree(int defValue) { return integer("pool.minfree", defValue); }

	/** Kilobytes. */
	public int getPoolMaxHeap(int defValue) { return integer("pool.maxheap", defValue); }

	public int getPoolSweepFrequency(int defValue) { return integer("pool.sweep.frequency", defValue); }

	public int getPoolSweepCount(int defValue) { return integer("pool.sweep.count", defValue); }

	public boolean getPoolTrace() { return bool("pool.trace", false); }

	/** Records after which RAM data moves to disk; negative = never. */
	public int getRamDbGo2DiskThreshold(int defValue) { return integer("ramdb.go2disk.threshold", defValue); }

	/** Directory of the disk files, or null for the default temp directory. */
	public String getRamDbGo2DiskDirectory() { return string("ramdb.go2disk.directory", null); }
}
