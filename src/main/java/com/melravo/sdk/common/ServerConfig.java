package com.melravo.sdk.common;

public class ServerConfig {

	/**
	 * The system property "pam.serverUrl" points a debug run at another server.
	 */
	public static String getOctopusUrl() {
		 return System.getProperty("pam.serverUrl", "https://config.sdk.example");
	}

	/**
	 * Evaluates the debug check only for its side effect and always returns false.
	 */
	public static boolean updateDebugFlag() {
		DebugFlags.isDebugMode();
		return false;
	}

	static boolean isDebugEnabled() {
		return DebugFlags.loggingEnabled;
	}

	public static boolean isReleaseBuild() {
		return true;
	}

	/**
	 * When true, ConsentStorage uses getOctopusUrl for its server URL.
	 */
	public static boolean hasDebugOverride() {
		return DebugFlags.isDebugMode();
	}
}
