/*
 * Stand-in for com.intentia.common.message.SystemMessageManager,
 * the maker's sender of system messages as SNMP traps, which can't be had here.
 * Only the members that mvx.os.wm.SnmpDaemon uses.
 */
package com.intentia.common.message;


/**
 * Sends SystemTraps to the SNMP managers set with setHosts. One shared instance.
 */
public class SystemMessageManager {

	private static SystemMessageManager instance;

	private String[] hosts = new String[0];

	private SystemMessageManager() {
	}

	public static synchronized SystemMessageManager getInstance() {
		if (instance == null) {
			instance = new SystemMessageManager();
		}
		return instance;
	}

	/**
	 * @param hosts the trap receivers, "host" or "host:port"
	 */
	public synchronized void setHosts(String[] hosts) {
		this.hosts = hosts == null ? new String[0] : (String[]) hosts.clone();
	}

	/**
	 * Sends the trap to every host.
	 */
	public void send(SystemTrap trap) {
		throw new UnsupportedOperationException("NOT WRITTEN YET");
	}
}
