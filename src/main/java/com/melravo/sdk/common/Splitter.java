/*
 * Splits a string on a separator that String.split treats as a regular expression, optionally
 * trimming pieces and dropping empty ones. Trimming runs before the empty check, so "a, ,b" split
 * on "," with both options gives [a, b].
 */
package com.melravo.sdk.common;

import java.util.LinkedList;
import java.util.List;

public class Splitter {
	private boolean trimming;
	private boolean omitting;
	private String separator;

	private Splitter(String del) {
		separator = del;
	}

	public static Splitter create(String del) {
		return new Splitter(del);
	}

	public Splitter omitEmpty() {
		omitting = true;
		return this;
	}

	public Splitter trimEntries() {
		trimming = true;
		return this;
	}

	public List<String> split(String build) {
		// String.split already drops trailing empty pieces, so "a,b,," yields only a and b even
		// without omitEmpty.
		String[] strings = build.split(separator);
		List<String> newList = new LinkedList<>();
		for (String str: strings) {
			if (trimming)
				str = str.trim();
			if (omitting && StringUtils.isNullOrEmpty(str))
				continue;
			newList.add(str);
		}

		return newList;
	}
}
