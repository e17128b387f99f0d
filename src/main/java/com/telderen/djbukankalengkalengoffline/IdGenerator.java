package com.telderen.djbukankalengkalengoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that keep PendingIntents apart. The sequence starts from the clock, so codes of
 * an earlier process, whose PendingIntents the system may still hold, are not handed out again
 * soon after a restart.
 */
public final class IdGenerator {

	/**
	 * Whole seconds masked to 30 bits give a positive start that sits at least 2^30 below the int
	 * limit.
	 */
	private static final AtomicInteger nextId =
		new AtomicInteger((int) ((System.currentTimeMillis() / 1000L) & 0x3FFFFFFF));

	private IdGenerator() {
	}

	/** A new id, different from every other one this process got; never negative. */
	public static int next() {
		// Masking the sign bit keeps results non-negative after the counter wraps past
		// Integer.MAX_VALUE.
		return nextId.getAndIncrement() & Integer.MAX_VALUE;
	}
}
