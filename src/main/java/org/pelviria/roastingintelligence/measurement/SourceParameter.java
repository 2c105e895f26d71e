package org.pelviria.roastingintelligence.measurement;

import java.util.Objects;

/**
 * One named configuration value of a source factory. Equal when name and value are equal; the hash
 * covers the name only, so a value changed inside a set does not break the set.
 */
public class SourceParameter {

	private final String _name;

	private String _value;

	public SourceParameter(String name, String value) {
		_name = name;
		_value = value;
	}

	public String getName() {
		return _name;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SourceParameter)) {
			return false;
		}
		SourceParameter other = (SourceParameter) obj;
		return Objects.equals(_name, other._name) && Objects.equals(_value, other._value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(_name);
	}

}
