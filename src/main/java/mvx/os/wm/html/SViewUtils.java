package mvx.os.wm.html;

import java.nio.charset.Charset;

/**
 * Helpers of the ServerView servlets.
 */
public class SViewUtils {

	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	/**
	 * Decodes the Base64 credentials of an HTTP Basic "Authorization" header to "user:password".
	 * Returns "" when the text is not Base64.
	 */
	public static String decode64(String s) {
		if (s == null) {
			return "";
		}
		try {
			return new String(java.util.Base64.getDecoder().decode(s.trim()), LATIN1);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
}
