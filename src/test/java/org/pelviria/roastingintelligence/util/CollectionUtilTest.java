/*
 * Checks CollectionUtil's nearest-key and next-value lookups on a TreeMap keyed by time, and
 * MathUtil's rounding and flooring.
 */
package org.pelviria.roastingintelligence.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class CollectionUtilTest {

	@Test
	void proximateKeyLiesWithinTheTolerance() {
		TreeMap<Long, Double> map = new TreeMap<>();
		map.put(1000L, 1d);
		map.put(2000L, 2d);
		// Takes the nearest key within the tolerance. 1500 lies halfway between the keys and
		// resolves to the higher one. 2500 is exactly 500 away and still matches, but 2501 does
		// not.
		assertEquals(2000L, CollectionUtil.getProximateKey(map, 1600L, 500L));
		assertEquals(1000L, CollectionUtil.getProximateKey(map, 1400L, 500L));
		assertEquals(2000L, CollectionUtil.getProximateKey(map, 1500L, 500L));
		assertEquals(2000L, CollectionUtil.getProximateKey(map, 2500L, 500L));
		assertNull(CollectionUtil.getProximateKey(map, 2501L, 500L));
		assertNull(CollectionUtil.getProximateKey(null, 0L, 500L));
		// Returns the value of the first key at or after the time, including an exact match, and
		// null past the last key.
		assertEquals(2d, CollectionUtil.nextValue(map, 1001L));
		assertEquals(1d, CollectionUtil.nextValue(map, 1000L));
		assertNull(CollectionUtil.nextValue(map, 2001L));
	}

	@Test
	void roundingAndFlooring() {
		// A tie rounds to the even digit, so 2.5 gives 2. NaN passes through unchanged.
		assertEquals(2d, MathUtil.roundHalfToEven(2.5, 0));
		assertEquals(0.4, MathUtil.roundHalfToEven(0.35, 1));
		assertEquals(Double.NaN, MathUtil.roundHalfToEven(Double.NaN, 1));
		assertEquals(12_346_000L, MathUtil.floorLong(12_346_678L, 1000L));
		// Floors towards negative infinity, so -1500 goes to -2000 and not to -1000.
		assertEquals(-2000L, MathUtil.floorLong(-1500L, 1000L));
	}
}
