/*
 * Presents a source curve in another unit under the same name; DerivedCurveModel hands compute a
 * copy of the source values after each source change.
 */
package org.pelviria.roastingintelligence.model.impl;

import java.util.NavigableMap;
import java.util.TreeMap;

import com.pelviria.util.model.Unit;

import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * The values of the source converted to another unit, under the source's name.
 */
public class ConverterCurveModel extends DerivedCurveModel {

	public ConverterCurveModel(CurveModel source, Unit targetUnit) {
		super(source, source.getName(), targetUnit);
	}

	@Override
	protected NavigableMap<Long, Double> compute(NavigableMap<Long, Double> sourceValues) {
		// No conversion when the source has no unit or already uses the target unit; the copied
		// map is returned as it is.
		if (source.getUnit() == null || source.getUnit() == getUnit()) {
			return sourceValues;
		}
		NavigableMap<Long, Double> result = new TreeMap<>();
		sourceValues.forEach((time, value) -> result.put(time, new Measure(value, source.getUnit()).toUnit(getUnit()).getAmount()));
		return result;
	}
}
