package mvx.util;

/**
 * A char structure (an RPG data structure) whose sub-fields are MvxString views over its chars,
 * so a write to a sub-field is a write to the structure and the other way round.
 */
public class MvxStruct {

	private final char[] contents;

	public MvxStruct(int length) {
		contents = new char[length];
		clear();
	}

	public void clear() {
		java.util.Arrays.fill(contents, ' ');
	}

	/** A copy of the chars. */
	public char[] getContents() {
		return contents.clone();
	}

	/** Copies the chars in; the sub-fields see them. */
	public void setContents(char[] data) {
		System.arraycopy(data, 0, contents, 0, Math.min(data.length, contents.length));
	}

	public MvxString newString(int offset, int length) {
		return new MvxString(contents, offset, length);
	}

	/** A numeric sub-field held as digits. */
	public MvxString newInt(int offset, int length) {
		return newString(offset, length);
	}
}
