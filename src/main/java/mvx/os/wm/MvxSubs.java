package mvx.os.wm;

import mvx.os.MvxStarter;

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
	protected PortResolver portRes = null;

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

	/**
	 * Start-up check of the subsystem settings; calls ct.setDone() when finished.
	 */
	public static void checkParameters(MvxStarter.CheckToken ct)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Start-up check of a subsystem on the given port; calls ct.setDone() when finished.
	 */
	public static void checkParameters(MvxStarter.CheckToken ct, int port)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * The check itself, run by a SubsCheckThread; calls ct.setDone() when finished.
	 */
	static void check(MvxStarter.CheckToken ct)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void runThread()
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
