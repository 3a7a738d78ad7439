/*
 * Stand-in for com.intentia.common.message.SystemMessageManager,
 * the maker's sender of system messages as SNMP traps, which can't be had here.
 * Only the members that mvx.os.wm.SnmpDaemon uses; the traps go out through SNMP4J (SNMPv1,
 * community "public", UDP).
 */
package com.intentia.common.message;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;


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
		this.hosts = hosts == null ? new String[0] : hosts.clone();
	}

	/**
	 * Sends the trap to every host, port 162 unless the host names one. A host that can't be
	 * reached is reported on stderr; the others still get the trap.
	 */
	public void send(SystemTrap trap) {
		String[] to;
		synchronized (this) {
			to = hosts;
		}
		Snmp snmp = null;
		try {
			snmp = new Snmp(new DefaultUdpTransportMapping());
			snmp.listen();
			for (int i = 0; i < to.length; i++) {
				try {
					CommunityTarget target = new CommunityTarget(address(to[i]), new OctetString("public"));
					target.setVersion(SnmpConstants.version1);
					snmp.send(trap.toPDU(), target);
				} catch (Exception e) {
					System.err.println("SystemMessageManager: trap not sent to " + to[i] + ": " + e);
				}
			}
		} catch (IOException e) {
			System.err.println("SystemMessageManager: no SNMP transport: " + e);
		} finally {
			if (snmp != null) {
				try {
					snmp.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** "host" or "host:port" (an IPv6 address as is, or in brackets before the port). */
	private static UdpAddress address(String host) throws UnknownHostException {
		String h = host.trim();
		int port = SnmpConstants.DEFAULT_NOTIFICATION_RECEIVER_PORT;
		int ix = h.lastIndexOf(':');
		if (ix > 0 && (h.indexOf(':') == ix || h.charAt(ix - 1) == ']')) {
			port = Integer.parseInt(h.substring(ix + 1));
			h = h.substring(0, ix);
		}
		if (h.startsWith("[") && h.endsWith("]"))
			h = h.substring(1, h.length() - 1);
		return new UdpAddress(InetAddress.getByName(h), port);
	}
}
