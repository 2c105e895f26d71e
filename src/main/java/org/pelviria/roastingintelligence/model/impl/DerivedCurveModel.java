package org.pelviria.roastingintelligence.model.impl;

import java.util.NavigableMap;
import java.util.TreeMap;

import com.pelviria.util.model.Unit;

import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * A curve computed from a source model. It follows the source's changes: its values are computed
 * again on the first read after a change.
 */
public abstract class DerivedCurveModel extends AbstractCurveModel implements CurveListener {

	protected final CurveModel source;

	private NavigableMap<Long, Double> values;

	protected DerivedCurveModel(CurveModel source, String name, Unit unit) {
		super(name, unit);
		this.source = source;
		source.addListener(this);
	}

	/**
	 * Computes the values from the source's values.
	 */
	protected abstract NavigableMap<Long, Double> compute(NavigableMap<Long, Double> sourceValues);

	@Override
	public synchronized NavigableMap<Long, Double> getValues() {
		if (values == null) {
			NavigableMap<Long, Double> sourceValues = new TreeMap<>();
			source.getValues().forEach(sourceValues::put);
			values = compute(sourceValues);
		}
		return values;
	}

	@Override
	public void curveChanged(CurveModel model) {
		synchronized (this) {
			values = null;
		}
		fireCurveChanged();
	}

	@Override
	public CurveModel getRootModel() {
		return source.getRootModel();
	}
}
