/*
 * Null-safe string helpers; join puts the delimiter after every element, so {"a","b"} with ","
 * gives "a,b,".
 */
package com.melravo.sdk.common;

public class StringUtils {
	public static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	public static String join(String[] strings, String del) {
		StringBuilder b = new StringBuilder();
		for (String str: strings) {
			b.append(str).append(del);
		}
		return b.toString();
	}

	public static boolean isNullOrEmpty(String str) {
		if (str == null)
			return true;
		return str.equals("");
	}
}
