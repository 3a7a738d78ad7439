/*
 * Shows the supervisor's warnings as an HTML table. It connects to the supervisor at p_superAddr
 * and p_superPort. When the supervisor is up, it prints one head row and then one row per non-null
 * warning, made of the message fields, the count and the last-seen time. An IOException is logged,
 * and release is called afterwards.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import mvx.os.wm.Warning;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;

/**
 * The warnings of the supervisor (alias news), most severe first: the fields of each warning,
 * how often and when it was last seen.
 */
public class News extends GenericSView {

	static final String[] HEADS = {"Severity", "Id", "Message", "Type", "Subtype", "Address", "Name", "Info"};

	void doShow() {
		ASupervisor aSuper = new ASupervisor(p_superAddr, p_superPort);
		try {
			aSuper.check();
			if (aSuper.isUp()) {
				startTableBorder();
				newRow();
				printColHeads(HEADS);
				printColHead("Count");
				printColHead("Last seen");
				endRow();
				for (Enumeration en = aSuper.listWarnings(); en.hasMoreElements();) {
					Warning w = (Warning)en.nextElement();
					if (w == null)
						continue;
					// The limit HEADS.length keeps any extra ';' inside the last field:
					// "a;b;c;d;e;f;g;h;i" gives eight parts, the last being "h;i". A message with
					// fewer parts leaves the remaining columns blank.
					String[] f = w.getMessage().split(";", HEADS.length);
					newRow();
					for (int i = 0; i < HEADS.length; i++)
						printCol(i < f.length ? escape(f[i]) : "");
					printCol(w.getCount());
					printCol(ymd8.format(new Date(w.getLastSeen())));
					endRow();
				}
				endTable();
			} else {
				printp("Could not connect to Supervisor");
			}
		} catch (IOException ex) {
			KQLOG.WX(ex);
		}
		aSuper.release();
	}
}
