/*
 * Checks that MvxRecord reads back, in the order they were written, the fields it writes one after
 * another. It covers the default binary form, the two char modes of the display protocols, and a
 * sized record that keeps its length.
 */
package mvx.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MvxRecordTest {

	@Test
	public void recordFieldsRoundTrip() {
		MvxRecord r = new MvxRecord();
		r.set(new MvxString(4, "AB"));
		r.set(-1234, 5);
		r.set(12.345, 7, 2);
		r.set(123456789012345L, 15);
		// Strings take two bytes per char, numeric fields digits/2 + 1 bytes: 4 chars give 8; 5, 7
		// and 15 digits give 3, 4 and 8.
		assertEquals(8 + 3 + 4 + 8, r.length());
		assertEquals(4, r.getNrOfFields());
		byte[] b = r.trim();
		assertArrayEquals(new byte[] {0, 'A', 0, 'B', 0, ' ', 0, ' ', 0x01, 0x23, 0x4D}, java.util.Arrays.copyOf(b, 11));
		assertEquals(0x5F, b[14]);

		MvxRecord in = new MvxRecord(b);
		MvxString s = new MvxString(4);
		in.getString(s);
		assertEquals("AB  ", s.toString());
		assertEquals(-1234, in.getInt(5));
		assertEquals(12.35, in.getDouble(7, 2), 0);
		assertEquals(123456789012345L, in.getLong(15));
	}

	@Test
	public void charModesOfTheDisplayProtocols() {
		MvxString id = new MvxString(6, "ICFCTL");
		for (int mode = 0; mode <= 1; mode++) {
			MvxRecord r = new MvxRecord();
			r.setCharMode(mode);
			r.setAlfa(id);
			r.setZoned(-42, 3);
			r.setAlfa('1');
			r.setZoned(-3.456, 5, 2);
			// Mode 1 takes one byte per char and mode 0 two, while zoned digits take one byte
			// each: 6+3+1+5 against 12+3+2+5.
			assertEquals(mode == 1 ? 6 + 3 + 1 + 5 : 12 + 3 + 2 + 5, r.length());
			MvxRecord in = new MvxRecord(r.trim());
			in.setCharMode(mode);
			MvxString s = new MvxString(6);
			in.getStringAlfa(s);
			assertEquals("ICFCTL", s.toString());
			assertEquals(-42, in.getIntZoned(3));
			assertEquals('1', in.getCharAlfa());
			assertEquals(-3.46, in.getDoubleZoned(5, 2), 0);
		}
		MvxRecord e = new MvxRecord();
		e.setCharMode(1);
		e.setAlfa(new MvxString(2, "A"));
		e.setZoned(7, 2);
		assertArrayEquals(new byte[] {(byte) 0xC1, 0x40, (byte) 0xF0, (byte) 0xF7}, e.trim());
	}

	@Test
	public void sizedRecordKeepsItsLength() {
		MvxRecord key = new MvxRecord(6);
		key.set(1, 3);
		// Made with size 6, the record trims to 6 bytes though only a 3-digit field was set.
		assertEquals(6, key.trim().length);
		assertEquals(null, new MvxRecord().trimCopy());
		MvxRecord grown = new MvxRecord();
		grown.set(new byte[300]);
		grown.setCharMode(1);
		grown.setAlfa('A');
		// The record grows past the 300 bytes set, the char-mode 'A' landing at index 300.
		assertEquals(301, grown.trim().length);
		assertEquals((byte) 0xC1, grown.trim()[300]);
	}
}
