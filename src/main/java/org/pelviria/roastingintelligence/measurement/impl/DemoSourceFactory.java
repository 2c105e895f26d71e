package org.pelviria.roastingintelligence.measurement.impl;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.FileReader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.util.Measures;

/**
 * Demo sources: a sensor replaying the curves of the roast file demo-roast.json in the user's
 * home directory, and a control that keeps the values written to it.
 */
public class DemoSourceFactory implements MeasurementSourceFactory {

	private Roast _roast;

	@Override
	public int getChannelCount() {
		return 0;
	}

	@Override
	public String[] getTypes() {
		return new String[] { m_("Demo sensor (replaying a curve from a file)"), m_("Demo control (fake control doing nothing)") };
	}

	@Override
	public Unit getUnit(String measureName) {
		if (measureName.matches(Measures.CONTROL_PATTERN)) {
			return Unit.PERCENT;
		}
		Curve curve = (_roast == null) ? null : _roast.getCurves().get(measureName);
		return (curve == null) ? null : curve.getUnit();
	}

	@Override
	public Set<SourceParameter> getParameters() {
		return Collections.emptySet();
	}

	@Override
	public void setup(Set<SourceParameter> params) throws Exception {
		File demoFile = new File(FileUtils.getUserDirectory(), "demo-roast.json");
		_roast = new JsonReader().readRoast(new FileReader(demoFile, Defaults.CHARSET));
	}

	@Override
	public MeasurementSource[] getMeasurementSources() {
		return new MeasurementSource[] { new DemoSensor(this, _roast), new DemoControl(this) };
	}

	/**
	 * Replays the measured curves of the roast in real time from its first point, and again after
	 * its last one. Control curves are left to the demo control.
	 */
	static class DemoSensor extends AbstractMeasurementSource {

		private final Map<String, Curve> _curves = new LinkedHashMap<>();

		private long _first = Long.MAX_VALUE;

		private long _last = Long.MIN_VALUE;

		private volatile long _startTime;

		private volatile boolean _ready;

		DemoSensor(MeasurementSourceFactory factory, Roast roast) {
			super(factory);
			for (Map.Entry<String, Curve> entry : roast.getCurves().entrySet()) {
				Curve curve = entry.getValue();
				if (!entry.getKey().matches(Measures.CONTROL_PATTERN) && !curve.isEmpty()) {
					_curves.put(entry.getKey(), curve);
					_first = Math.min(_first, curve.firstKey());
					_last = Math.max(_last, curve.lastKey());
				}
			}
		}

		@Override
		public void open() {
			_startTime = System.currentTimeMillis();
			_ready = true;
			fireStatusChanged();
		}

		@Override
		public boolean isReady() {
			return _ready;
		}

		@Override
		public void configure(Collection<Channel> channels) {
		}

		@Override
		public Map<String, Double> getValues() {
			if (!_ready || _curves.isEmpty()) {
				return Collections.emptyMap();
			}
			long time = _first + (System.currentTimeMillis() - _startTime) % (_last - _first + 1);
			Map<String, Double> values = new LinkedHashMap<>();
			for (Map.Entry<String, Curve> entry : _curves.entrySet()) {
				// Interpolated between the values recorded around the replay time; after a curve's
				// last value, that value.
				Map.Entry<Long, Double> point = entry.getValue().floorEntry(time);
				Map.Entry<Long, Double> next = entry.getValue().ceilingEntry(time);
				if (point != null) {
					values.put(entry.getKey(), next != null ? LinearInterpolationCurveModel.interpolate(point, next, time) : point.getValue());
				}
			}
			return values;
		}

		@Override
		public void close() {
			_ready = false;
		}

	}

	/**
	 * Accepts control values and reports the last one written for each control; it drives nothing.
	 */
	static class DemoControl extends AbstractMeasurementSource implements MeasurementReaderWriter {

		private final Map<String, Double> _values = new ConcurrentHashMap<>();

		private volatile boolean _ready;

		DemoControl(MeasurementSourceFactory factory) {
			super(factory);
		}

		@Override
		public void open() {
			_ready = true;
			fireStatusChanged();
		}

		@Override
		public boolean isReady() {
			return _ready;
		}

		/**
		 * Each control channel reads 0 until a value is written, so its curve is recorded from the start.
		 */
		@Override
		public void configure(Collection<Channel> channels) {
			for (Channel channel : channels) {
				if (channel.getName().matches(Measures.CONTROL_PATTERN)) {
					_values.putIfAbsent(channel.getName(), 0.0);
				}
			}
		}

		@Override
		public Map<String, Double> getValues() {
			return _ready ? new LinkedHashMap<>(_values) : Collections.emptyMap();
		}

		@Override
		public void write(String measurement, Double value) {
			_values.put(measurement, value);
		}

		@Override
		public void close() {
			_ready = false;
		}

	}

}
