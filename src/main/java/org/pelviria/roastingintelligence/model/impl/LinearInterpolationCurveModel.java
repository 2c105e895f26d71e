package org.pelviria.roastingintelligence.model.impl;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * The source with its gaps filled: between two values more than a second apart, linearly
 * interpolated values are added every second. getValue interpolates between the neighbours.
 */
public class LinearInterpolationCurveModel extends DerivedCurveModel {

	private static final long STEP = 1000L;

	public LinearInterpolationCurveModel(CurveModel source) {
		super(source, source.getName(), source.getUnit());
	}

	@Override
	protected NavigableMap<Long, Double> compute(NavigableMap<Long, Double> sourceValues) {
		NavigableMap<Long, Double> result = new TreeMap<>(sourceValues);
		Map.Entry<Long, Double> previous = null;
		for (Map.Entry<Long, Double> entry : sourceValues.entrySet()) {
			if (previous != null) {
				for (long time = previous.getKey() + STEP; time < entry.getKey(); time += STEP) {
					result.put(time, interpolate(previous, entry, time));
				}
			}
			previous = entry;
		}
		return result;
	}

	@Override
	public Double getValue(long time) {
		NavigableMap<Long, Double> values = getValues();
		Map.Entry<Long, Double> before = values.floorEntry(time);
		Map.Entry<Long, Double> after = values.ceilingEntry(time);
		if (before == null || after == null) {
			return null;
		}
		return interpolate(before, after, time);
	}

	/**
	 * The value at the time on the line between two points; the first point's value when both are at one time.
	 */
	public static double interpolate(Map.Entry<Long, Double> before, Map.Entry<Long, Double> after, long time) {
		if (after.getKey().equals(before.getKey())) {
			return before.getValue();
		}
		return before.getValue() + (after.getValue() - before.getValue()) * (time - before.getKey()) / (after.getKey() - before.getKey());
	}
}
