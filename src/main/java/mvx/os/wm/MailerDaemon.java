/*
 * Runs a daemon thread that wakes every p_runInterval minutes, scans the warnings of the given
 * GenericVM and mails the selected ones to the configured recipients. Settings and the id filter
 * are read once, in the static initializer, from the directory's "Stabilizer" parameters, so every
 * instance shares them. Each warning message is expected to start with "severity;id;", both
 * integers. The lowest severity seen picks the mail subject, and only warnings whose id passes the
 * filter and whose severity is at most p_maxSeverity go into the body. A mail goes out when that
 * count changes while a severe enough warning exists, or at a status report time with at least one
 * selected warning.
 */
package mvx.os.wm;

import java.util.HashMap;
import java.util.Iterator;

import mvx.os.MvxThread;
import mvx.util.KQLOG;
import mvx.util.MvxCalendar;
import mvx.util.mail.Sender;

public class MailerDaemon extends MvxThread {
	static int p_runInterval = 10;
	static String p_movexName = "Movex Java";
	static int p_minSeverity = 0;
	static int p_maxSeverity = 0;
	static String[] p_statusReports;
	static String[] p_recipients;
	static String p_sender;
	static String p_interval;
	
	/**
	 * Holds filter ids as both key and value, and "*" admits every id. It is filled only by
	 * initParameters, so with no filter parameter it stays empty and no warning is ever selected.
	 */
	private static HashMap filterTable = new HashMap();
	
	/**
	 * One flag per status report time, true from the moment that slot fires until the clock drops
	 * back below it; left null when no report times are configured.
	 */
	boolean[] timeslots;
	/**
	 * Number of warnings in the last mail sent; a new mail for severe warnings needs a different
	 * count.
	 */
	int count = 0;
	MvxCalendar calendar = new MvxCalendar();
	GenericVM vm;

	public MailerDaemon(GenericVM vm) {
		super();
		setDaemon(true);
		setName("MailerDaemon");
		this.vm = vm;
		if (p_statusReports != null) {
			timeslots = new boolean[p_statusReports.length];
		}
	}

	public void runThread() {
		if (p_recipients == null || p_recipients.length == 0) {
			KQLOG.W("MailerDaemon has no recipients configured, will stop.");
			return;
		}

		if (p_runInterval < 1) {
			KQLOG.W("MailerDaemon has no runInterval configured, will stop.");
			return;
		}
		while (!isCondemned()) {
			// Sleeps before the first scan too, so nothing is sent during the first p_runInterval
			// minutes.
			MvxThread.sleepSeconds(p_runInterval * 60);
			int newCount = 0;
			Iterator it = vm.getWarnings();
			StringBuffer message = new StringBuffer();
			// Starts above any expected severity, so it stays 100 when no warning carries a
			// parsable one; every parsed warning lowers it, whether or not it passes the filter.
			int severity = 100;
			while (it.hasNext()) {
				Warning warning = (Warning) it.next();
				String s = warning.getMessage();
				int ix = s.indexOf(";");
				boolean bEnough = false;
				// A message with no ';' after its first character gets no severity and can never
				// be selected.
				if (ix > 0) {
					String sev = s.substring(0, ix);
					int si;
					try {
						si = Integer.parseInt(sev);
						if (si < severity) {
							severity = si;
						}
						if (si <= p_maxSeverity) {
							bEnough = true;
						}
					} catch (Exception ex) {
						KQLOG.EX("MailerDaemon: Invalid warning format " + s, ex);
						continue;
					}
				}
				// With no first ';', ix is -1 and ox becomes 0, so the id search restarts at the
				// beginning; with no second ';' the id stays empty and only the "*" filter can
				// match.
				int ox = ix + 1;
				ix = s.indexOf(";", ox);
				String ids = "";
				if (ix > 0) {
					ids = s.substring(ox, ix);
					try {
						// The id only has to parse as an integer; it is matched as raw text, so
						// "017" does not match a filter entry "17".
						Integer.parseInt(ids);
					} catch (Exception ex) {
						KQLOG.EX("MailerDaemon: Invalid warning format " + s, ex);
						continue;
					}
				}
				if (filterTable.containsKey("*") || filterTable.containsKey(ids)) {
					if (bEnough) {
						message.append(s);
						message.append(';');
						// Each selected warning becomes one line: the raw message, then first seen
						// and last seen as date-time.
						message.append(calendar.movexDateSixString(warning.getFirstSeen())
								+ "-"
								+ calendar.movexTimeString(warning.getFirstSeen()));
						message.append(';');
						message.append(calendar.movexDateSixString(warning.getLastSeen())
								+ "-"
								+ calendar.movexTimeString(warning.getLastSeen()));
						message.append('\n');
						newCount++;
					}
				}
			}
			// Report times are compared with movexTime() minus its last two digits. A slot fires
			// once when a wake-up lands at most p_runInterval minutes at or after its value. It
			// rearms once the time falls below that value again.
			int timeVal = calendar.movexTime() / 100;
			// Converts hhmm to minutes of the day so the window check works across hours: report
			// 0955, interval 10, wake at 1003 gives 603 - 595 = 8, which is within the window,
			// though the raw hhmm difference is 48.
			int timeMin = timeVal / 100 * 60 + timeVal % 100;
			boolean itsTime = false;
			if (p_statusReports != null) {
				// Is now a status report time?
				for (int i = 0; i < p_statusReports.length; i++) {
					int reportVal = Integer.parseInt(p_statusReports[i]);
					int reportMin = reportVal / 100 * 60 + reportVal % 100;
					if (timeVal >= reportVal && timeMin - reportMin <= p_runInterval && !timeslots[i]) {
						itsTime = true;
						timeslots[i] = true;
					}
					if (timeVal < reportVal && timeslots[i]) {
						timeslots[i] = false;
					}
				}
			}
			String subject = "";
			// A lowest severity of 0 means critical, up to p_minSeverity a problem report, and
			// anything above that a status report.
			if (severity <= p_minSeverity) {
				if (severity==0) {
					subject = p_movexName + " - Movex Critical Problem " + calendar.movexDateSix() + "-" + calendar.movexTimeString();
				} else {
					subject = p_movexName + " - Movex Problem Report " + calendar.movexDateSix() + "-" + calendar.movexTimeString();				
				}
			} else {
				subject = p_movexName + " - Movex Status Report " + calendar.movexDateSix() + "-" + calendar.movexTimeString();
			}
			// && binds tighter than ||. A mail goes out on a changed selected count while some
			// warning is at or below p_minSeverity, or at a report time with any selection; count
			// is updated only when a mail is sent.
			if (newCount != count && severity <= p_minSeverity || (itsTime && newCount > 0)) {
				sendMail(subject, message.toString());
				count = newCount;
			}
		}
	}

	/**
	 * Fills a new Sender from the configured sender and recipients and sends it; the debug lines
	 * only log Sender's static settings.
	 */
	void sendMail(String subject, String message) {
		KQLOG.I("Sending status report");
		Sender s = new Sender();
		if (KQLOG.debF) {
			KQLOG.D("mailer\t" + Sender.mailer);
		}
		if (KQLOG.debF) {
			KQLOG.D("smtphost\t" + Sender.smtphost);
		}
		if (KQLOG.debF) {
			KQLOG.D("protocol\t" + Sender.protocol);
		}
		if (KQLOG.debF) {
			KQLOG.D("mailhost\t" + Sender.mailhost);
		}
		s.from = p_sender;
		s.subject = subject;
		s.text = message;
		s.recipients = p_recipients;
		s.send();
		KQLOG.I("Sending status report finished");
	}

	static final String[] pn_minSeverity = { "mailer", "minseverity" };
	static final String[] pn_maxSeverity = { "mailer", "maxseverity" };
	static final String[] pn_statusReports = { "mailer", "statusreports" };
	static final String[] pn_recipients = { "mailer", "recipients" };
	static final String[] pn_sender = { "mailer", "sender" };
	static final String[] pn_runInterval = { "mailer", "interval" };
	static final String[] pn_filter = { "mailer", "filter" };

	/**
	 * Each lookup falls back to the current static value, except report times, recipients and
	 * filter, which fall back to null.
	 */
	private static void initParameters() {
		MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
		p_runInterval = mdir.getParameterInt("Stabilizer", pn_runInterval, p_runInterval);
		p_movexName = mdir.getMovexName();
		p_minSeverity = mdir.getParameterInt("Stabilizer", pn_minSeverity, p_minSeverity);
		p_maxSeverity = mdir.getParameterInt("Stabilizer", pn_maxSeverity, p_maxSeverity);
		p_statusReports = mdir.getParameterList("Stabilizer", pn_statusReports, null);
		p_recipients = mdir.getParameterList("Stabilizer", pn_recipients, null);
		p_sender = mdir.getParameterString("Stabilizer", pn_sender, p_sender);
		String filter = mdir.getParameterString("Stabilizer", pn_filter, null);		
		if (filter!=null) {
			if (filter.equals("*")) { //$NON-NLS-1$
				filterTable.put("*","*"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				int ix,ox = 0;
				// Entries are split on commas and trimmed, so "17, 18" stores "18". A comma
				// at position 0 ends the loop, leaving the whole string as one entry.
				while ((ix=filter.indexOf(',',ox))>0) {
					String id = filter.substring(ox,ix).trim();
					filterTable.put(id,id);
					ox = ix + 1;
				}
				if (filter.length()-ox>0) {
					String id = filter.substring(ox).trim();
					filterTable.put(id,id);
				}
			}
		}
	}

	static {
		// Runs at class initialization, so parameters are fixed before any constructor sizes
		// timeslots.
		initParameters();
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";
}
