package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Preferences;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.Measures;

/**
 * Runs the roasts: start, forced start, stop, abort and finalization, the detection of start,
 * turning point and end, and the executor shared by the background jobs.
 */
public class RoastingManager {

	private static final Log _log = LogFactory.getLog(RoastingManager.class);

	/**
	 * Rise of the bean temperature above its minimum that marks the turning point.
	 */
	public static final double TURNING_POINT_RISE = 1.0;

	private final ScheduledExecutorService _executor = Executors.newScheduledThreadPool(4, r -> {
		Thread thread = new Thread(r, "RoastingManager");
		thread.setDaemon(true);
		return thread;
	});

	private final Collection<RoastingListener> _listeners = new CopyOnWriteArraySet<>();

	private final Map<RoastingModel, CurveAnalyzer> _analyzers = new ConcurrentHashMap<>();

	private RoastPersister _roastPersister;

	private CsarConnection _connection;

	public ScheduledExecutorService getExecutor() {
		return _executor;
	}

	public void setRoastPersister(RoastPersister roastPersister) {
		_roastPersister = roastPersister;
	}

	public void setConnection(CsarConnection connection) {
		_connection = connection;
	}

	/**
	 * The listeners; a listener is kept once however often it is added.
	 */
	public Collection<RoastingListener> listeners() {
		return _listeners;
	}

	public void addRoastingListener(RoastingListener listener) {
		_listeners.add(listener);
	}

	/**
	 * Creates the model of a new roast of the selected profile, starting now. With auto detection
	 * the roast waits for its start; otherwise it is started at once.
	 */
	public RoastingModel startRoasting(AppModel appModel, MeasurementHub hub, Number startWeight,
			RoastingAnalyzerListener listener) {
		Preferences preferences = appModel.getPreferences();
		Measure weight = new Measure(startWeight.doubleValue(), preferences.getWeightUnit());

		Roast roast = new Roast();
		roast.setStartDate(new Date(hub.getTime()));
		roast.setProfile(appModel.getSelectedProfileId());
		if (appModel.getSelectedMachine() != null) {
			roast.setMachine(appModel.getSelectedMachine().getId());
		}
		roast.setStartWeight(weight);
		roast.setEndWeight(weight);

		RoastingModel model = new RoastingModel(appModel, roast);
		Channel beanChannel = model.getChannel(Measures.BEAN_TEMPERATURE);
		if (preferences.isAutoDetectionEnabled() && beanChannel != null) {
			CurveAnalyzer analyzer = new CurveAnalyzer(model, listener, preferences);
			_analyzers.put(model, analyzer);
			model.getCurveModel(beanChannel).getRootModel().addListener(analyzer);
		}
		_log.info("Roasting started");
		fire(l -> l.roastingStarted(model));

		if (!preferences.isAutoDetectionEnabled()) {
			// delivered after the start has been handled, like a forced start
			fireLater(l -> l.roastingForced(model));
		}
		return model;
	}

	/**
	 * Starts the roast at the given date while its start is still being detected.
	 */
	public void forceStart(RoastingModel model, Date startDate) {
		CurveAnalyzer analyzer = _analyzers.get(model);
		if (analyzer != null) {
			analyzer.started(startDate);
		}
		model.setStartDate(startDate);
		_log.info("Roasting forced at " + startDate);
		fireLater(l -> l.roastingForced(model));
	}

	/**
	 * Ends the roast, at the end date already set or now.
	 */
	public void stopRoasting(RoastingModel model) {
		stopAnalyzer(model);
		if (model.getEndDate() == null) {
			model.setEndDate(model.getCurrentEndDate());
		}
		_log.info("Roasting stopped at " + model.getEndDate());
		fire(l -> l.roastingStopped(model));
	}

	/**
	 * Discards the roast; nothing of it is stored.
	 */
	public void abortRoasting(RoastingModel model) {
		stopAnalyzer(model);
		_log.info("Roasting aborted");
		fire(l -> l.roastingAborted(model));
	}

	/**
	 * Completes the roast with end weight, notes, the trimmed curves and comments and the event
	 * times, and stores it in the outbox for upload. The protocol recorded until the next roast is
	 * written into it later.
	 */
	public Roast finalizeRoasting(AppModel appModel, RoastingModel model, double endWeight, String notes) {
		Roast roast = model.getRoast();
		long start = model.getStartDate().getTime() + model.getStartOffset();
		long end = model.getEffectiveEndDate().getTime();

		roast.setEndWeight(new Measure(endWeight, model.getPreferences().getWeightUnit()));
		roast.setNotes(notes);
		roast.setStartDate(new Date(start));
		roast.setEndDate(new Date(end));

		roast.getCurves().clear();
		for (Channel channel : model.getChannels()) {
			Curve curve = toCurve(model.getCurveModel(channel).getRootModel(), start, end);
			if (!curve.isEmpty()) {
				roast.getCurves().put(channel.getName(), curve);
			}
		}

		long offset = model.getStartOffset();
		roast.getComments().clear();
		roast.getEventTimes().clear();
		for (RoastingComment comment : model.getCroppedComments()) {
			RoastingComment roastComment = new RoastingComment(comment.getTime() - offset, comment.getEvent(), comment.getText());
			roast.getComments().add(roastComment);
			if (roastComment.getEvent() != null && !roast.getEventTimes().containsKey(roastComment.getEvent())) {
				roast.getEventTimes().put(roastComment.getEvent(), roastComment.getTime());
			}
		}
		if (model.getTurningPoint() != null) {
			roast.getEventTimes().put("turningPoint", model.getTurningPoint().getTime() - start);
		}
		roast.getEventTimes().put("end", end - start);

		persist(roast);
		appModel.setBetweenBatchLog(roast);
		_log.info("Roasting finalized");
		fire(l -> l.roastingFinalized(model));
		return roast;
	}

	/**
	 * Writes the curves recorded between two roasts into the earlier roast and stores it again, on
	 * the server too when it is uploaded already.
	 */
	public void updateBetweenBatchLog(Roast log, BetweenBatchModel model) {
		long start = model.getStartDate().getTime();
		for (Channel channel : model.getChannels()) {
			Curve curve = toCurve(model.getCurveModel(channel).getRootModel(), start, start + BetweenBatchModel.MAX_DURATION);
			if (!curve.isEmpty()) {
				log.getCurves().put(Measures.curveNameForBetweenBatch(channel.getName()), curve);
			}
		}
		_executor.execute(() -> {
			if (log.isSynced()) {
				try {
					_connection.update(log);
				} catch (Exception ex) {
					_log.error("Error uploading between batch protocol", ex);
				}
			}
			persist(log);
		});
	}

	private void persist(Roast roast) {
		try {
			_roastPersister.persist(roast);
		} catch (IOException ex) {
			_log.error("Error persisting roast", ex);
		}
	}

	/**
	 * The values of a root curve from start to end, keyed by ms since start.
	 */
	private static Curve toCurve(CurveModel root, long start, long end) {
		Map<Long, Double> values = root.getValues().subMap(start, end + 1).entrySet().stream()
				.collect(Collectors.toMap(e -> e.getKey() - start, Map.Entry::getValue));
		return new Curve(root.getUnit(), values);
	}

	private void stopAnalyzer(RoastingModel model) {
		CurveAnalyzer analyzer = _analyzers.remove(model);
		Channel beanChannel = model.getChannel(Measures.BEAN_TEMPERATURE);
		if (analyzer != null && beanChannel != null) {
			model.getCurveModel(beanChannel).getRootModel().removeListener(analyzer);
		}
	}

	/**
	 * Tells the listeners, on the JavaFX thread when it runs.
	 */
	private void fire(Consumer<RoastingListener> event) {
		if (Platform.isFxApplicationThread()) {
			_listeners.forEach(event);
		} else {
			fireLater(event);
		}
	}

	private void fireLater(Consumer<RoastingListener> event) {
		try {
			Platform.runLater(() -> _listeners.forEach(event));
		} catch (IllegalStateException ex) {
			// no JavaFX toolkit (console)
			_listeners.forEach(event);
		}
	}

	/**
	 * Watches the bean temperature: the start is where it falls by the start threshold from its
	 * peak (the beans are charged), the turning point its lowest value once it rises again, and the
	 * end where it falls by the end threshold from its peak after the turning point.
	 */
	private static class CurveAnalyzer implements CurveListener {

		private final RoastingModel model;

		private final RoastingAnalyzerListener listener;

		private final double startThreshold;

		private final double endThreshold;

		private Date start;

		private boolean turningPoint;

		private boolean end;

		private Map.Entry<Long, Double> extreme;

		CurveAnalyzer(RoastingModel model, RoastingAnalyzerListener listener, Preferences preferences) {
			this.model = model;
			this.listener = listener;
			this.startThreshold = preferences.getStartThreshold();
			this.endThreshold = preferences.getEndThreshold();
		}

		synchronized void started(Date startDate) {
			start = startDate;
			extreme = null;
		}

		@Override
		public void curveChanged(CurveModel curve) {
			SortedMap<Long, Double> values = curve.getValues();
			if (!values.isEmpty()) {
				Long time = values.lastKey();
				analyze(new AbstractMap.SimpleImmutableEntry<>(time, values.get(time)));
			}
		}

		private void analyze(Map.Entry<Long, Double> last) {
			Date detected = null;
			int event;
			synchronized (this) {
				if (end || (start != null && last.getKey() < start.getTime())) {
					return;
				}
				if (start == null) {
					event = 0;
					if (extreme == null || last.getValue() >= extreme.getValue()) {
						extreme = last;
					} else if (extreme.getValue() - last.getValue() >= startThreshold) {
						detected = new Date(extreme.getKey());
						start = detected;
						extreme = null;
					}
				} else if (!turningPoint) {
					event = 1;
					if (extreme == null || last.getValue() <= extreme.getValue()) {
						extreme = last;
					} else if (last.getValue() - extreme.getValue() >= TURNING_POINT_RISE) {
						detected = new Date(extreme.getKey());
						turningPoint = true;
						extreme = null;
					}
				} else {
					event = 2;
					if (extreme == null || last.getValue() >= extreme.getValue()) {
						extreme = last;
					} else if (extreme.getValue() - last.getValue() >= endThreshold) {
						detected = new Date(extreme.getKey());
						end = true;
					}
				}
			}
			if (detected != null) {
				_log.info("Curve analyzer detected " + new String[] { "start", "turning point", "end" }[event] + " at " + detected);
				if (event == 0) {
					listener.startDetected(model, detected);
				} else if (event == 1) {
					listener.turningPointDetected(model, detected);
				} else {
					listener.endDetected(model, detected);
				}
			}
		}
	}
}
