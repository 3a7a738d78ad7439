/*
 * Runs the main methods of CString and MvxCalendar with their output captured, and checks chosen
 * lines of what they print.
 */
package mvx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** The stand-alone jobs of mvx.util, run as their main methods. */
public class CoreJobsTest {

	/** Runs a main method and gives what it printed on stdout and stderr, in order. */
	private static String[] run(Runnable main) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream p = new PrintStream(buf, true);
		// Both streams go to one autoflushing buffer, so lines keep the order they were printed
		// in.
		System.setOut(p);
		System.setErr(p);
		try {
			main.run();
		} finally {
			// Restored in finally, so a main that throws does not leave later tests printing into
			// the buffer.
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString().split("\\r?\\n");
	}

	@Test
	public void cStringSelfTest() {
		Runnable main = new Runnable() {
			public void run() {
				CString.main(new String[0]);
			}
		};
		String[] out = run(main);
		assertEquals("'NUM-1-987654321'", out[1]);
		assertEquals("4", out[5]);
		assertEquals("strstr(abccbaabc,cba)=3", out[25]);
		// 96354 is 97*31*31 + 98*31 + 99, the hash java.lang.String gives "abc", so CString hashes
		// the same way.
		assertEquals("abc.hashCode()=96354 \"abc\".hashCode()=96354", out[26]);
	}

	@Test
	public void calendarPrintsDateAndTime() {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String[] out = run(new Runnable() {
			public void run() {
				MvxCalendar.main(new String[0]);
			}
		});
		assertTrue(out[0], out[0].matches("\\d{8}-\\d{6}"));
		// A later date is accepted in case midnight passes between taking today and running main.
		assertTrue(out[0], out[0].startsWith(today) || out[0].compareTo(today) > 0);
	}
}
