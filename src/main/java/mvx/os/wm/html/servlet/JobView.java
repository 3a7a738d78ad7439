package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.Enumeration;

import mvx.os.wm.api.AJob;
import mvx.os.wm.api.ASubs;
import mvx.util.KQLOG;

/**
 * The page of a job (alias job): the subsystem at addr and port, the job id p1; the job's
 * program, user and status.
 */
public class JobView extends MainView {

	void doShow() {
		ASubs aSubs = new ASubs(addr(), port());
		String id = String.valueOf(req.getParameter("p1"));
		try {
			aSubs.check();
			AJob job = null;
			if (aSubs.isUp()) {
				for (Enumeration en = aSubs.listJobs(); en.hasMoreElements();) {
					AJob j = (AJob)en.nextElement();
					if (j != null && Integer.toString(j.getId()).equals(id))
						job = j;
				}
			}
			startTableBorder();
			row("Subsystem", link("subs", aSubs));
			if (job != null) {
				row("Program", escape(job.getName()));
				row("User", escape(job.getOwner()));
				row("Status", escape(job.getJobStatus()));
			} else {
				row("Job", escape(id) + " has ended");
			}
			endTable();
		} catch (IOException ex) {
			KQLOG.WX(ex);
		}
		aSubs.release();
	}

	void row(String head, String value) {
		newRow();
		printColHead(head);
		printCol(value);
		endRow();
	}
}
