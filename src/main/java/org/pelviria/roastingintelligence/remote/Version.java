package org.pelviria.roastingintelligence.remote;

import java.util.Arrays;

/**
 * A dotted version such as "2.15" or "3.0.0-SNAPSHOT", ordered numerically per component
 * (2.5 < 2.15); a missing component counts as 0 and text after a component's digits is ignored.
 */
public class Version implements Comparable<Version> {

	private final String _version;

	private final int[] _components;

	// number of components up to the last non-zero one, so 2.0 equals 2
	private final int _significant;

	public Version(String version) {
		_version = version;
		String[] parts = version.trim().split("\\.");
		int length = parts.length;
		_components = new int[length];
		for (int i = 0; i < length; i++) {
			String digits = parts[i].replaceFirst("^(\\d*).*$", "$1");
			_components[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
		}
		while (length > 0 && _components[length - 1] == 0) {
			length--;
		}
		_significant = length;
	}

	@Override
	public int compareTo(Version other) {
		int length = Math.max(_components.length, other._components.length);
		for (int i = 0; i < length; i++) {
			int result = Integer.compare(component(i), other.component(i));
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private int component(int index) {
		return index < _components.length ? _components[index] : 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(Arrays.copyOf(_components, _significant));
	}

	@Override
	public String toString() {
		return _version;
	}
}
