package mvx.os.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

/** The stabilizer of a supervisor in this process, run once as its thread does every interval. */
public class StabilizerTest {

	@Test(timeout = 60000)
	public void rulesWarnOfAVMOverTheMemoryLimitOfAnInstance() throws Exception {
		VMTest.freePorts();
		MvxSupervisor sv = MvxSupervisor.construct();
		sv.start();
		sv.waitStart();
		try {
			MvxStabilizer.p_superAddr = "127.0.0.1";
			MvxStabilizer.p_superPort = sv.getPort();
			MvxStabilizer.p_maxmemInstance = 1;
			MvxStabilizer stabilizer = new MvxStabilizer(sv);
			assertTrue(stabilizer.stabilize());
			// A second run consults the rules again and clears the facts of the first.
			assertTrue(stabilizer.stabilize());
			String prefix = "2;320;Heap over the memory limit of an instance;Supervisor;;127.0.0.1:" + sv.getPort() + ";;";
			int found = 0;
			for (Iterator it = sv.getWarnings(); it.hasNext();) {
				Warning w = (Warning) it.next();
				// Rules files missing (310), unreadable (311) or not matching their CRC line (312)
				assertTrue(w.getMessage(), !w.getMessage().matches("\\d;31[012];.*"));
				if (w.getMessage().startsWith(prefix)) {
					found++;
					assertEquals(2, w.getCount());
				}
			}
			assertEquals(1, found);
		} finally {
			MvxStabilizer.p_maxmemInstance = 0;
			sv.endVM();
		}
	}
}
