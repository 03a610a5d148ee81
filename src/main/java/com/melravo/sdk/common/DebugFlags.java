package com.melravo.sdk.common;

/**
 * Debug switches, read from system properties: "pam.debug" turns on debug mode (verbose logs,
 * failing assertions and the server URL override of ServerConfig), "pam.development" turns on
 * development mode (StrictMode logging at init).
 */
public class DebugFlags {
	public static boolean loggingEnabled = isDebugMode();

	public static boolean isDebugMode() {
		return Boolean.getBoolean("pam.debug");
	}

	public static boolean isDevelopmentMode() {
		return Boolean.getBoolean("pam.development");
	}
}
