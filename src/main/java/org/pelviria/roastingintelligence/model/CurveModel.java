package org.pelviria.roastingintelligence.model;

import java.util.SortedMap;

import com.pelviria.util.model.Unit;

/**
 * A named time series: roast time in ms to value. Decorators in model.impl derive curves from a
 * root model holding the recorded values.
 */
public interface CurveModel {

	String getName();

	Unit getUnit();

	/**
	 * Time in ms to value, in time order.
	 */
	SortedMap<Long, Double> getValues();

	/**
	 * The last value at or before the time, null when none.
	 */
	Double getValue(long time);

	/**
	 * The values at or after the time.
	 */
	SortedMap<Long, Double> tailCurve(long fromTime);

	/**
	 * The model holding the recorded values that this one is derived from (itself for a root).
	 */
	CurveModel getRootModel();

	void addListener(CurveListener listener);

	void removeListener(CurveListener listener);

	void fireCurveChanged();
}
