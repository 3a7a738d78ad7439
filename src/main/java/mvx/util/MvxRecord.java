package mvx.util;

import java.nio.charset.Charset;

/**
 * A byte record read and written field by field through a pointer. Its length is the highest
 * byte written, or the size it was made or given with; trim() gives the bytes up to it.
 * Record layout: text is two bytes a character (UTF-16 big endian), numbers are packed decimal
 * of len/2+1 bytes (sign nibble F positive, D negative). The Alfa forms and zoned numbers follow
 * the char mode of the display protocols: mode 0 two bytes a character and ASCII zoned digits,
 * mode 1 one EBCDIC byte a character and EBCDIC zoned digits.
 */
public class MvxRecord {

	private static final Charset EBCDIC = Charset.forName("Cp037");

	public byte[] buffer;
	public int bufferPointer;
	/** When false, a write past the end of the buffer fails instead of growing it. */
	public boolean expandable = true;

	private int length;
	private int charMode;
	private int nrOfFields;

	public MvxRecord() {
		buffer = new byte[256];
	}

	public MvxRecord(int size) {
		this(new byte[size]);
	}

	public MvxRecord(byte[] buffer) {
		this.buffer = buffer;
		length = buffer.length;
	}

	public void reset() {
		bufferPointer = 0;
		nrOfFields = 0;
	}

	public int length() {
		return length;
	}

	/** The number of fields written since the last reset. */
	public int getNrOfFields() {
		return nrOfFields;
	}

	public int getCharMode() {
		return charMode;
	}

	public void setCharMode(int charMode) {
		this.charMode = charMode;
	}

	public byte[] getContents() {
		return buffer;
	}

	public void setContents(byte[] buffer) {
		this.buffer = buffer;
		length = buffer.length;
		reset();
	}

	public byte[] trim() {
		return length == buffer.length ? buffer : trimNew();
	}

	public byte[] trimNew() {
		byte[] b = new byte[length];
		System.arraycopy(buffer, 0, b, 0, length);
		return b;
	}

	/** A copy of the contents, null when there are none. */
	public byte[] trimCopy() {
		return length == 0 ? null : trimNew();
	}

	public MvxRecord cloneTrim() {
		MvxRecord r = new MvxRecord(trimNew());
		r.charMode = charMode;
		return r;
	}

	/** Makes room for n bytes at the pointer and returns their start. */
	private int write(int n) {
		int start = bufferPointer;
		int end = start + n;
		if (end > buffer.length) {
			if (!expandable)
				throw new ArrayIndexOutOfBoundsException(end);
			byte[] b = new byte[Math.max(end, buffer.length * 2)];
			System.arraycopy(buffer, 0, b, 0, length);
			buffer = b;
		}
		bufferPointer = end;
		if (end > length)
			length = end;
		nrOfFields++;
		return start;
	}

	private int read(int n) {
		int start = bufferPointer;
		bufferPointer += n;
		return start;
	}

	// text, two bytes a character

	public void set(char c) {
		int p = write(2);
		buffer[p] = (byte) (c >> 8);
		buffer[p + 1] = (byte) c;
	}

	public void set(String s) {
		set(s, s.length());
	}

	/** Writes len characters of s, padded with blanks. */
	public void set(String s, int len) {
		int p = write(2 * len);
		for (int i = 0; i < len; i++) {
			char c = i < s.length() ? s.charAt(i) : ' ';
			buffer[p++] = (byte) (c >> 8);
			buffer[p++] = (byte) c;
		}
	}

	public void set(MvxString s) {
		set(s.toString(), s.length);
	}

	public void set(MvxString s, int len) {
		set(s.toString(), len);
	}

	public char getChar() {
		int p = read(2);
		return (char) (((buffer[p] & 0xFF) << 8) | (buffer[p + 1] & 0xFF));
	}

	public void getString(MvxString s) {
		for (int i = 0; i < s.length; i++)
			s.setCharAt(i, getChar());
	}

	// text in the char mode

	public void setAlfa(char c) {
		if (charMode == 1) {
			int p = write(1);
			buffer[p] = String.valueOf(c).getBytes(EBCDIC)[0];
		}
		else
			set(c);
	}

	public void setAlfa(MvxString s) {
		if (charMode == 1) {
			byte[] b = s.toString().getBytes(EBCDIC);
			int p = write(b.length);
			System.arraycopy(b, 0, buffer, p, b.length);
		} else
			set(s);
	}

	public char getCharAlfa() {
		if (charMode == 1)
			return new String(buffer, read(1), 1, EBCDIC).charAt(0);
		return getChar();
	}

	public void getStringAlfa(MvxString s) {
		if (charMode == 1)
			s.moveLeftPad(new String(buffer, read(s.length), s.length, EBCDIC));
		else
			getString(s);
	}

	// packed decimal

	public void set(long v, int len) {
		int n = len / 2 + 1;
		int p = write(n);
		long a = Math.abs(v);
		int nibble = v < 0 ? 0x0D : 0x0F;
		for (int i = 2 * n - 1; i >= 0; i--) {
			if (i % 2 == 1)
				buffer[p + i / 2] = (byte) nibble;
			else
				buffer[p + i / 2] |= (byte) (nibble << 4);
			nibble = (int) (a % 10);
			a /= 10;
		}
	}

	public void set(int v, int len) {
		set((long) v, len);
	}

	/** The value with dec decimals, rounded: 12.345 with 2 decimals is kept as 1235. */
	public void set(double v, int len, int dec) {
		set(Math.round(v * Math.pow(10, dec)), len);
	}

	public long getLong(int len) {
		int n = len / 2 + 1;
		int p = read(n);
		long v = 0;
		for (int i = 0; i < 2 * n - 1; i++) {
			int b = buffer[p + i / 2];
			v = v * 10 + ((i % 2 == 0 ? b >> 4 : b) & 0x0F);
		}
		int sign = buffer[p + n - 1] & 0x0F;
		return sign == 0x0D || sign == 0x0B ? -v : v;
	}

	public int getInt(int len) {
		return (int) getLong(len);
	}

	public double getDouble(int len, int dec) {
		return getLong(len) / Math.pow(10, dec);
	}

	// zoned decimal, one byte a digit

	public void setZoned(int v, int digits) {
		int p = write(digits);
		int zone = charMode == 1 ? 0xF0 : 0x30;
		long a = Math.abs((long) v);
		for (int i = digits - 1; i >= 0; i--) {
			buffer[p + i] = (byte) (zone | (int) (a % 10));
			a /= 10;
		}
		if (v < 0 && digits > 0)
			buffer[p + digits - 1] = (byte) ((charMode == 1 ? 0xD0 : 0x70) | (buffer[p + digits - 1] & 0x0F));
	}

	public int getIntZoned(int digits) {
		int p = read(digits);
		int v = 0;
		for (int i = 0; i < digits; i++)
			v = v * 10 + (buffer[p + i] & 0x0F);
		int zone = digits > 0 ? buffer[p + digits - 1] & 0xF0 : 0;
		return zone == 0xD0 || zone == 0x70 ? -v : v;
	}

	public void setZoned(long v, int digits) {
		int p = write(digits);
		int zone = charMode == 1 ? 0xF0 : 0x30;
		long a = Math.abs(v);
		for (int i = digits - 1; i >= 0; i--) {
			buffer[p + i] = (byte) (zone | (int) (a % 10));
			a /= 10;
		}
		if (v < 0 && digits > 0)
			buffer[p + digits - 1] = (byte) ((charMode == 1 ? 0xD0 : 0x70) | (buffer[p + digits - 1] & 0x0F));
	}

	/** The value with dec decimals, rounded as set(double, int, int) does. */
	public void setZoned(double v, int digits, int dec) {
		setZoned(Math.round(v * Math.pow(10, dec)), digits);
	}

	public long getLongZoned(int digits) {
		int p = read(digits);
		long v = 0;
		for (int i = 0; i < digits; i++)
			v = v * 10 + (buffer[p + i] & 0x0F);
		int zone = digits > 0 ? buffer[p + digits - 1] & 0xF0 : 0;
		return zone == 0xD0 || zone == 0x70 ? -v : v;
	}

	public double getDoubleZoned(int digits, int dec) {
		return getLongZoned(digits) / Math.pow(10, dec);
	}

	// raw bytes

	public void set(byte[] b) {
		int p = write(b.length);
		System.arraycopy(b, 0, buffer, p, b.length);
	}

	public void getBinary(byte[] b) {
		System.arraycopy(buffer, read(b.length), b, 0, b.length);
	}

	/**
	 * True when every field of logical file lfn (as def describes it) holds the same value in
	 * this record and in other: char and blob fields byte for byte, decimal fields by value.
	 */
	public boolean equals(MvxRecord other, mvx.db.common.GenericDef def, int lfn) {
		if (other == null || def == null)
			return false;
		int n = def.getNrOfFields(lfn);
		for (int f = 0; f < n; f++) {
			int offset = def.getFieldOffset(f, lfn);
			int len = def.getFieldByteLength(lfn, f);
			int c;
			if (def.getFieldType(f, lfn) == mvx.db.common.GenericDef.TYPE_DECIMAL)
				c = mvx.db.common.GenericDef.compareTypeDecimal(buffer, other.buffer, offset, offset, len, 0);
			else
				c = mvx.db.common.GenericDef.compareTypeChar(buffer, other.buffer, offset, offset, len, 0);
			if (c != 0)
				return false;
		}
		return true;
	}
}
