/*
 * Measures wall-clock time from creation to stop() and renders it as "Total name {…}" in
 * TimeUtil's LONG format.
 */
package com.melravo.sdk.common;

import java.util.Locale;

public class Stopwatch {
	private String name;
	private long startTime, endTime;

	private Stopwatch(String name) {
		this.name = name;
		this.startTime = System.currentTimeMillis();
	}

	public static Stopwatch create(String name) {
		return new Stopwatch(name);
	}

	public static Stopwatch createDefault() {
		return create("duration");
	}

	public Stopwatch stop() {
		endTime = System.currentTimeMillis();
		return this;
	}

	@Override
	public String toString() {
		// stop() must run first, since endTime otherwise stays 0 and the difference is
		// meaningless.
		long duration = endTime - startTime;
		return String.format(Locale.US,
				"Total %s {%s} ", name, TimeUtil.formatLongDuration(Locale.US, duration));
	}
}
