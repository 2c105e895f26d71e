/*
 * Multiplies every value of a source curve by a fixed factor, keeping its name and unit and
 * recomputing from the source values after each change; a factor of 2 turns 150 into 300.
 */
package org.pelviria.roastingintelligence.model.impl;

import java.util.NavigableMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * The values of the source multiplied by a factor.
 */
public class ScalingCurveModel extends DerivedCurveModel {

	private final double factor;

	public ScalingCurveModel(CurveModel source, double factor) {
		super(source, source.getName(), source.getUnit());
		this.factor = factor;
	}

	@Override
	protected NavigableMap<Long, Double> compute(NavigableMap<Long, Double> sourceValues) {
		NavigableMap<Long, Double> result = new TreeMap<>();
		sourceValues.forEach((time, value) -> result.put(time, value * factor));
		return result;
	}
}
