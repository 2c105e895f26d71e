package org.pelviria.roastingintelligence.util;

import java.util.LinkedHashMap;

/**
 * A map to flags; a null flag counts as false.
 */
public class BoolMap<K> extends LinkedHashMap<K, Boolean> {

	private static final long serialVersionUID = 1L;

	/**
	 * True when any flag is true.
	 */
	public boolean getOr() {
		return getTrueCount() > 0;
	}

	public int getTrueCount() {
		int count = 0;
		for (Boolean value : values()) {
			if (Boolean.TRUE.equals(value)) {
				count++;
			}
		}
		return count;
	}
}
