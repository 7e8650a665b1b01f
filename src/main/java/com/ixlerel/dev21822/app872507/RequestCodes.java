/*
 * Hands out distinct int request codes from one process-wide atomic counter, with no locking
 * needed.
 */
package com.ixlerel.dev21822.app872507;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh PendingIntent request codes, so equal intents never share one PendingIntent's extras.
 */
public final class RequestCodes {
	/**
	 * Starts at 100, so the first next() returns 101, and the count restarts with each process.
	 */
	private static final AtomicInteger counter = new AtomicInteger(100);

	private RequestCodes() {
	}

	public static int next() {
		return counter.incrementAndGet();
	}
}
