package org.pelviria.roastingintelligence.model.impl;

import java.util.NavigableMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * The source thinned out for the chart: values less than a second after the last kept one are
 * skipped.
 */
public class SkipCurveModel extends DerivedCurveModel {

	private static final long INTERVAL = 1000L;

	public SkipCurveModel(CurveModel source) {
		super(source, source.getName(), source.getUnit());
	}

	@Override
	protected NavigableMap<Long, Double> compute(NavigableMap<Long, Double> sourceValues) {
		NavigableMap<Long, Double> result = new TreeMap<>();
		sourceValues.forEach((time, value) -> {
			if (result.isEmpty() || time - result.lastKey() >= INTERVAL) {
				result.put(time, value);
			}
		});
		return result;
	}
}
