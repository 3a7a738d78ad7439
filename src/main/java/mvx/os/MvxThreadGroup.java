package mvx.os;

/**
 * The thread group of a VM (supervisor, server or subsystem). Threads started by the VM run in it,
 * and so do the jobs they create, which find their VM through getOwner() and take the first 6 bytes
 * of getId() (IPv4 address and port of the VM, big-endian) into their session id.
 */
public class MvxThreadGroup extends ThreadGroup {
	private final Object owner;
	private final byte[] id;

	/**
	 * Creates a group under the group of the current thread.
	 * @param name the group name
	 * @param owner the VM that owns the group (a GenericVM)
	 * @param id the VM id: at least 6 bytes, IPv4 address (4) then port (2), big-endian; it is copied
	 */
	public MvxThreadGroup(String name, Object owner, byte[] id) {
		this(Thread.currentThread().getThreadGroup(), name, owner, id);
	}

	/**
	 * Creates a group under parent.
	 * @param parent the parent group
	 * @param name the group name
	 * @param owner the VM that owns the group (a GenericVM)
	 * @param id the VM id: at least 6 bytes, IPv4 address (4) then port (2), big-endian; it is copied
	 * @throws IllegalArgumentException if id is null or shorter than 6 bytes
	 */
	public MvxThreadGroup(ThreadGroup parent, String name, Object owner, byte[] id) {
		super(parent, name);
		if (id == null || id.length < 6)
			throw new IllegalArgumentException("MvxThreadGroup id needs at least 6 bytes");
		this.owner = owner;
		this.id = id.clone();
	}

	/** @return the VM that owns this group */
	public Object getOwner() {
		return owner;
	}

	/** @return a copy of the VM id (IPv4 address, port, and any further bytes given) */
	public byte[] getId() {
		return id.clone();
	}

	/**
	 * Text form of a group id for file names: "a.b.c.d_port", e.g. "127.0.0.1_6100"; bytes after the
	 * sixth are not shown.
	 * @return the text, or "" when gid is null or shorter than 6 bytes
	 */
	public static String gidToString(byte[] gid) {
		if (gid == null || gid.length < 6)
			return "";
		StringBuffer sb = new StringBuffer(24);
		sb.append(gid[0] & 255).append('.');
		sb.append(gid[1] & 255).append('.');
		sb.append(gid[2] & 255).append('.');
		sb.append(gid[3] & 255).append('_');
		sb.append(((gid[4] & 255) << 8) + (gid[5] & 255));
		return sb.toString();
	}
}
