/*
 * Stand-in for com.intentia.common.message.SystemTrap,
 * the maker's SNMP trap message, which can't be had here.
 * Only the members that mvx.os.wm.SnmpDaemon uses; SystemMessageManager sends it as an SNMPv1
 * trap through SNMP4J.
 */
package com.intentia.common.message;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;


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

	/**
	 * The trap as an SNMPv1 PDU: the generic and specific trap numbers, the enterprise
	 * 1.3.6.1.4.1.21070 (the maker's, as in the OIDs its variables use), the time since this VM
	 * started, the variables as strings, then the severity and the message id as integers
	 * (1.3.6.1.4.1.21070.1.3.2.3 and .4, the stand-in's own); the agent address stays 0.0.0.0
	 * (the receiver sees the sender's).
	 */
	PDU toPDU() {
		PDUv1 pdu = new PDUv1();
		pdu.setType(PDU.V1TRAP);
		pdu.setEnterprise(new OID(ENTERPRISE));
		pdu.setGenericTrap(generic);
		pdu.setSpecificTrap(specific);
		pdu.setTimestamp(ManagementFactory.getRuntimeMXBean().getUptime() / 10);
		for (int i = 0; i < variables.size(); i++) {
			String[] v = (String[]) variables.get(i);
			pdu.add(new VariableBinding(new OID(v[0]), new OctetString(v[1])));
		}
		pdu.add(new VariableBinding(new OID(ENTERPRISE + ".1.3.2.3"), new Integer32(severity)));
		pdu.add(new VariableBinding(new OID(ENTERPRISE + ".1.3.2.4"), new Integer32(id)));
		return pdu;
	}

	private static final String ENTERPRISE = "1.3.6.1.4.1.21070";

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
