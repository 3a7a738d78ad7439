package mvx.os.wm;

import mvx.os.MvxStarter;

/**
 * The server VM (default port 2047): it starts the subsystems of its host and keeps track of
 * them for the supervisor.
 */
public class MvxServer extends GenericVM
{
	private static MvxServer instance = null;

	/** true: report to the parent VM once up (a server started as a child VM). */
	private static boolean bNotify = false;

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
	 * Start-up check of the server settings; calls ct.setDone() when finished.
	 */
	public static void checkParameters(MvxStarter.CheckToken ct)
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	public void runThread()
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
