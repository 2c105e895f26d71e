/*
 * Holds a curve's fixed name, unit and listeners, and answers point and tail lookups from the
 * NavigableMap that subclasses return from getValues(). Each lookup calls getValues() again. A
 * model is its own root unless a subclass overrides getRootModel().
 */
package org.pelviria.roastingintelligence.model.impl;

import java.util.Map;
import java.util.SortedMap;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.pelviria.util.model.Unit;

import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Name, unit and listeners of a curve model; values are looked up in getValues().
 */
public abstract class AbstractCurveModel implements CurveModel {

	private final String name;

	private final Unit unit;

	/**
	 * Copy-on-write, so adding or removing listeners during fireCurveChanged() doesn't disturb the
	 * loop; a listener added twice is held once.
	 */
	private final Set<CurveListener> listeners = new CopyOnWriteArraySet<>();

	protected AbstractCurveModel(String name, Unit unit) {
		this.name = name;
		this.unit = unit;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Unit getUnit() {
		return unit;
	}

	/**
	 * Narrowed to NavigableMap so that floorEntry and the inclusive tailMap are available.
	 */
	@Override
	public abstract NavigableMap<Long, Double> getValues();

	@Override
	public Double getValue(long time) {
		// With values at 0 and 1000 ms, time 500 gives the value at 0 and time -1 gives null.
		Map.Entry<Long, Double> entry = getValues().floorEntry(time);
		return entry != null ? entry.getValue() : null;
	}

	@Override
	public SortedMap<Long, Double> tailCurve(long fromTime) {
		// Inclusive, so a value exactly at fromTime is kept. The result is a view of the map that
		// getValues() returned.
		return getValues().tailMap(fromTime, true);
	}

	@Override
	public CurveModel getRootModel() {
		return this;
	}

	@Override
	public void addListener(CurveListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(CurveListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void fireCurveChanged() {
		// Listeners run on the calling thread, in the order they were added.
		for (CurveListener listener : listeners) {
			listener.curveChanged(this);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
