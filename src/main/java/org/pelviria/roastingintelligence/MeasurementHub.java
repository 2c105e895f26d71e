package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Owns the measurement sources of the factories that channels use, polls them every second and
 * feeds the readings of the active channels into its own curves and into the models given to it.
 */
public class MeasurementHub implements SettingsListener {

	private static final Log _log = LogFactory.getLog(MeasurementHub.class);

	private static final long POLL_INTERVAL = 1000L;

	private final RoastingManager _roastingManager;

	private final AppModel _appModel;

	private final List<MeasurementSource> _sources = new ArrayList<>();

	private final Map<String, StandardCurveModel> _curves = new ConcurrentHashMap<>();

	private final Set<RecordingModel> _models = new CopyOnWriteArraySet<>();

	private volatile Measure _ambientTemperature;

	private ScheduledFuture<?> _future;

	public MeasurementHub(RoastingManager roastingManager, AppModel appModel, Set<MeasurementSourceFactory> factories,
			MeasurementListener listener) throws IOException {
		_roastingManager = roastingManager;
		_appModel = appModel;
		for (MeasurementSourceFactory factory : factories) {
			List<Channel> channels = appModel.getChannelsBySource(factory.getClass());
			if (channels.isEmpty()) {
				continue;
			}
			for (Channel channel : channels) {
				Unit unit = factory.getUnit(channel.getName());
				if (unit != null) {
					appModel.getChannelUnits().put(channel.getName(), unit);
				}
			}
			for (MeasurementSource source : factory.getMeasurementSources()) {
				source.addMeasurementListener(listener);
				source.configure(channels);
				_sources.add(source);
			}
		}
	}

	public Collection<MeasurementSource> getMeasurementSources() {
		return _sources;
	}

	/**
	 * Opens the sources and starts polling them.
	 */
	public void start() {
		for (MeasurementSource source : _sources) {
			open(source);
		}
		_future = _roastingManager.getExecutor().scheduleAtFixedRate(this::poll, POLL_INTERVAL, POLL_INTERVAL,
				TimeUnit.MILLISECONDS);
	}

	/**
	 * Stops polling and closes the sources.
	 */
	public void stop() {
		if (_future != null) {
			_future.cancel(false);
		}
		for (MeasurementSource source : _sources) {
			try {
				source.close();
			} catch (IOException ex) {
				_log.error("Error closing " + source.getClass().getSimpleName(), ex);
			}
		}
	}

	private static void open(MeasurementSource source) {
		try {
			source.open();
		} catch (IOException ex) {
			_log.warn("Error opening " + source.getClass().getSimpleName() + ": " + ex.getMessage());
		}
	}

	/**
	 * Reads every source once (opening again those that dropped) and stores the readings of the
	 * active channels.
	 */
	void poll() {
		try {
			Date time = new Date(getTime());
			Collection<Channel> channels = _appModel.getActiveChannels();
			for (MeasurementSource source : _sources) {
				if (!source.isReady()) {
					open(source);
				}
				Map<String, Double> values = source.getValues();
				Double ambient = values.get(Measures.AMBIENT_TEMPERATURE);
				if (ambient != null) {
					Unit unit = source.getFactory().getUnit(Measures.AMBIENT_TEMPERATURE);
					_ambientTemperature = new Measure(ambient, unit != null ? unit : Unit.CELSIUS);
				}
				for (Channel channel : channels) {
					Double value = values.get(channel.getName());
					if (value == null || !source.getFactory().getClass().equals(channel.getSourceFactory())) {
						continue;
					}
					double rounded = MathUtil.roundHalfToEven(value, 1);
					// readings outside the range of any probe are dropped
					if (rounded > -500 && rounded < 3000) {
						getCurveModel(channel).put(time, rounded);
						for (RecordingModel model : _models) {
							model.put(channel, time, rounded);
						}
					}
				}
			}
		} catch (Exception ex) {
			_log.error("Error polling measurement sources", ex);
		}
	}

	/**
	 * The live curve of the channel, keyed by epoch ms.
	 */
	public StandardCurveModel getCurveModel(Channel channel) {
		return _curves.computeIfAbsent(channel.getName(),
				name -> new StandardCurveModel(name, _appModel.getChannelUnits().get(name)));
	}

	public void addModel(RecordingModel model) {
		_models.add(model);
	}

	public void removeModel(RecordingModel model) {
		if (model != null) {
			_models.remove(model);
		}
	}

	/**
	 * The ambient temperature reported by a source, null without an ambient sensor.
	 */
	public Measure getAmbientTemperature() {
		return _ambientTemperature;
	}

	/**
	 * The current time in epoch ms.
	 */
	public long getTime() {
		return NanoTime.currentTimeMillis();
	}

	/**
	 * Passes the channels of the changed preferences to the sources.
	 */
	@Override
	public void settingsChanged(AppModel appModel) {
		for (MeasurementSource source : _sources) {
			source.configure(appModel.getChannelsBySource(source.getFactory().getClass()));
		}
	}
}
