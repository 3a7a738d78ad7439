/*
 * Runs the starter with an unknown option and checks that it exits with 1 after naming the option
 * and printing the usage text.
 */
package mvx.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The starter's command line. */
public class MvxStarterTest {

	@Test(timeout = 60000)
	public void unknownOptionPrintsUsageAndExits1() throws Exception {
		File out = File.createTempFile("starter", ".txt");
		try {
			// Runs in its own JVM, since exiting with 1 ends the process; MUXTest.java sends both
			// output streams to the file.
			Process p = MUXTest.java(out, "mvx.os.MvxStarter", "-bogus");
			assertEquals(1, p.waitFor());
			String s = MUXTest.read(out);
			assertTrue(s, s.startsWith("Unknown option \"-bogus\"\nUsage: java mvx.os.MvxStarter [flags]\n"));
			assertTrue(s, s.contains("-D<MvxDirectory parameter:value>") && s.contains("system flags: /dXXXXX:value"));
		} finally {
			out.delete();
		}
	}
}
