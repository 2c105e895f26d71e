package org.pelviria.roastingintelligence.model.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Rate of rise of a curve per second, named after the source plus "RoR". With smoothing n, the
 * rise at a value is taken over the last n + 1 values (n = 0: from the value before).
 */
public class RorCurveModel extends DerivedCurveModel {

	private final int span;

	public RorCurveModel(CurveModel source, int smoothing) {
		super(source, source.getName() + "RoR", source.getUnit());
		this.span = Math.max(0, smoothing) + 1;
	}

	@Override
	protected NavigableMap<Long, Double> compute(NavigableMap<Long, Double> sourceValues) {
		List<Map.Entry<Long, Double>> entries = new ArrayList<>(sourceValues.entrySet());
		NavigableMap<Long, Double> result = new TreeMap<>();
		for (int i = span; i < entries.size(); i++) {
			Map.Entry<Long, Double> from = entries.get(i - span);
			Map.Entry<Long, Double> to = entries.get(i);
			result.put(to.getKey(), (to.getValue() - from.getValue()) * 1000.0 / (to.getKey() - from.getKey()));
		}
		return result;
	}
}
