/*
 * Collects diagnostic context for handled exceptions. trace() stores key/value pairs and log()
 * keeps a bounded queue of timestamped lines. logException() writes a warning with a formatted
 * report, then sends an "E" event through EventsSender carrying the key, thread, message, stack
 * trace, trace values and recent lines. Recent lines are cleared after each event, but trace
 * values stay until overwritten.
 */
package com.melravo.sdk.common;

import com.melravo.sdk.mediation.EventsSender;
import com.melravo.sdk.mediation.Pam;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DiagnosticsLog {
	private static DiagnosticsLog instance;
	/**
	 * ConcurrentHashMap rejects null keys and values, which is why trace() replaces a null value
	 * with "null".
	 */
	private Map<String, String> traceValues = new ConcurrentHashMap<>();
	private ConcurrentLinkedQueue<String> recentLogs = new ConcurrentLinkedQueue<>();

	private DiagnosticsLog() { }

	public static synchronized DiagnosticsLog getInstance() {
		if (instance == null)
			instance = new DiagnosticsLog();
		return instance;
	}

	/**
	 * Sections are appended only when non-empty; join puts the separator after every line, so the
	 * log block ends with a newline.
	 */
	private String buildReport(Throwable error) {
		StringBuilder sb = new StringBuilder();
		ThrowableFormatter tf = new ThrowableFormatter();
		String threadName = Thread.currentThread().getName();
		sb.append(tf.formatThrowable(threadName, error));
		if (!traceValues.isEmpty()) {
			sb.append("\n");
			sb.append(Stringifier.stringify(traceValues));
		}

		if (!recentLogs.isEmpty()) {
			sb.append("\n");
			sb.append("Logs:");
			String[] lines = recentLogs.toArray(new String[0]);
			sb.append(StringUtils.join(lines, "\n"));
		}
		return sb.toString();
	}

	public static class ThrowableFormatter {
		/**
		 * Reports the immediate cause when there is one (one level only). The header takes the
		 * first SDK frame, e.g. "com.x.Foo::bar#42 msg [main]", followed by the full printed stack
		 * trace.
		 */
		String formatThrowable(String threadInfo, Throwable throwable) {
			if (throwable == null)
				return "No throwable";

			if (throwable.getCause() != null)
				throwable = throwable.getCause();

			String stackStr = "";
			String threadStr = threadInfo == null ? "" : "[" + threadInfo + "]";

			StackTraceElement appTrace = null;
			// These defaults ("N/A", -1) remain when the throwable has no stack frames.
			int lineNum = -1;
			String errorMsg = throwable.getMessage();
			StackTraceElement[] stackTraceElements = throwable.getStackTrace();
			String className = "N/A";
			String methodName = "N/A";
			if (stackTraceElements != null && stackTraceElements.length > 0) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				throwable.printStackTrace(pw);
				stackStr = sw.toString();
				appTrace = findAppFrame(throwable);
				if (appTrace != null) {
					className = appTrace.getClassName();
					methodName = appTrace.getMethodName();
					lineNum = appTrace.getLineNumber();
				}
			}
			return String.format(Locale.ENGLISH,
					"%s::%s#%d %s %s\n%s",
					className,
					methodName,
					lineNum,
					errorMsg,
					threadStr,
					stackStr);
		}
	}

	/**
	 * Picks the first frame whose class name starts with Pam's package, falls back to the top
	 * frame, and uses a synthetic "unknown" frame if the lookup itself throws.
	 */
	private static StackTraceElement findAppFrame(Throwable error) {
		StackTraceElement appTrace;
		try {
			StackTraceElement[] stackTraceElements = error.getStackTrace();
			if (stackTraceElements == null || stackTraceElements.length == 0) {
				return null;
			}
			String packageName = Pam.class.getPackage().getName();
			appTrace = null;
			for (StackTraceElement el : stackTraceElements) {
				String className = el.getClassName();
				if (className.startsWith(packageName)) {
					appTrace = el;
					break;
				}
			}

			if (appTrace == null) {
				appTrace = stackTraceElements[0];
			}
		} catch (Throwable ignored) {
			appTrace = new StackTraceElement("unknown", "unknown", "unknown", 0);
		}
		return appTrace;
	}

	public void logException(HandledExceptionKeys key, String prefix) {
		logException(key, prefix, null);
	}

	/**
	 * A null prefix becomes the error's message or "". The exk field uses the key's name, else the
	 * error's class name, else "unknown".
	 */
	public void logException(HandledExceptionKeys key,
		String prefix,
		Throwable error) {
		if (prefix == null) {
			if (error != null && error.getMessage() != null)
				prefix = error.getMessage();
			else
				prefix = "";
		}
		Logger.warn("EXCEPTION: " + prefix + ": " + buildReport(error));
		EventsSender.getInstance().send(new EventsSender.Event(
					"E",
					"exk", key != null ? key.name() : (error != null ? error.getClass().getName() : "unknown"),
					"ext", Thread.currentThread().getName(),
					"exmsg", prefix,
					"exst", error != null ? Arrays.toString(error.getStackTrace()) : "",
						"exv", Stringifier.stringify(traceValues),
						"exl", Stringifier.stringify(recentLogs)));
		// Clearing after sending keeps the same lines from being attached to the next event.
		recentLogs.clear();
	}

	public void logException(HandledExceptionKeys key, Throwable error) {
		logException(key, null, error);
	}

	public void log(String prefix) {
		prefix = prefix == null ? "null" : prefix;
		Logger.warn("LOG: " + prefix);
		// With a single writer the queue settles at 26 lines: a queue of 26 drops its oldest line
		// before adding.
		if (recentLogs.size() > 25)
			recentLogs.poll();
		recentLogs.add(SimpleDateFormat.getDateTimeInstance().format(new Date()) + " LOG: " + prefix);
	}

	public void trace(String key, String value) {
		Logger.warn("TRACE: " + key + " = " + value);
		// The warning above logs the raw value; only the stored copy is replaced with "null".
		value = value == null ? "null" : value;
		traceValues.put(key, value);
	}
}
