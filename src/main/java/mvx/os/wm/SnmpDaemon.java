/*
 * Runs a background thread that periodically turns VM warnings into SNMP traps. Settings are read
 * once, when the class loads, into static fields that every instance shares. Each pass parses the
 * severity and id at the front of each warning message and holds back repeats that fall within the
 * resend time unless the id is significant. Warnings whose id passes the filter and whose severity
 * is within the maximum go to sendTrap.
 */
package mvx.os.wm;

import com.intentia.common.message.SystemMessageManager;
import com.intentia.common.message.SystemTrap;

import java.util.HashMap;
import java.util.Iterator;

import mvx.os.MvxThread;
import mvx.util.KQLOG;
import mvx.util.MvxCalendar;

public class SnmpDaemon extends MvxThread {
	private static final boolean DEBUG = false;

	/**
	 * Minutes between passes: runThread sleeps p_runInterval * 60 seconds, so the default 10 gives
	 * 600 seconds. These p_ initial values are also the defaults passed to the directory lookups.
	 */
	static int p_runInterval = 10;

	static int p_minSeverity = 0;

	/**
	 * A warning qualifies only if its parsed severity is at most this value, so with the default 0
	 * only severity 0 or below is sent.
	 */
	static int p_maxSeverity = 0;

	static int p_resendTime = 0;

	static String[] p_recipients = null;

	static String p_interval = null;

	/**
	 * Keyed by the full message text, it holds a clone of the warning last recorded, whose
	 * lastSeen is compared with the new one's to apply the resend time.
	 */
	static HashMap warningsTable = new HashMap();

	static HashMap filterTable = new HashMap();

	/**
	 * Ids, or "*", whose repeats skip the resend delay.
	 */
	static HashMap significantTable = new HashMap();

	boolean[] timeslots;

	int count = 0;

	MvxCalendar calendar = new MvxCalendar();

	GenericVM vm;

	public SnmpDaemon(GenericVM vm) {
		super();
		setDaemon(true);
		setName("SnmpDaemon");
		this.vm = vm;
	}

	public void runThread() {
		if (p_recipients == null || p_recipients.length == 0) {
			KQLOG.W("SnmpDaemon has no recipients configured, will stop.");
			return;
		}

		while (!isCondemned()) {
			sleepSeconds(p_runInterval * 60);

			Iterator it = vm.getWarnings();
			StringBuffer message = new StringBuffer();

			/*
			 * Get all warnings that has has maxseverty or below and that have
			 * changed
			 */

			int severity = 100;

			while (it.hasNext()) {
				Warning warning = (Warning) it.next();
				String s = warning.getMessage();

				// Messages are expected as severity;id;text, so "3;17;disk full" gives severity 3
				// and id 17. With no semicolon, or one at the start, no severity is parsed,
				// bEnough stays false and no trap is sent.
				int ix = s.indexOf(";"), si;
				boolean bEnough = false;
				if (ix > 0) {
					String sev = s.substring(0, ix);
					try {
						si = Integer.parseInt(sev);
						if (si < severity)
							severity = si;
						if (si <= p_maxSeverity)
							bEnough = true;
					} catch (Exception ex) {
						KQLOG.EX("SnmpDaemon: Invalid warning format " + s,
								ex);
						continue;
					}
				}

				int id = 0;
				// If no first semicolon was found, ix is -1 and the id search starts at 0. With no
				// second semicolon, id stays 0 and ids stays empty.
				int ox = ix + 1;
				ix = s.indexOf(";", ox);
				String ids = "";
				if (ix > 0) {
					ids = s.substring(ox, ix);
					try {
						id = Integer.parseInt(ids);
					} catch (Exception ex) {
						KQLOG.EX("SnmpDaemon: Invalid warning format " + s,
								ex);
						continue;
					}
				}

				Warning w2 = (Warning) warningsTable.get(warning.getMessage());
				if (w2 != null) {
					// The minutes come from integer division, so a lastSeen gap of 90000 counts as
					// 1. The warning is skipped while that value is below p_resendTime.
					if (((warning.getLastSeen() - w2.getLastSeen()) / (1000 * 60)) < p_resendTime
							&& !significantTable.containsKey("*")
							&& !significantTable.containsKey(ids))
						continue; // Will not be resent yet. Bad boy..
					// The table is updated before the filter check, so a filtered-out warning also
					// starts a resend window.
					warningsTable.put(warning.getMessage(), warning.clone());
				} else {
					warningsTable.put(warning.getMessage(), warning.clone());
				}

				if ((filterTable.containsKey("*") || filterTable.containsKey(ids))
						&& bEnough) {
					// The shared buffer is cleared for each warning. The trap text is the original
					// message followed by the first-seen and last-seen date-time, each after a
					// semicolon.
					message.setLength(0);
					message.append(s);
					message.append(';');
					message.append(calendar
							.movexDateSixString(warning.getFirstSeen())
							+ "-" + calendar.movexTimeString(warning.getFirstSeen()));
					message.append(';');
					message.append(calendar
							.movexDateSixString(warning.getLastSeen())
							+ "-" + calendar.movexTimeString(warning.getLastSeen()));
					message.append('\n');

					sendTrap(message.toString(), id);
				}
			}
		}
	}

	/**
	 * Takes the severity again from the text before the first semicolon, or 0 if there is none.
	 * Sets p_recipients on the shared manager before every send.
	 */
	void sendTrap(String message, int id) {
		SystemMessageManager smm = SystemMessageManager.getInstance();

		KQLOG.I("Sending SNMP Trap " + message);

		int ix = message.indexOf(';');
		int severity = 0;
		if (ix > 0)
			severity = Integer.parseInt(message.substring(0, ix));

		SystemTrap st = new SystemTrap(2, severity,
				id, 0);

		st.addVariable("1.3.6.1.4.1.21070.1.3.2.2", message);

		smm.setHosts(p_recipients);
		smm.send(st);

		KQLOG.I("Sending SNMP Trap finished " + st);
	}

	/*
	 * Reads the [snmp] settings: minseverity, maxseverity, recipients,
	 * interval, resendtime, filter and significant.
	 */

	static private void initParameters() {

		IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);

		p_runInterval = mdir.getParameterInt("Stabilizer", pn_runInterval,
				p_runInterval);
		p_resendTime = mdir.getParameterInt("Stabilizer", pn_resendTime,
				p_resendTime);
		p_minSeverity = mdir.getParameterInt("Stabilizer", pn_minSeverity,
				p_minSeverity);
		p_maxSeverity = mdir.getParameterInt("Stabilizer", pn_maxSeverity,
				p_maxSeverity);
		p_recipients = mdir.getParameterList("Stabilizer", pn_recipients, null);

		/* Init filter table */
		String filter = mdir.getParameterString("Stabilizer", pn_filter, null);
		// A value of exactly "*" matches every id; any other value is read as a comma list.
		if (filter != null) {
			if (filter.equals("*")) {
				filterTable.put("*", "*");
			} else {
				int ox = 0;
				int ix = 0;
				// Splits a comma list, so "12,40" gives ids "12" and "40". Items are trimmed.
				while ((ix = filter.indexOf(',', ox)) > 0) {
					String id = filter.substring(ox, ix).trim();
					filterTable.put(id, id);
					ox = ix + 1;
				}
				if (filter.length() - ox > 0) {
					String id = filter.substring(ox).trim();
					filterTable.put(id, id);
				}
			}
		}

		/* Init significant table */
		String significant = mdir.getParameterString("Stabilizer",
				pn_significant, null);
		if (significant != null) {
			if (significant.equals("*")) {
				significantTable.put("*", "*");
			} else {
				int ox = 0;
				int ix = 0;
				while ((ix = significant.indexOf(',', ox)) > 0) {
					String id = significant.substring(ox, ix).trim();
					significantTable.put(id, id);
					ox = ix + 1;
				}
				if (significant.length() - ox > 0) {
					String id = significant.substring(ox).trim();
					significantTable.put(id, id);
				}
			}
		}
	}

	static final String[] pn_movexName = { "boot", "movex", "name" };
	static final String[] pn_minSeverity = { "snmp", "minseverity" };
	static final String[] pn_maxSeverity = { "snmp", "maxseverity" };
	static final String[] pn_recipients = { "snmp", "recipients" };
	static final String[] pn_runInterval = { "snmp", "interval" };
	static final String[] pn_resendTime = { "snmp", "resendtime" };
	static final String[] pn_filter = { "snmp", "filter" };
	static final String[] pn_significant = { "snmp", "significant" };



	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/3 $";
    static {
        // Static initializers run in textual order, so this block must stay after the pn_ arrays,
        // which would otherwise still be null when initParameters reads them.
        initParameters();
    }
}
