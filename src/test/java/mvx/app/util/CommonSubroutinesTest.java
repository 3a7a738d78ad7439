/*
 * Tests the common subroutines of a Batch program through its PX fields: each helper fills the
 * input fields, calls the subroutine and reads the output fields or the error flag. Number editing
 * and reading go through COMNUM, dates through COMDAT and COMDFM, and messages through COMRTM,
 * COMPMQ and COMRCM.
 */
package mvx.app.util;

import static org.junit.Assert.assertEquals;

import mvx.app.common.Batch;
import mvx.runtime.MvxSession;
import mvx.runtime.Sessions;

import org.junit.Test;

/** The common subroutines of the programs: number editing, dates, messages. */
public class CommonSubroutinesTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh Batch; within one test,
	 * settings such as PXDCFM and PXDFMU carry over from call to call.
	 */
	private final Batch pgm = new Batch();

	private String edit(double num, int dccd, int fldd, char edtc) {
		pgm.PXNUM = num;
		pgm.PXDCCD = dccd;
		pgm.PXFLDD = fldd;
		pgm.PXEDTC = edtc;
		pgm.PXALPH.clear();
		pgm.SRCOMNUM.COMNUM();
		assertEquals(0, pgm.SRCOMNUM.PXNMER);
		// The edited text must fill the whole 29-character field; the trim removes its blanks.
		assertEquals(29, pgm.PXALPH.toString().length());
		return pgm.PXALPH.toString().trim();
	}

	/** The number read, or null when COMNUM finds no valid number. */
	private Double read(String text, int dccd, int fldd) {
		pgm.PXNUM = 0;
		pgm.PXDCCD = dccd;
		pgm.PXFLDD = fldd;
		pgm.PXALPH.moveLeftPad(text);
		pgm.SRCOMNUM.COMNUM();
		return pgm.SRCOMNUM.PXNMER == 0 ? Double.valueOf(pgm.PXNUM) : null;
	}

	@Test
	public void numbersAreEditedByEditCodeAndDecimalFormat() {
		assertEquals("1,234,567.89-", edit(-1234567.891, 2, 9, 'J'));
		assertEquals("-1,234.50", edit(-1234.5, 2, 7, 'N'));
		assertEquals("1234.50CR", edit(-1234.5, 2, 7, 'C'));
		assertEquals("0.00", edit(0, 2, 7, '1'));
		assertEquals("", edit(0, 2, 7, 'K'));
		assertEquals("1234", edit(12.34, 2, 4, 'Z'));
		assertEquals("3457", edit(123456.6, 0, 4, '3'));
		// With a comma as the decimal mark, 1234.5 edits as "1.234,50"; it goes back to '.' before
		// the period-based reads below.
		pgm.PXDCFM = ',';
		assertEquals("1.234,50", edit(1234.5, 2, 7, '1'));
		assertEquals(Double.valueOf(-1234.5), read("1.234,5-", 2, 7));
		pgm.PXDCFM = '.';
		assertEquals(Double.valueOf(1234.5), read(" 1,234.5", 2, 7));
		assertEquals(null, read("12a", 0, 5));
		assertEquals(null, read("1.234", 2, 7));
		assertEquals(null, read("123456", 0, 5));
		assertEquals(Double.valueOf(99999), read("099999", 0, 5));
	}

	private int date(int date, String from, String to) {
		pgm.PXDATI = date;
		pgm.PXDFMI.moveLeftPad(from);
		pgm.PXDFMO.moveLeftPad(to);
		pgm.COMDAT();
		return pgm.PXDTER == 0 ? pgm.PXDATO : -1;
	}

	@Test
	public void datesAreCheckedAndGivenInEveryFormat() {
		// When the input format is blank, the user format DMY6 applies: 311299 is read as 31
		// December 1999.
		pgm.PXDFMU.moveLeftPad("DMY6");
		assertEquals(12311999, date(311299, "", "MDY8"));
		assertEquals(19991231, pgm.PXYMD8);
		assertEquals(99525, pgm.PXYWD5);
		assertEquals(31121999, pgm.PXUDF8);
		assertEquals(5, pgm.PXWDNO);
		// A two-digit year of 39 gives 2039, while 40 gives 1940.
		assertEquals(20391231, date(391231, "YMD6", "YMD8"));
		assertEquals(19400101, date(400101, "YMD6", "YMD8"));
		assertEquals(20201231, date(20534, "YWD5", "YMD8"));
		assertEquals(-1, date(21534, "YWD5", "YMD8"));
		assertEquals(-1, date(20230229, "YMD8", "YMD8"));
		// A date that fails the check leaves PXYMD8 at zero.
		assertEquals(0, pgm.PXYMD8);
		pgm.PXDATI = 290224;
		pgm.PXDFMI.moveLeftPad("DMY6");
		pgm.PXDFMO.moveLeftPad("YWD5");
		// COMDFM converts 29 February 2024 to YWD5 as 24094, which is week 09, day 4.
		pgm.COMDFM();
		assertEquals(24094, pgm.PXDATO);
	}

	@Test
	public void messagesComeFromTheMessageFileAndGoOnTheProgramQueue() throws Exception {
		pgm.COMRTM("XX00001", "", "abc");
		assertEquals("The value is not valid abc", pgm.SRCOMRCM.MSG.toStringRTrim());
		pgm.COMRTM("XX99999", "MVXMSG");
		assertEquals("Message XX99999 not found in message file MVXMSG.", pgm.SRCOMRCM.MSG.toStringRTrim());
		// COMPMQ and COMRCM use the program's session, so they run inside Sessions.run with
		// pgm.session set.
		Sessions.run(new Sessions.Body() {
			public void run(MvxSession s) {
				pgm.session = s;
				pgm.COMPMQ("XX00001", "x");
				pgm.SRCOMRCM.MSG.clear();
				pgm.COMRCM();
				assertEquals("XX00001", pgm.MSGID.toString());
				assertEquals("The value is not valid x", pgm.SRCOMRCM.MSG.toStringRTrim());
			}
		});
	}
}
