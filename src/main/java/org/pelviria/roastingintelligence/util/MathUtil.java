package org.pelviria.roastingintelligence.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MathUtil {

	private MathUtil() {
	}

	/**
	 * Rounds to the given number of decimals, ties to the even neighbour (2.5 gives 2, 0.35 gives
	 * 0.4 with one decimal); NaN and infinities stay as they are.
	 */
	public static double roundHalfToEven(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_EVEN).doubleValue();
	}

	/**
	 * The largest multiple of step not above the value, e.g. 12,346,678 with 1000 gives 12,346,000.
	 */
	public static long floorLong(long value, long step) {
		return Math.floorDiv(value, step) * step;
	}
}
