package mvx.util;

/** Helpers on strings. */
public class MvxUtil {

	/** True when text matches pattern, where '*' stands for any chars and '?' for one char. */
	public static boolean match(String pattern, String text) {
		return match(pattern, 0, text, 0);
	}

	private static boolean match(String p, int pi, String t, int ti) {
		for (; pi < p.length(); pi++, ti++) {
			char c = p.charAt(pi);
			if (c == '*') {
				for (int i = t.length(); i >= ti; i--)
					if (match(p, pi + 1, t, i))
						return true;
				return false;
			}
			if (ti >= t.length() || (c != '?' && c != t.charAt(ti)))
				return false;
		}
		return ti == t.length();
	}

	/**
	 * Compares version strings part by part at the dots, numbers by value and other parts as
	 * text: "1.10" is above "1.9", and "2" equals "2.0". Negative, 0 or positive as s1 is lower,
	 * equal or higher.
	 */
	public static int stringCompare(String s1, String s2) {
		String[] a = s1.trim().split("\\.");
		String[] b = s2.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String x = i < a.length ? a[i] : "0";
			String y = i < b.length ? b[i] : "0";
			int c;
			try {
				c = Long.valueOf(x).compareTo(Long.valueOf(y));
			} catch (NumberFormatException e) {
				c = x.compareTo(y);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}
}
