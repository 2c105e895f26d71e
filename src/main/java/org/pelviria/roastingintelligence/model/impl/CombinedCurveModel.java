package org.pelviria.roastingintelligence.model.impl;

import java.util.NavigableMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * The measured values continued by the predicted values after the last measured time. Named
 * "[measured name]", so its rate of rise is "[beanTemperature]RoR".
 */
public class CombinedCurveModel extends DerivedCurveModel {

	private final CurveModel prediction;

	public CombinedCurveModel(CurveModel measured, CurveModel prediction) {
		super(measured, "[" + measured.getName() + "]", measured.getUnit());
		this.prediction = prediction;
		prediction.addListener(this);
	}

	@Override
	protected NavigableMap<Long, Double> compute(NavigableMap<Long, Double> sourceValues) {
		Long last = sourceValues.isEmpty() ? null : sourceValues.lastKey();
		prediction.getValues().forEach((time, value) -> {
			if (last == null || time > last) {
				sourceValues.put(time, value);
			}
		});
		return sourceValues;
	}
}
