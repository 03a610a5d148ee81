/*
 * Returns fixed build metadata strings: a build number, a version name and a build date.
 */
package com.melravo.sdk;

public class BuildInfo {
	public static String getBuildNumber() {
		return "1011009";
	}

	public static String getVersionName() {
		return "1.11.9";
	}

	public static String getBuildDate() {
		return "Thu Oct 22 20:07:00 IDT 2020";
	}
}
