/*
 * Wraps android.util.Log with a shared tag ("PamSDK" by default) and a prefix made of the thread
 * name and the calling class and method. The caller is found by walking a stack trace past
 * Logger's own frames. Verbose output (debug, info, enter/exit) follows a flag fixed at class
 * load, API and callback tracing follows a flag that setEnabled can change, and warn and error
 * always log. Failed assertions throw in debug mode and are otherwise reported through
 * DiagnosticsLog as an unexpected exception.
 */
package com.melravo.sdk.common;

import android.util.Log;

import androidx.annotation.Nullable;

import java.lang.reflect.Method;

public class Logger {
	public static String tag = "PamSDK";
	/**
	 * Both flags are read once when the class loads, and only debugEnabled has a setter, so
	 * verbose output cannot be switched at runtime.
	 */
	private static boolean debugEnabled = ServerConfig.isDebugEnabled();
	private static boolean verboseEnabled = ServerConfig.isDebugEnabled();
	private static final String loggerClassName = Logger.class.getName();
	private static Method getStackTraceMethod;

	static {
		try {
			// If this lookup fails the field stays null, and getCallerName then falls into its
			// catch and returns "".
			getStackTraceMethod = Throwable.class.getDeclaredMethod("getStackTrace");
			getStackTraceMethod.setAccessible(true);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}


	public static void unreachable() {
		assertFail("Should never happen.");
	}

	public static void debug(String s) {
		debug(s, null);
	}

	/**
	 * args are name/value pairs: ("API", "load", "id", "7") logs "API: load: id=7", and no args
	 * logs "API: load()". An odd count fails the assertion.
	 */
	private static void logTagged(String tag, String name, String... args) {
		if (!debugEnabled)
			return;
		StringBuilder metricBuilder = new StringBuilder(tag);
		metricBuilder.append(": ");
		metricBuilder.append(name);
		if (args != null && args.length > 0) {
			assertTrue((args.length % 2) == 0);
			metricBuilder.append(":");
			for (int i = 0; i < args.length; i += 2) {
				metricBuilder.append(" ").append(args[i]).append("=").append(args[i + 1]);
			}
		} else {
			metricBuilder.append("()");
		}
		Log.i(Logger.tag, metricBuilder.toString());
	}

	public static void debug(String s, @Nullable Throwable throwable) {
		if (!verboseEnabled)
			return;
		Log.d(tag, getPrefix() + s, throwable);
	}

	public static void logApi(String api, String... args) {
		logTagged("API", api, args);
	}

	public static void assertTrue(boolean cond) {
		if (!cond)
			assertFail(getPrefix() + "Assertion failed");
	}

	public static void assertTrue(boolean cond, String msg) {
		if (!cond)
			assertFail(getPrefix() + "Assertion failed: " + msg);
	}

	public static String getCallerName() {
		try {
			StackTraceElement[] traces = (StackTraceElement[]) getStackTraceMethod.invoke(new Throwable());
			int n = traces.length;
			// Index 0 is getCallerName and 1 is getPrefix; from 3 on, remaining Logger frames are
			// skipped. "com.x.Foo" with method "bar" prints as "Foo->bar".
			for (int parentCaller = 3; parentCaller < n; parentCaller++) {
				StackTraceElement trace = traces[parentCaller];
				String name = trace.getClassName();
				if (!name.equals(loggerClassName))
					return name.substring(name.lastIndexOf('.') + 1) + "->" + trace.getMethodName();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return "";
	}

	/**
	 * In debug mode the failure is logged and thrown, stopping the caller; otherwise it is
	 * reported and execution continues.
	 */
	public static void assertFail(String msg) {
		if (DebugFlags.isDebugMode()) {
			error(getPrefix() + "ASSERTION: " + msg);
			throw new AssertionError(msg);
		} else
			DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, msg, new AssertionError(msg));
	}

	public static void error(String s, @Nullable Throwable throwable) {
		Log.e(tag, getPrefix() + s, throwable);
	}

	public static void logCallback(String callback, String... args) {
		logTagged("CALLBACK", callback, args);
	}

	/**
	 * Affects only API and callback tracing; debug, info, enter and exit logging stay governed by
	 * the load-time flag.
	 */
	public static void setEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	private static String getPrefix() {
		return "[" + Thread.currentThread().getName() + "] " + getCallerName() + " ";
	}

	public static void error(String s) {
		error(s, null);
	}

	public static void info(String s, @Nullable Throwable throwable) {
		if (!verboseEnabled)
			return;
		Log.i(tag, getPrefix() + s, throwable);
	}

	public static void info(String s) {
		info(s, null);
	}

	public static void warn(String s, @Nullable Throwable throwable) {
		Log.w(tag, getPrefix() + s, throwable);
	}

	public static boolean isEnabled() {
		return debugEnabled;
	}

	public static void logExit() {
		if (!verboseEnabled)
			return;
		logExit(null);
	}

	public static void logExit(@Nullable String info) {
		if (!verboseEnabled)
			return;
		Log.d(tag, getPrefix() + "EXITED. " + (info == null ? "" : info));
	}

	public static void logEnter() {
		if (!verboseEnabled)
			return;
		logEnter(null);
	}

	public static void logEnter(@Nullable String info) {
		if (!verboseEnabled)
			return;
		Log.d(tag, getPrefix() + "ENTERED. " + (info == null ? "" : info));
	}

	public static void setTag(String tag) {
		Logger.tag = tag;
	}

	public static void warn(String message) {
		warn(message, null);
	}

	public static void logThrowable(String s, Throwable throwable) {
		error(s, throwable);
	}
}
