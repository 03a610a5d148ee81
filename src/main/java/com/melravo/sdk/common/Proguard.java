package com.melravo.sdk.common;

/**
 * Marker interfaces for the shrinker rules: Keep keeps a class and its members, KeepMethods keeps
 * its methods.
 */
public class Proguard {
	public interface Keep {
	}

	public interface KeepMethods {
	}
}
