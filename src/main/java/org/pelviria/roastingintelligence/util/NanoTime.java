package org.pelviria.roastingintelligence.util;

/**
 * Wall-clock milliseconds that run on the monotonic clock, so system clock changes during a roast
 * do not make time jump. sync() re-anchors it to the system clock.
 */
public final class NanoTime {

	// System time in nanoseconds minus System.nanoTime() at the last sync.
	private static volatile long _offset;

	static {
		sync();
	}

	private NanoTime() {
	}

	public static void sync() {
		_offset = System.currentTimeMillis() * 1_000_000L - System.nanoTime();
	}

	public static long currentTimeMillis() {
		return (System.nanoTime() + _offset) / 1_000_000L;
	}
}
