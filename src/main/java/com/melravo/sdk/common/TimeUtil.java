/*
 * Formats millisecond durations as text by first splitting them into days, hours, minutes, seconds
 * and milliseconds, then laying those out per FormatType. The layouts are clock style, relative
 * "ago" phrases, unit lists, or forms that fold everything into minutes. All formats live in one
 * switch, and the other methods just choose one. The final trim removes the trailing space the
 * LONG format leaves.
 */
package com.melravo.sdk.common;

import java.util.Locale;

public class TimeUtil {
	public static long elapsedSince(long pastTs) {
		return System.currentTimeMillis() - pastTs;
	}

	public static String formatDuration(Locale locale, long durationMs) {
		return formatDuration(locale, durationMs, FormatType.SHORT);
	}

	public static String formatDuration(Locale locale, long durationMs, FormatType formatType) {
		// Example: 90061001 ms gives 90061 s, so 1 day, 1 h, 1 min, 1 s and 1 ms.
		long milliseconds = durationMs % 1000;
		long s = durationMs / 1000;
		long seconds = s % 60;
		long minutes = (s / 60) % 60;
		long hours = (s / (60 * 60)) % 24;
		long days = (s / (60 * 60 * 24));

		StringBuilder sb = new StringBuilder();
		switch (formatType) {
			case SHORT:
				if (days == 0) {
					sb.append(String.format(locale, "%02d:%02d:%02d", hours, minutes, seconds));
				} else {
					// For the example above this prints "1d01:01:01".
					sb.append(String.format(locale, "%dd%02d:%02d:%02d", days, hours, minutes, seconds));
				}
				break;
			case PRETTY_PRINT:
				if (days > 0) {
					sb.append(String.format(locale, "%d day", days));
					if (days > 1)
						sb.append("s");
					sb.append(" ago");
				} else if (hours > 0) {
					sb.append(String.format(locale, "%d hour", hours));
					if (hours > 1)
						sb.append("s");
					sb.append(" ago");
				} else if (minutes > 0) {
					sb.append(String.format(locale, "%d minute", minutes));
					if (minutes > 1)
						sb.append("s");
					sb.append(" ago");
				} else if (seconds > 2) {
					sb.append(String.format(locale, "%d seconds ago", seconds));
				} else {
					sb.append("now");
				}
				break;
			case LONG:
				// The example prints "1d 1h 1min 1s 1ms"; a zero duration gives an empty string.
				if (days > 0) sb.append(String.format(locale, "%dd ", days));
				if (hours > 0) sb.append(String.format(locale, "%dh ", hours));
				if (minutes > 0) sb.append(String.format(locale, "%dmin ", minutes));
				if (seconds > 0) sb.append(String.format(locale, "%ds ", seconds));
				if (milliseconds > 0) sb.append(String.format(locale, "%dms ", milliseconds));
				break;
			case HHMMSSXXX:
				// Days fold into hours, so the example prints "25:01:01.001".
				sb.append(String.format(locale, "%02d", days > 0 ? (days * 24) + hours : hours));
				sb.append(":");
				sb.append(String.format(locale, "%02d", minutes));
				sb.append(":");
				sb.append(String.format(locale, "%02d", seconds));
				sb.append(".");
				sb.append(String.format(locale, "%03d", milliseconds));
				break;
			case MM_SS:
				// Days and hours fold into minutes, so the example prints "1501:01".
				if (days > 0) {
					hours += days * 24;
				}
				if (hours > 0) {
					minutes += hours * 60;
				}
				sb.append(String.format(locale, "%d:%02d", minutes, seconds));
				break;
			case MMmSS_Ss: {
				if (days > 0) {
					hours += days * 24;
				}
				if (hours > 0) {
					minutes += hours * 60;
				}
				if (minutes > 0)
					sb.append(String.format(locale, "%02dm", minutes));
				// Tenths are truncated, and minutes are omitted when zero: 5750 ms prints "05.7s",
				// and the example prints "1501m01.0s".
				int tenths = (int)(milliseconds / 100L);
				sb.append(String.format(locale, "%02d.%ds", seconds, tenths));
				break;
			}
		}

		return sb.toString().trim();
	}

	public static String formatLongDuration(Locale locale, long durationMs) {
		return formatDuration(locale, durationMs, FormatType.LONG);
	}

	public enum FormatType {
		LONG,
		SHORT,
		PRETTY_PRINT,
		HHMMSSXXX,
		MMmSS_Ss,
		MM_SS
	}
}
