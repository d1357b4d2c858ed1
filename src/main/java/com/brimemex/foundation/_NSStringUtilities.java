package com.brimemex.foundation;

import java.util.StringJoiner;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public class _NSStringUtilities {

	/**
	 * Whether the whole string matches the pattern, where {@code *} stands for any run of characters
	 * and every other character for itself.
	 */
	public static boolean stringMatchesPattern(String string, String pattern, boolean caseInsensitive) {
		StringJoiner regex = new StringJoiner(".*");
		// The limit -1 keeps trailing empty parts, so "a*" still ends in ".*". Quoting makes regex
		// characters literal: "a*b" becomes \Qa\E.*\Qb\E.
		for (String part : pattern.split("\\*", -1)) {
			regex.add(Pattern.quote(part));
		}
		// DOTALL lets * span line breaks.
		int flags = Pattern.DOTALL | (caseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
		return Pattern.compile(regex.toString(), flags).matcher(string).matches();
	}
}
