package org.pelviria.roastingintelligence.util;

import java.util.Date;

public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * The current time with its last digits of milliseconds cut off: 3 gives whole seconds.
	 */
	public static Date newDateTruncated(long digits) {
		return new Date(MathUtil.floorLong(NanoTime.currentTimeMillis(), (long) Math.pow(10, digits)));
	}
}
