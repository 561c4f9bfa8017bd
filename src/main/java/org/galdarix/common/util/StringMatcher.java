package org.galdarix.common.util;

public class StringMatcher {

	/**
	 * True when value starts with keyword, ignoring case; used to find the first contact of an
	 * index letter.
	 */
	public static boolean match(String value, String keyword) {
		return value.regionMatches(true, 0, keyword, 0, keyword.length());
	}
}
