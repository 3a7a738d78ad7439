package mvx.os.wm;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import mvx.app.common.MIPROXY;
import mvx.db.dal.DALProperties;
import mvx.db.dal.DALStat;
import mvx.os.MvxJob;
import mvx.os.MvxServerSocket;
import mvx.os.MvxSocket;
import mvx.os.MvxStarter;
import mvx.os.MvxThreadGroup;
import mvx.os.PGC;
import mvx.os.bci.BCISession;
import mvx.os.movexExplorer.MEConstants;
import mvx.os.movexExplorer.MEProgramRunner;
import mvx.os.movexExplorer.MESession;
import mvx.runtime.MvxSession;
import mvx.util.KQLOG;

/**
 * A subsystem VM (default port 6100): it runs the jobs of the types in its flags (1 interactive,
 * 2 batch, 4 MI, 8 autojob, 0x40 debug, 0x80/0x100/0x200 X/Y/Z, 0x400 trace) and the ME and BCI
 * sessions.
 */
public class MvxSubs extends GenericVM
{
	private static MvxSubs instance = null;

	private final int flags;

	/** true: report to the parent VM once up (a subsystem started as a child VM). */
	private boolean bNotify = false;

	/** Where the clients of MI jobs connect back to their job; set when the subsystem starts. */
	protected volatile PortResolver portRes = null;

	/** Users (ME and BCI sessions) the subsystem serves now. */
	private int reservedUsers = 0;

	private MvxSubs(String addr, int port, int flags)
	{
		super("MvxSubs", addr, port);
		this.flags = flags;
	}

	/**
	 * Builds the subsystem of this VM on the given port.
	 */
	public static synchronized MvxSubs construct(int port, int flags)
	{
		instance = new MvxSubs(MvxDirectoryProvider.getDirectory().getSupervisorAddress(), port, flags);
		return instance;
	}

	public void setNotify(boolean notify)
	{
		bNotify = notify;
	}

	/**
	 * @return the job type bits of this subsystem
	 */
	public int getFlags()
	{
		return flags;
	}

	public PortResolver getPortRes()
	{
		return portRes;
	}

	/**
	 * A session (ME or BCI) of a user has ended.
	 */
	public synchronized void unReserveUser()
	{
		if (reservedUsers > 0) reservedUsers--;
	}

	private synchronized void reserveUser()
	{
		reservedUsers++;
	}

	/**
	 * Start-up check of the subsystem settings; calls ct.setDone() when finished.
	 */
	public static void checkParameters(MvxStarter.CheckToken ct)
	{
		new SubsCheckThread(ct).start();
	}

	/**
	 * Start-up check of a subsystem on the given port: the port can be bound. Calls ct.setDone()
	 * when finished.
	 */
	public static void checkParameters(MvxStarter.CheckToken ct, int port)
	{
		try {
			new MvxServerSocket(1, port, 100).close();
		} catch (IOException ex) {
			ct.errorLog("mvx.os.wm.MvxSubs Unable to allocate port " + port + ": " + ex);
		} finally {
			ct.setDone();
		}
	}

	/**
	 * The check itself, run by a SubsCheckThread: a subsystem process can be started, that is the
	 * Java launcher of this VM runs. Calls ct.setDone() when finished.
	 */
	static void check(MvxStarter.CheckToken ct)
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		try {
			Process p = new ProcessBuilder(new String[] { java, "-version" }).redirectErrorStream(true).start();
			while (p.getInputStream().read() >= 0)
				;
			if (p.waitFor() != 0)
				ct.errorLog("mvx.os.wm.MvxSubs " + java + " -version ended with " + p.exitValue());
		} catch (Exception ex) {
			ct.errorLog("mvx.os.wm.MvxSubs Unable to run " + java + ": " + ex);
		} finally {
			ct.setDone();
		}
	}

	public int getVMType()
	{
		return 2;
	}

	/**
	 * Opens the port resolver of the MI jobs (on a free port, told to the MI clients with each
	 * job) and, as a child VM, reports that it is up. -dPROFF:1 profiles every job.
	 */
	protected void startVM()
	{
		if (SysParms.getPROFF())
			MvxProfiler.setGlobalProfile(true, 0, false);
		try {
			portRes = new PortResolver(0);
		} catch (IOException ex) {
			KQLOG.EX("MvxSubs: no port resolver, MI jobs can not start", ex);
		}
		if (bNotify)
			notifyStarted();
	}

	/**
	 * No new jobs or sessions while the subsystem is suspended, locked or shutting down.
	 */
	private boolean acceptsJobs()
	{
		return !shutdown && vmStatus != STATUS_SUSPENDED && vmStatus != STATUS_LOCKED;
	}

	/**
	 * The jobs of the subsystem.
	 */
	Vector listJobs()
	{
		Vector jobs = new Vector();
		Thread[] tl = listThreads();
		for (int i = 0; i < tl.length; i++) {
			if (tl[i] instanceof MvxJob)
				jobs.addElement(tl[i]);
		}
		return jobs;
	}

	private MvxJob findJob(int id)
	{
		Thread t = findThread(id);
		return t instanceof MvxJob ? (MvxJob) t : null;
	}

	/**
	 * Starts a batch job; null when it could not be started.
	 */
	private PGC startJob(int flags, int cono, String divi, String lanc, String usid, String pgm, String bjno, String jna, String mrpLib)
	{
		if (!acceptsJobs()) {
			KQLOG.W("MvxSubs: job " + pgm + " of " + usid + " not started, the subsystem is " + (shutdown ? "shutting down" : "suspended or locked"));
			return null;
		}
		try {
			return new PGC(pgm, bjno, cono, divi, lanc, usid, flags, jna, mrpLib);
		} catch (Exception ex) {
			KQLOG.EX("MvxSubs: job " + pgm + " of " + usid + " not started", ex);
			return null;
		}
	}

	/**
	 * The requests of the dispatchers (1 session, 4 job, 18 job with its id) and of ASubs, AJob
	 * and ADebugger.
	 */
	protected boolean serve(int cmd, MvxSocket sock) throws IOException
	{
		switch (cmd) {
			case 1: { // session: type, client address and port, user, client version
				int type = sock.readInt();
				String clientAddr = sock.readUTF();
				int clientPort = sock.readInt();
				String uid = sock.readUTF();
				int version = sock.readInt();
				if (!acceptsJobs()) {
					KQLOG.W("MvxSubs: session of " + uid + " not started, the subsystem is " + (shutdown ? "shutting down" : "suspended or locked"));
					return true;
				}
				InetAddress ip = InetAddress.getByName(clientAddr);
				switch (type) {
					case MEConstants.MVXPROGRAM:
					case MEConstants.MVXNG_PROGRAM_HB:
					case MEConstants.MVXPROGRAM_TRUSTED:
						reserveUser();
						new MESession(ip, clientPort, uid, this, type == MEConstants.MVXNG_PROGRAM_HB, type == MEConstants.MVXPROGRAM_TRUSTED, version);
						break;
					case MEConstants.BCIMOVEXFUNCTION:
					case MEConstants.BCIMOVEXFUNCTION_TRUSTED:
						reserveUser();
						new BCISession(ip, clientPort, uid, this, type == MEConstants.BCIMOVEXFUNCTION_TRUSTED, version);
						break;
					case MEConstants.MVXMOVEXFUNCTION:
					case MEConstants.MVXNG_MOVEXFUNCTION_HB:
					case MEConstants.MVXMOVEXFUNCTION_TRUSTED:
						new MEProgramRunner(ip, clientPort, uid, type == MEConstants.MVXNG_MOVEXFUNCTION_HB, type == MEConstants.MVXMOVEXFUNCTION_TRUSTED, version);
						break;
					default:
						KQLOG.E("MvxSubs: unknown session type " + type + " from " + sock.getInetAddress());
				}
				return true;
			}
			case 4:
			case 18: {
				int flags = sock.readInt();
				if (cmd == 4 && flags == 4) { // MI job: user, program, company, division
					String uid = sock.readUTF();
					String pgm = sock.readUTF();
					int cono = sock.readInt();
					String divi = sock.readUTF();
					int portId = -1;
					if (acceptsJobs() && portRes != null) {
						// Its client connects to the port resolver and sends the port id.
						portId = portRes.getNewId();
						MIPROXY proxy = MIPROXY.getFromPool(uid, cono, divi);
						if (proxy == null || !proxy.runProgram(pgm, portId))
							new PGC(pgm, uid, portId, true, cono, divi);
					}
					sock.writeInt(portRes != null ? portRes.port : -1);
					sock.writeInt(portId);
					return true;
				}
				int cono = sock.readInt();
				String divi = sock.readUTF();
				String lanc = sock.readUTF();
				String usid = sock.readUTF();
				String pgm = sock.readUTF();
				String bjno = sock.readUTF();
				String jna = sock.readUTF();
				String mrpLib = sock.readUTF();
				boolean blocking = cmd == 18 && sock.readBoolean();
				PGC job = startJob(flags, cono, divi, lanc, usid, pgm, bjno, jna, mrpLib);
				if (job != null && blocking) {
					try {
						job.join();
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				}
				sock.writeInt(job != null ? 0 : 1);
				if (cmd == 18 && job != null)
					sock.writeInt(job.getThreadIdSafe());
				return true;
			}
			case 0x03: { // properties and call stack of a job
				MvxJob job = findJob(sock.readInt());
				sock.writeInt(job != null ? 0 : 1);
				if (job != null)
					writeInfo(sock, job);
				return true;
			}
			case 14: { // debugger: job, sub-request
				MvxJob job = findJob(sock.readInt());
				if (job != null)
					job.debugCmd(sock);
				else {
					int sub = sock.readInt();
					if (sub == MvxDebugger.ADDWATCH || sub == MvxDebugger.SETBREAK || sub == MvxDebugger.REMOVE_BREAK || sub == MvxDebugger.REMOVE_WATCH)
						sock.readUTF();
					else if (sub == MvxDebugger.EXEC_WAIT)
						sock.readInt();
					sock.writeInt(1);
				}
				return true;
			}
			case 0x10: { // status stack of a job
				MvxJob job = findJob(sock.readInt());
				String[] stack = job != null ? job.getStatusStack() : new String[0];
				for (int i = 0; i < stack.length; i++) {
					sock.writeInt(1);
					sock.writeUTF(stack[i]);
				}
				sock.writeInt(0);
				return true;
			}
			case 0x11: { // job still running
				MvxJob job = findJob(sock.readInt());
				sock.writeInt(job != null && job.isAlive() ? 0 : 1);
				return true;
			}
			case 0x1a: { // fine trace: job, 1 start / 2 stop
				MvxJob job = findJob(sock.readInt());
				if (job != null)
					job.fineTraceCmd(sock);
				else {
					sock.readInt();
					sock.writeInt(1);
				}
				return true;
			}
			case 0x1b: { // concept log: job, 1 start / 2 stop, concept
				MvxJob job = findJob(sock.readInt());
				if (job != null)
					job.conceptLogCmd(sock);
				else {
					sock.readInt();
					sock.readUTF();
					sock.writeInt(1);
				}
				return true;
			}
			case 0x1c: { // dynamic trace of a job: start
				MvxJob job = findJob(sock.readInt());
				if (job != null)
					getDynaTracer().startJobTrace(sock, job);
				else {
					sock.readString();
					sock.readBoolean();
					sock.readString();
					sock.readBoolean();
					sock.readString();
					sock.readString();
					sock.writeInt(1);
				}
				return true;
			}
			case 0x1d: { // dynamic trace of a job: stop
				MvxJob job = findJob(sock.readInt());
				if (job != null)
					getDynaTracer().stopJobTrace(sock, job);
				else
					sock.writeInt(1);
				return true;
			}
			case 51: // class path
				sock.writeUTF(System.getProperty("java.class.path"));
				return true;
			case 52: // number of jobs
				sock.writeInt(listJobs().size());
				return true;
			case 53: { // jobs
				Vector jobs = listJobs();
				for (int i = 0; i < jobs.size(); i++) {
					MvxJob job = (MvxJob) jobs.elementAt(i);
					Object owner = job.getProperty("Owner");
					sock.writeInt(1);
					sock.writeUTF(job.getName());
					sock.writeInt(job.getThreadId());
					sock.writeInt(job.getType());
					sock.writeUTF(owner != null ? owner.toString() : job.getUid());
					sock.writeUTF(job.getStatus());
					sock.writeInt(job.getActivityLevel());
					sock.writeLong(job.getStartTime());
					sock.writeBoolean(job.getProfiler() != null);
					sock.writeBoolean(job.getMvxDebugger() != null || job.getMvxFineTrace() != null);
					sock.writeInt(job.getCpuUsage());
					writeInfo(sock, job);
				}
				sock.writeInt(0);
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * The properties of a job (name, value), then its call stack (program, level), each list
	 * ended by 0.
	 */
	private static void writeInfo(MvxSocket sock, MvxJob job) throws IOException
	{
		for (Enumeration en = job.getProperties(); en != null && en.hasMoreElements();) {
			String name = (String) en.nextElement();
			sock.writeInt(1);
			sock.writeUTF(name);
			sock.writeUTF(String.valueOf(job.getProperty(name)));
		}
		sock.writeInt(0);
		MvxSession session = job.getSession();
		if (session != null) {
			int level = 0;
			for (Enumeration en = session.getCallStack(); en.hasMoreElements(); level++) {
				sock.writeInt(1);
				sock.writeUTF(MvxSession.getProgramName(en.nextElement()));
				sock.writeInt(level);
			}
		}
		sock.writeInt(0);
	}

	/**
	 * The jobs end within the grace time of a shutdown (99); when it is called off (39) they run
	 * on.
	 */
	protected void passOn(int request, int value)
	{
		Vector jobs = listJobs();
		for (int i = 0; i < jobs.size(); i++) {
			MvxJob job = (MvxJob) jobs.elementAt(i);
			if (request == 99)
				ThreadKiller.kill(job, value);
			else {
				synchronized (ThreadKiller.condemnedList) {
					ThreadKiller.condemnedList.removeAll(Collections.singleton(job));
				}
				job.setCondemned(false);
			}
		}
	}

	/**
	 * Ends the subsystem; the statistics of its database statements are written when collected.
	 */
	void endVM()
	{
		super.endVM();
		if (DALProperties.getDALStatistics() > 0)
			DALStat.printStats(MvxThreadGroup.gidToString(vmGroup.getId()));
	}
}
