package org.pelviria.roastingintelligence.model;

import java.util.Objects;

import com.pelviria.util.model.Unit;

/**
 * An amount in a unit, e.g. 12.5 KILOGRAM.
 */
public class Measure {

	private final double _amount;

	private final Unit _unit;

	public Measure(double amount, Unit unit) {
		_amount = amount;
		_unit = unit;
	}

	public double getAmount() {
		return _amount;
	}

	public Unit getUnit() {
		return _unit;
	}

	/**
	 * The same measure in another unit of its kind; a null unit or the own unit gives this measure.
	 */
	public Measure toUnit(Unit unit) {
		if (unit == null || unit == _unit) {
			return this;
		}
		return new Measure(_unit.convert(_amount, unit), unit);
	}

	/**
	 * The difference in this measure's unit; the other measure is converted first.
	 */
	public Measure subtract(Measure measure) {
		return new Measure(_amount - measure.toUnit(_unit).getAmount(), _unit);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Measure)) {
			return false;
		}
		Measure other = (Measure) obj;
		return Double.compare(_amount, other._amount) == 0 && _unit == other._unit;
	}

	@Override
	public int hashCode() {
		return Objects.hash(_amount, _unit);
	}

	@Override
	public String toString() {
		return _amount + (_unit != null ? " " + _unit.getSymbol() : "");
	}
}
