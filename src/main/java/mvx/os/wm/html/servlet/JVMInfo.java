/*
 * Renders the JVM properties of the VM named by the page's address and port as a Property/Value
 * table. It pings the VM, reads the name-value list, and ends the conversation afterwards; a VM
 * that doesn't answer is reported as down.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.util.Enumeration;

import mvx.os.wm.api.AGenericVM;
import mvx.util.KQLOG;

/**
 * The JVM properties of the VM at addr and port (alias jvminfo).
 */
public class JVMInfo extends MainView {

	void doShow() {
		AGenericVM vm = new AGenericVM(addr(), port());
		try {
			vm.check();
			if (vm.isUp()) {
				startTableBorder();
				newRow();
				printColHeads(new String[] {"Property", "Value"});
				endRow();
				for (Enumeration en = vm.listJVMInfo(); en.hasMoreElements();) {
					AGenericVM.NameValue nv = (AGenericVM.NameValue)en.nextElement();
					// A null entry is one whose strings could not be read. It is skipped, and the
					// list's markers still decide where the list ends.
					if (nv == null)
						continue;
					newRow();
					printCol(escape(nv.name));
					printCol(escape(nv.value));
					endRow();
				}
				endTable();
			} else {
				printp(vm + " is down");
			}
		} catch (IOException ex) {
			KQLOG.WX(ex);
		}
		// Runs after an IOException too. It does nothing when check left no connection open.
		vm.release();
	}
}
