package mvx.util;

/**
 * A fixed-length character field, blank padded, as the RPG programs know it. The field may be a
 * view over a part of a shared char array (see MvxStruct). Writes never grow the field: text that
 * does not fit is cut. An append position tells where append writes next; clear() sets it to 0.
 * move puts text right-aligned (RPG MOVE) and keeps what is left of it; moveLeft puts it
 * left-aligned (MOVEL) and keeps the rest; moveLeftPad blanks the rest (MOVEL(P)).
 */
public class MvxString implements java.io.Serializable {

	private char[] value;
	private int offset;
	private int appendPos;

	/** The capacity of the field. */
	public int length;

	public MvxString(int length) {
		this(new char[length], 0, length);
		clear();
	}

	/** A field of the given length holding init, left-aligned. */
	public MvxString(int length, String init) {
		this(length);
		moveLeft(init);
	}

	/** A view over len chars of buf from off; writes go to buf. */
	public MvxString(char[] buf, int off, int len) {
		value = buf;
		offset = off;
		length = len;
	}

	public int length() {
		return length;
	}

	/** The backing array, for reads and writes in place (offset 0 unless a view). */
	public char[] value() {
		return value;
	}

	public String toString() {
		return new String(value, offset, length);
	}

	public String toStringRTrim() {
		return new String(value, offset, rtrimLength());
	}

	public String toStringToApnPos() {
		return new String(value, offset, appendPos);
	}

	private int rtrimLength() {
		int n = length;
		while (n > 0 && value[offset + n - 1] == ' ')
			n--;
		return n;
	}

	/** Equal to a String or MvxString whose text is the same but for trailing blanks. */
	public boolean equals(Object o) {
		if (o instanceof MvxString)
			return toStringRTrim().equals(((MvxString) o).toStringRTrim());
		if (o instanceof String)
			return EQ((String) o);
		return false;
	}

	public int hashCode() {
		return toStringRTrim().hashCode();
	}

	public boolean EQ(String s) {
		int n = s.length();
		while (n > 0 && s.charAt(n - 1) == ' ')
			n--;
		if (n != rtrimLength())
			return false;
		for (int i = 0; i < n; i++)
			if (value[offset + i] != s.charAt(i))
				return false;
		return true;
	}

	public boolean NE(String s) {
		return !EQ(s);
	}

	public boolean GE(MvxString s) {
		return compareTo(s) >= 0;
	}

	public boolean LE(MvxString s) {
		return compareTo(s) <= 0;
	}

	/** Compares as if the shorter field were padded with blanks. */
	private int compareTo(MvxString s) {
		int n = Math.max(length, s.length);
		for (int i = 0; i < n; i++) {
			char a = i < length ? value[offset + i] : ' ';
			char b = i < s.length ? s.value[s.offset + i] : ' ';
			if (a != b)
				return a - b;
		}
		return 0;
	}

	public boolean isBlank() {
		return rtrimLength() == 0;
	}

	public boolean startsWith(String s) {
		return toString().startsWith(s);
	}

	public char charAt(int i) {
		return value[offset + i];
	}

	public void setCharAt(int i, char c) {
		value[offset + i] = c;
	}

	public int indexOf(String s) {
		return toString().indexOf(s);
	}

	public int indexOf(String s, int from) {
		return toString().indexOf(s, from);
	}

	public MvxString substring(int begin) {
		return substring(begin, length);
	}

	public MvxString substring(int begin, int end) {
		return new MvxString(end - begin, new String(value, offset + begin, end - begin));
	}

	/** The number the field holds; a blank field is 0. */
	public int getInt() {
		String s = toString().trim();
		return s.length() == 0 ? 0 : Integer.parseInt(s);
	}

	/** The number held in the first n chars. */
	public int getIntLeft(int n) {
		String s = new String(value, offset, n).trim();
		return s.length() == 0 ? 0 : Integer.parseInt(s);
	}

	/** The number held in the len chars from off; blank is 0. */
	public int getInt(int len, int off) {
		return (int) getLong(len, off);
	}

	public long getLong(int len, int off) {
		String s = new String(value, offset + off, len).trim();
		return s.length() == 0 ? 0 : Long.parseLong(s);
	}

	/** The number in the len chars from off with dec implied decimals: "0001234" with 2 gives 12.34. */
	public double getDouble(int len, int dec, int off) {
		return getLong(len, off) / Math.pow(10, dec);
	}

	/** Writes the number zero-padded into the len chars from off, keeping its rightmost digits. */
	public void setIntAt(int v, int off, int len) {
		setLongAt(v, off, len);
	}

	public void setLongAt(long v, int off, int len) {
		String s = zeroPad(v, len);
		put(off, s, s.length() - len, len);
	}

	/** Writes the number with dec implied decimals: 12.34 with 2 as "0001234". */
	public void setDoubleAt(double v, int off, int len, int dec) {
		setLongAt(Math.round(v * Math.pow(10, dec)), off, len);
	}

	/** Copies len chars of src from its position off into this field from position 0. */
	public void moveFromSubstring(MvxString src, int off, int len) {
		setSubstring(src, off, len);
	}

	/** Copies s into this field from position off; what does not fit is cut. */
	public void setStringAt(int off, MvxString s) {
		System.arraycopy(s.value, s.offset, value, offset + off, Math.min(s.length, length - off));
	}

	/** Blanks the field and sets the append position to 0. */
	public void clear() {
		java.util.Arrays.fill(value, offset, offset + length, ' ');
		appendPos = 0;
	}

	public int getAppendPos() {
		return appendPos;
	}

	public void setAppendPos(int pos) {
		appendPos = pos;
	}

	private void put(int pos, String s, int from, int n) {
		for (int i = 0; i < n; i++)
			value[offset + pos + i] = s.charAt(from + i);
	}

	/** RPG MOVE: right-aligned; a longer text gives its rightmost chars. */
	public void move(String s) {
		int n = s.length();
		if (n >= length)
			put(0, s, n - length, length);
		else
			put(length - n, s, 0, n);
	}

	public void move(MvxString s) {
		move(s.toString());
	}

	/** The number as digits, zero-padded to the whole field; a minus sign leads if negative. */
	public void move(long v) {
		move(zeroPad(v, length));
	}

	public void move(int v) {
		move((long) v);
	}

	/** The number's digits with the given decimals, no decimal point: 12.34 with 2 gives 1234. */
	public void move(double v, int decimals) {
		move(Math.round(v * Math.pow(10, decimals)));
	}

	/** RPG MOVEL: left-aligned; the chars past the text keep their value. */
	public void moveLeft(String s) {
		put(0, s, 0, Math.min(s.length(), length));
	}

	public void moveLeft(char c) {
		if (length > 0)
			value[offset] = c;
	}

	public void moveLeft(MvxString s) {
		moveLeft(s.toString());
	}

	/** RPG MOVEL(P): left-aligned, the rest blank. */
	public void moveLeftPad(String s) {
		int n = Math.min(s.length(), length);
		put(0, s, 0, n);
		java.util.Arrays.fill(value, offset + n, offset + length, ' ');
	}

	public void moveLeftPad(char c) {
		moveLeftPad(String.valueOf(c));
	}

	public void moveLeftPad(MvxString s) {
		moveLeftPad(s.toString());
	}

	/** The number zero-padded to len digits, left-aligned, the rest blank. */
	public void moveLeftPad(long v, int len) {
		moveLeftPad(zeroPad(v, len));
	}

	public void moveLeftPad(int v, int len) {
		moveLeftPad((long) v, len);
	}

	private static String zeroPad(long v, int len) {
		String digits = Long.toString(Math.abs(v));
		StringBuffer sb = new StringBuffer(len);
		if (v < 0)
			sb.append('-');
		for (int i = digits.length() + sb.length(); i < len; i++)
			sb.append('0');
		return sb.append(digits).toString();
	}

	/** Writes at the append position and moves it on; what does not fit is cut. */
	public void append(String s) {
		append(s, 0, s.length());
	}

	public void append(String s, int begin, int end) {
		int n = Math.max(0, Math.min(end - begin, length - appendPos));
		put(appendPos, s, begin, n);
		appendPos += n;
	}

	public void append(char c) {
		append(String.valueOf(c));
	}

	public void append(int v) {
		append(Integer.toString(v));
	}

	/** The number zero-padded to width digits: 12 with 4 gives "0012". */
	public void append(int v, int width) {
		append(zeroPad(v, width));
	}

	public void append(MvxString s) {
		append(s.toString());
	}

	/** Copies len chars of src from its position start into this field from position 0. */
	public void setSubstring(MvxString src, int start, int len) {
		System.arraycopy(src.value, src.offset + start, value, offset, Math.min(len, length));
	}

	public void replaceFirst(String find, String replacement) {
		replaceFirst(find, replacement, 0);
	}

	/**
	 * Replaces the first occurrence of find from position from; the text after it shifts, is cut
	 * at the end of the field or padded with blanks. The append position shifts with it.
	 */
	public void replaceFirst(String find, String replacement, int from) {
		String s = toString();
		int i = s.indexOf(find, from);
		if (i < 0)
			return;
		moveLeftPad(s.substring(0, i) + replacement + s.substring(i + find.length()));
		if (i < appendPos)
			appendPos = Math.max(0, Math.min(length, appendPos + replacement.length() - find.length()));
	}

	/** Replaces the leftmost occurrence of find. */
	public void replaceLeft(String find, String replacement) {
		replaceFirst(find, replacement, 0);
	}
}
