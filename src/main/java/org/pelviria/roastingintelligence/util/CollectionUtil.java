package org.pelviria.roastingintelligence.util;

import java.util.SortedMap;

public final class CollectionUtil {

	private CollectionUtil() {
	}

	/**
	 * The key nearest to the given one that lies within the tolerance (inclusive), or null; on a
	 * tie the later key wins. A null or empty map gives null.
	 */
	public static Long getProximateKey(SortedMap<Long, ?> map, long key, long tolerance) {
		if (map == null || map.isEmpty()) {
			return null;
		}
		Long result = null;
		SortedMap<Long, ?> tail = map.tailMap(key);
		if (!tail.isEmpty() && tail.firstKey() - key <= tolerance) {
			result = tail.firstKey();
		}
		SortedMap<Long, ?> head = map.headMap(key);
		if (!head.isEmpty()) {
			long before = head.lastKey();
			if (key - before <= tolerance && (result == null || key - before < result - key)) {
				result = before;
			}
		}
		return result;
	}

	/**
	 * The value of the first entry at or after the key, or null when none lies ahead.
	 */
	public static <V> V nextValue(SortedMap<Long, V> map, long key) {
		SortedMap<Long, V> tail = map.tailMap(key);
		return tail.isEmpty() ? null : tail.get(tail.firstKey());
	}
}
