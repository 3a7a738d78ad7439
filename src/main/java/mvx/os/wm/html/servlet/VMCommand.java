package mvx.os.wm.html.servlet;

import java.io.IOException;

import mvx.os.wm.GenericVM;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.api.AGenericVM;
import mvx.util.KQLOG;

/**
 * The commands of getStatusCmd on the VM at addr and port, for the administrator level only
 * (aliases lock, unlock, override, cancelshutdown, shutdown, resume); then the page of the VM.
 */
public class VMCommand extends MainView {

	void doShow() {
		String cmd = req.getServletPath().substring(1);
		AGenericVM vm = new AGenericVM(addr(), port());
		int type = 0;
		try {
			vm.check();
			if (requestLevel != L_ADMIN) {
				printp("Not authorized: " + cmd);
			} else if (vm.isUp()) {
				if (cmd.equals("shutdown"))
					vm.shutdown(MvxDirectoryProvider.getDirectory().getSysparamsGrace(60));
				else if (cmd.equals("resume"))
					vm.resume();
				else
					vm.setStatus(cmd.equals("lock") ? GenericVM.STATUS_LOCKED : cmd.equals("override") ? GenericVM.STATUS_OVERRIDE : GenericVM.STATUS_NORMAL);
				// Read on the same connection, the status is the one after the request.
				vm.getStatus();
				KQLOG.I("ServerView: " + cmd + " " + vm.getVMName() + " " + vm + " by " + requestUser);
			}
			if (vm.isUp())
				type = vm.getVMType();
		} catch (IOException ex) {
			KQLOG.WX(ex);
		}
		vm.release();
		show(type, vm.getAddr(), vm.getPort());
	}
}
