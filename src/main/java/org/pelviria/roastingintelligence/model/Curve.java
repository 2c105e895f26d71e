package org.pelviria.roastingintelligence.model;

import java.util.Map;
import java.util.TreeMap;

import com.pelviria.util.model.Unit;

/**
 * A stored curve of a roast: roast time in ms to value, in time order, with the unit of its values.
 */
public class Curve extends TreeMap<Long, Double> {

	private static final long serialVersionUID = 1L;

	private Unit unit;

	public Curve() {
	}

	public Curve(Unit unit) {
		this.unit = unit;
	}

	public Curve(Unit unit, Map<Long, Double> values) {
		super(values);
		this.unit = unit;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

}
