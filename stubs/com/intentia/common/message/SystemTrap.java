/*
 * Stand-in for com.intentia.common.message.SystemTrap,
 * the maker's SNMP trap message, which can't be had here.
 * Only the members that mvx.os.wm.SnmpDaemon uses.
 */
package com.intentia.common.message;

import java.util.ArrayList;
import java.util.List;


/**
 * An SNMP trap: generic trap type, severity, message id, a specific code and the variable
 * bindings (OID, value) in the order added.
 */
public class SystemTrap {

	private int generic;
	private int severity;
	private int id;
	private int specific;
	private List variables = new ArrayList();

	public SystemTrap(int generic, int severity, int id, int specific) {
		this.generic = generic;
		this.severity = severity;
		this.id = id;
		this.specific = specific;
	}

	public void addVariable(String oid, String value) {
		variables.add(new String[] { oid, value });
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("SystemTrap[generic=" + generic + " severity=" + severity
				+ " id=" + id + " specific=" + specific);
		for (int i = 0; i < variables.size(); i++) {
			String[] v = (String[]) variables.get(i);
			sb.append(' ').append(v[0]).append('=').append(v[1]);
		}
		return sb.append(']').toString();
	}
}
