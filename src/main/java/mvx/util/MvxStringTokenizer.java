package mvx.util;

import java.util.StringTokenizer;

/** Splits a text into tokens at any of the delimiter chars; empty tokens are skipped. */
public class MvxStringTokenizer {

	private final StringTokenizer tokenizer;

	public MvxStringTokenizer(String text, String delimiters) {
		tokenizer = new StringTokenizer(text, delimiters);
	}

	public int countTokens() {
		return tokenizer.countTokens();
	}

	public String nextToken() {
		return tokenizer.nextToken();
	}
}
