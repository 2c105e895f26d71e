package org.pelviria.roastingintelligence.model.impl;

import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * The values of the source from a supplied time on; none while the supplier gives null.
 */
public class TailCurveModel extends DerivedCurveModel {

	private final Supplier<Long> fromTime;

	public TailCurveModel(CurveModel source, Supplier<Long> fromTime) {
		super(source, source.getName(), source.getUnit());
		this.fromTime = fromTime;
	}

	@Override
	protected NavigableMap<Long, Double> compute(NavigableMap<Long, Double> sourceValues) {
		Long from = fromTime.get();
		return from == null ? new TreeMap<>() : sourceValues.tailMap(from, true);
	}
}
