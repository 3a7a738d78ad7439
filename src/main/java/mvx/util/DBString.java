package mvx.util;

/**
 * A growable char buffer for SQL text and query keys. Its text is the chars before the append
 * position; equals, hashCode, indexOf and toString look at that part alone, so setAppendPos(0)
 * empties it for reuse.
 */
public class DBString implements Cloneable {

	private char[] value;
	private int appendPos;

	public DBString(int capacity) {
		value = new char[Math.max(capacity, 16)];
	}

	public DBString(String s) {
		this(s.length());
		append(s);
	}

	public DBString append(String s) {
		if (s == null)
			s = "null";
		ensure(s.length());
		s.getChars(0, s.length(), value, appendPos);
		appendPos += s.length();
		return this;
	}

	public DBString append(char c) {
		ensure(1);
		value[appendPos++] = c;
		return this;
	}

	public DBString append(int i) {
		return append(Integer.toString(i));
	}

	private void ensure(int n) {
		if (appendPos + n > value.length) {
			char[] v = new char[Math.max(appendPos + n, value.length * 2)];
			System.arraycopy(value, 0, v, 0, appendPos);
			value = v;
		}
	}

	public char charAt(int i) {
		return value[i];
	}

	public int getAppendPos() {
		return appendPos;
	}

	public void setAppendPos(int pos) {
		ensure(pos - appendPos);
		appendPos = pos;
	}

	public int indexOf(String s) {
		return toString().indexOf(s);
	}

	public String toString() {
		return new String(value, 0, appendPos);
	}

	public boolean equals(Object o) {
		if (!(o instanceof DBString))
			return false;
		DBString d = (DBString) o;
		if (d.appendPos != appendPos)
			return false;
		for (int i = 0; i < appendPos; i++)
			if (value[i] != d.value[i])
				return false;
		return true;
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public Object clone() {
		DBString d = new DBString(appendPos);
		System.arraycopy(value, 0, d.value, 0, appendPos);
		d.appendPos = appendPos;
		return d;
	}
}
