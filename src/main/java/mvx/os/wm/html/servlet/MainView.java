package mvx.os.wm.html.servlet;

import java.io.IOException;

import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;

/**
 * The start page of ServerView (alias "/"): the page frame with the main menu, and the
 * supervisor with its status.
 */
public class MainView extends GenericSView {

	void doShow() {
		ASupervisor aSuper = new ASupervisor(p_superAddr, p_superPort);
		try {
			aSuper.check();
			String name = p_superAddr + ":" + p_superPort;
			startTableBorder();
			newRow();
			printColHead("Supervisor");
			printColHead("Status");
			endRow();
			newRow();
			printCol(aSuper.isUp() ? escape(aSuper.getVMName()) + " " + name : name);
			print(getStatusCmd(aSuper, name));
			endRowEndTable();
		} catch (IOException ex) {
			KQLOG.WX(ex);
		}
		aSuper.release();
	}
}
