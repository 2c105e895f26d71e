/*
 * Smooths a source curve by a trailing mean over a fixed number of points, recomputed from a copy
 * of the source values after each source change.
 */
package org.pelviria.roastingintelligence.model.impl;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Each value is the mean of the last points values of the source up to its time.
 */
public class MovingAverageCurveModel extends DerivedCurveModel {

	private final int points;

	public MovingAverageCurveModel(CurveModel source, int points) {
		super(source, source.getName(), source.getUnit());
		// Clamped to at least 1: with 0 each value would leave the window as soon as it entered,
		// and the mean would be NaN.
		this.points = Math.max(1, points);
	}

	@Override
	protected NavigableMap<Long, Double> compute(NavigableMap<Long, Double> sourceValues) {
		NavigableMap<Long, Double> result = new TreeMap<>();
		Deque<Double> window = new ArrayDeque<>();
		double sum = 0;
		for (Map.Entry<Long, Double> entry : sourceValues.entrySet()) {
			window.addLast(entry.getValue());
			sum += entry.getValue();
			// With 3 points and values 10, 20, 30, 40 the means are 10, 15, 20, then 30 once 10
			// drops out.
			if (window.size() > points) {
				sum -= window.removeFirst();
			}
			result.put(entry.getKey(), sum / window.size());
		}
		return result;
	}
}
