package com.melravo.sdk.common;

import java.util.Map;

public class Stringifier {
	/**
	 * One "key=value" line per entry.
	 */
	public static String stringify(Map<?, ?> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		return sb.toString();
	}

	/**
	 * One line per item, in iteration order.
	 */
	public static String stringify(Iterable<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			sb.append(item).append('\n');
		}
		return sb.toString();
	}
}
