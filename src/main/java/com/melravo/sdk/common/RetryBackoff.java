package com.melravo.sdk.common;

/**
 * Exponential backoff in seconds: the first increase gives the initial delay, each later one
 * doubles it up to the maximum. getDelay is in milliseconds.
 */
public class RetryBackoff {
	private final long initialSeconds;
	private final long maxSeconds;
	private long currentSeconds;

	public RetryBackoff(long initialSeconds, long maxSeconds) {
		this.initialSeconds = initialSeconds;
		this.maxSeconds = maxSeconds;
	}

	public synchronized void reset() {
		currentSeconds = 0;
	}

	public synchronized void increase() {
		currentSeconds = currentSeconds == 0 ? initialSeconds : Math.min(currentSeconds * 2, maxSeconds);
	}

	public synchronized long getDelay() {
		return currentSeconds * 1000L;
	}
}
