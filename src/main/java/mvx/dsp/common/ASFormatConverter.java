package mvx.dsp.common;

import java.nio.charset.Charset;

/**
 * Conversions of AS/400 style data.
 */
public class ASFormatConverter {

	/** The EBCDIC code page of char mode 1, the same as mvx.util.MvxRecord uses. */
	private static final Charset EBCDIC = Charset.forName("Cp037");

	/**
	 * Decodes length EBCDIC bytes starting at the 1-based position pos, as in the record formats
	 * ("A8 X0RCID 1"). Bytes past the end of the buffer are left out.
	 */
	public static String EBCDICToString(byte[] buffer, int pos, int length) {
		int offset = pos - 1;
		if (buffer == null || offset < 0 || offset >= buffer.length || length <= 0) {
			return "";
		}
		if (offset + length > buffer.length) {
			length = buffer.length - offset;
		}
		return new String(buffer, offset, length, EBCDIC);
	}
}
