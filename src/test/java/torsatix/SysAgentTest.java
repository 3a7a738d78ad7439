/*
 * Checks that without the native library, PerfMon's counters still report the real process: its
 * id, the processor count and a positive memory figure. It also checks that getUUID still fills
 * fresh 16-byte ids.
 */
package torsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mvx.os.wm.PerfMon;

import org.junit.Test;

/** System information without the native library: the JMX side. */
public class SysAgentTest {

	@Test
	public void countersShowRealValues() throws Exception {
		assertFalse(SysInfo.isLibraryLoaded());
		// PerfMon loads the modules MOVEX.properties names: the system agent.
		PerfMon.updateCounters();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PerfMon.dumpInfo(new PrintStream(buf, true));
		String out = buf.toString();
		// On Linux, /proc/self resolves to a directory named after the current process id.
		String pid = new File("/proc/self").getCanonicalFile().getName();
		assertTrue(out, out.contains("Current Process Id : " + pid + System.getProperty("line.separator")));
		assertTrue(out, out.contains("Number of Active CPUs : " + Runtime.getRuntime().availableProcessors()));
		Matcher m = Pattern.compile("Current Process Memory \\(kb\\) : (\\d+)").matcher(out);
		// Any positive memory figure passes; only its presence and sign are checked.
		assertTrue(out, m.find() && Long.parseLong(m.group(1)) > 0);

		// A fresh 16-byte id on each call.
		byte[] a = new byte[16], b = new byte[16];
		// getUUID returns the number of bytes filled, and two calls must not give the same bytes.
		assertEquals(16, com.lorrovia.m3.torsatix.SysInfo.getUUID(a));
		com.lorrovia.m3.torsatix.SysInfo.getUUID(b);
		assertFalse(Arrays.equals(a, b));
	}
}
