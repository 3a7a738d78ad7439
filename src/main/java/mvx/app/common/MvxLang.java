package mvx.app.common;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import mvx.os.wm.MvxDirectoryProvider;
import mvx.util.MvxCalendar;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * Language support shared by every program (the top of the MvxEnv chain): current date and time,
 * field arrays, the stream file directory, and reading and writing fields in record bytes. The
 * byte helpers follow the MvxRecord layout: text two bytes a character (UTF-16 big endian),
 * numbers packed decimal of len/2+1 bytes with sign nibble F positive, D negative.
 */
public class MvxLang {

	/** Today as yyyymmdd. */
	public static int movexDate() {
		return new MvxCalendar().movexDate();
	}

	/** Now as hhmmss. */
	public static int movexTime() {
		return new MvxCalendar().movexTime();
	}

	/** Now as six digits hhmmss. */
	public static String movexTimeString() {
		return new MvxCalendar().movexTimeString();
	}

	/** Now as hhmmssyyyymmddSSS. */
	public static long movexTimeDateMS() {
		return new MvxCalendar().movexTimeDateMS();
	}

	/** count blank fields of len characters. */
	public static MvxString[] newMvxStrings(int count, int len) {
		MvxString[] a = new MvxString[count];
		for (int i = 0; i < count; i++)
			a[i] = new MvxString(len);
		return a;
	}

	/** Blanks every field of the array (RPG CLEAR of an array). */
	public static void clear(MvxString[] a) {
		for (int i = 0; i < a.length; i++)
			if (a[i] != null)
				a[i].clear();
	}

	public static void clear(double[] a) {
		Arrays.fill(a, 0.0);
	}

	/** The last digit of v as a character: 7 gives '7'. */
	public static char toChar(int v) {
		return (char) ('0' + Math.abs(v % 10));
	}

	/** The value of a digit character, 0 for any other character. */
	public static int toChar(char c) {
		return c >= '0' && c <= '9' ? c - '0' : 0;
	}

	/** The largest number of the given number of digits: 8 gives 99999999. */
	public static int getIntMax(int digits) {
		if (digits >= 10)
			return Integer.MAX_VALUE;
		int max = 0;
		for (int i = 0; i < digits; i++)
			max = max * 10 + 9;
		return max;
	}

	/** Sorts the fields in descending order of their text. */
	public static void sortArrayDec(MvxString[] a) {
		Arrays.sort(a, new Comparator() {
			public int compare(Object x, Object y) {
				return y.toString().compareTo(x.toString());
			}
		});
	}

	/** The directory of the stream files (printer output): out in the log path (runtime.log.path). */
	public static File getParentDir() {
		return new File(MvxDirectoryProvider.getDirectory().getLogPath() + "out");
	}

	/** Deletes the stream file of that name in the stream file directory. */
	public static void deleteSF(String name) {
		new File(getParentDir(), name).delete();
	}

	/** Reads len characters from src at srcOff into dst from off. */
	public static void getCharsFromBytes(char[] dst, int off, int len, byte[] src, int srcOff) {
		MvxRecord r = new MvxRecord(src);
		r.bufferPointer = srcOff;
		for (int i = 0; i < len; i++)
			dst[off + i] = r.getChar();
	}

	/** The packed number of len digits at off. */
	public static int getIntFromBytes(int len, byte[] b, int off) {
		return (int) getLongFromBytes(len, b, off);
	}

	public static long getLongFromBytes(int len, byte[] b, int off) {
		MvxRecord r = new MvxRecord(b);
		r.bufferPointer = off;
		return r.getLong(len);
	}

	/** The packed number of len digits at off, dec of them decimals. */
	public static double getDoubleFromBytes(int len, int dec, byte[] b, int off) {
		MvxRecord r = new MvxRecord(b);
		r.bufferPointer = off;
		return r.getDouble(len, dec);
	}

	/** Writes len characters of src from srcOff into dst at off. */
	public static void setCharsToBytes(byte[] dst, int off, char[] src, int srcOff, int len) {
		setStringToBytes(dst, off, new String(src, srcOff, len), len);
	}

	/** Writes v as a packed number of len digits into dst at off. */
	public static void setLongToBytes(byte[] dst, int off, long v, int len) {
		writer(dst, off).set(v, len);
	}

	/** Writes len characters of s, padded with blanks, into dst at off. */
	public static void setStringToBytes(byte[] dst, int off, String s, int len) {
		writer(dst, off).set(s, len);
	}

	/** A record over the caller's bytes that fails rather than grow past them. */
	private static MvxRecord writer(byte[] dst, int off) {
		MvxRecord r = new MvxRecord(dst);
		r.expandable = false;
		r.bufferPointer = off;
		return r;
	}
}
