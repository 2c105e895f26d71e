package org.pelviria.roastingintelligence.measurement.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

/**
 * Keeps the factory and the status listeners of a source.
 */
public abstract class AbstractMeasurementSource implements MeasurementSource {

	private final MeasurementSourceFactory _factory;

	private final List<MeasurementListener> _listeners = new CopyOnWriteArrayList<>();

	protected AbstractMeasurementSource(MeasurementSourceFactory factory) {
		_factory = factory;
	}

	@Override
	public MeasurementSourceFactory getFactory() {
		return _factory;
	}

	@Override
	public Double getValue(String channelName) {
		return getValues().get(channelName);
	}

	@Override
	public void addMeasurementListener(MeasurementListener listener) {
		_listeners.add(listener);
	}

	/**
	 * Tells every listener that this source connected or dropped; callable from any thread.
	 */
	protected void fireStatusChanged() {
		for (MeasurementListener listener : _listeners) {
			listener.statusChanged(this);
		}
	}

}
