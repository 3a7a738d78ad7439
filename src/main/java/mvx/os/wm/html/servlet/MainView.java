package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.Enumeration;

import mvx.os.wm.api.AGenericVM;
import mvx.os.wm.api.AJob;
import mvx.os.wm.api.AServer;
import mvx.os.wm.api.ASubs;
import mvx.os.wm.api.ASupervisor;
import mvx.util.KQLOG;

/**
 * The start page of ServerView (alias "/") and the pages of a VM (super, server, subs): the VM
 * at addr and port (the supervisor by default) with its status and commands, and the servers,
 * subsystems or jobs under it, each linked to its own page.
 */
public class MainView extends GenericSView {

	void doShow() {
		String path = req.getServletPath();
		show(path.equals("/server") ? 1 : path.equals("/subs") ? 2 : 0, addr(), port());
	}

	/** The addr parameter, or the supervisor's address. */
	String addr() {
		String addr = req.getParameter("addr");
		return addr != null ? addr : p_superAddr;
	}

	/** The port parameter, or the supervisor's port. */
	int port() {
		String port = req.getParameter("port");
		return port != null ? Integer.parseInt(port) : p_superPort;
	}

	/**
	 * The page of a VM by its type: 0 supervisor, 1 server, 2 subsystem.
	 */
	void show(int type, String addr, int port) {
		try {
			if (type == 1) {
				AServer aServer = new AServer(addr, port);
				try {
				if (showVM("Server", "server", aServer)) {
					startTableBorder();
					newRow();
					printColHeads(new String[] {"Subsystem", "Type", "Status"});
					endRow();
					for (Enumeration en = aServer.listSubsystems(); en.hasMoreElements();) {
						ASubs aSubs = (ASubs)en.nextElement();
						if (aSubs != null)
							vmRow("subs", aSubs, getFlagsBuf(aSubs.getFlags()));
					}
					endTable();
				}
				} finally {
				aServer.release();
				}
			} else if (type == 2) {
				ASubs aSubs = new ASubs(addr, port);
				try {
				if (showVM("Subsystem", "subs", aSubs)) {
					startTableBorder();
					newRow();
					printColHeads(new String[] {"Job", "User", "Status"});
					endRow();
					for (Enumeration en = aSubs.listJobs(); en.hasMoreElements();) {
						AJob job = (AJob)en.nextElement();
						if (job == null)
							continue;
						newRow();
						printCol(cmdLink("job", escape(job.getName()), aSubs, Integer.toString(job.getId())));
						printCol(escape(job.getOwner()));
						printCol(escape(job.getJobStatus()));
						endRow();
					}
					endTable();
				}
				} finally {
				aSubs.release();
				}
			} else {
				ASupervisor aSuper = new ASupervisor(addr, port);
				try {
				if (showVM("Supervisor", "super", aSuper)) {
					startTableBorder();
					newRow();
					printColHeads(new String[] {"Server", "Status"});
					endRow();
					for (Enumeration en = aSuper.listServers(); en.hasMoreElements();) {
						AServer aServer = (AServer)en.nextElement();
						if (aServer != null)
							vmRow("server", aServer, null);
					}
					endTable();
				}
				} finally {
				aSuper.release();
				}
			}
		} catch (IOException ex) {
			KQLOG.WX(ex);
		}
	}

	/**
	 * The table of the VM itself: its name, its address linked to its page, its status and
	 * commands. Returns true when it is up.
	 */
	boolean showVM(String kind, String alias, AGenericVM vm) throws IOException {
		vm.check();
		startTableBorder();
		newRow();
		printColHead(kind);
		printColHead("Status");
		endRow();
		newRow();
		printCol(vm.isUp() ? escape(vm.getVMName()) + " " + link(alias, vm) : link(alias, vm));
		print(getStatusCmd(vm, vm.toString()));
		endRowEndTable();
		println("<br>");
		return vm.isUp();
	}

	/**
	 * A row of a VM under the one shown: its address linked to its page, the type if any, its
	 * status and commands.
	 */
	void vmRow(String alias, AGenericVM vm, String type) throws IOException {
		try {
		vm.check();
		newRow();
		printCol(link(alias, vm));
		if (type != null)
			printCol(type);
		print(getStatusCmd(vm, vm.toString()));
		endRow();
		} finally {
		vm.release();
		}
	}
}
