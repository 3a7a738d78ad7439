package mvx.os.wm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import mvx.os.MvxThread;
import mvx.os.MvxThreadGroup;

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
	protected boolean scan = false;

	/** The group the VM's threads and jobs run in; its owner is this VM. */
	protected MvxThreadGroup vmGroup;

	private final DynaTracer dynaTracer = new DynaTracer();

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
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Blocks until the VM serves its port.
	 */
	public void waitStart()
	{
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}

	/**
	 * Adds a warning "severity;id;text;...". A warning with the same message is counted on the
	 * one already kept, which is marked seen again.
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
