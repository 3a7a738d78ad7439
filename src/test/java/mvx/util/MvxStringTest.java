/*
 * Checks MvxString moves, blank-insensitive compares, appending, in-place replacing and MvxStruct
 * fields that share one buffer.
 */
package mvx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MvxStringTest {

	@Test
	public void movesPadAndCut() {
		MvxString s = new MvxString(6, "ABCDEF");
		// move aligns right: "xy" lands in the last two places, and a longer value keeps its
		// rightmost 6, so "0123456789" gives "456789".
		s.move("xy");
		assertEquals("ABCDxy", s.toString());
		s.moveLeft("12");
		assertEquals("12CDxy", s.toString());
		s.moveLeftPad("Q");
		assertEquals("Q     ", s.toString());
		s.move("0123456789");
		assertEquals("456789", s.toString());
		s.move(20261217);
		assertEquals("261217", s.toString());
		s.move(7);
		assertEquals(7, s.getInt());
		assertEquals("000007", s.toString());
		s.move(12.345, 2);
		// 12.345 with 2 decimals becomes 1235, rounded, then zero-filled to six places.
		assertEquals("001235", s.toString());
		s.moveLeftPad(42, 4);
		assertEquals("0042  ", s.toString());
	}

	@Test
	public void trailingBlanksAreIgnoredInCompares() {
		MvxString s = new MvxString(13, "REP");
		assertTrue(s.EQ("REP"));
		assertTrue(s.equals("REP  "));
		assertFalse(s.EQ("RE"));
		assertEquals("REP", s.toStringRTrim());
		// Trailing blanks are ignored, so "ab " equals "ab" and LE holds; "b" is greater than
		// "abcd" at the first char.
		assertTrue(new MvxString(3, "ab").LE(new MvxString(2, "ab")));
		assertTrue(new MvxString(2, "b").GE(new MvxString(4, "abcd")));
		assertTrue(new MvxString(4).isBlank());
	}

	@Test
	public void appendStopsAtTheEndAndClearRestarts() {
		MvxString s = new MvxString(10);
		s.moveLeftPad("*SFLFOC_");
		s.setAppendPos(8);
		s.append("SUBFILE");
		// From position 8 of 10 only "SU" fits; the rest is cut and the position stops at 10.
		assertEquals("*SFLFOC_SU", s.toString());
		assertEquals(10, s.getAppendPos());
		s.clear();
		// clear set the append position back to 0; 12 is zero-filled to four digits.
		s.append(12, 4);
		s.append("ABC");
		assertEquals("0012ABC", s.toStringToApnPos());
	}

	@Test
	public void replaceFirstShiftsTheRest() {
		MvxString s = new MvxString(30);
		s.append("SELECT * FROM T1 WHERE A=1");
		// The tail shifts right by four chars, giving 30 chars, the full length of s.
		s.replaceFirst("T1", "LIB.T1");
		assertEquals("SELECT * FROM LIB.T1 WHERE A=1", s.toStringToApnPos());
		s.replaceLeft("UNIQUE", " ");
		assertEquals("SELECT * FROM LIB.T1 WHERE A=1", s.toStringRTrim());
	}

	@Test
	public void structFieldsAreViews() {
		MvxStruct st = new MvxStruct(8);
		MvxString a = st.newString(0, 3);
		MvxString b = st.newInt(3, 2);
		a.moveLeftPad("AB");
		b.move(5);
		// Places 5 to 7 belong to no field and stay blank.
		assertEquals("AB 05   ", new String(st.getContents()));
		st.setContents("XYZ12abc".toCharArray());
		assertEquals("XYZ", a.toString());
		assertEquals(12, b.getInt());
	}
}
