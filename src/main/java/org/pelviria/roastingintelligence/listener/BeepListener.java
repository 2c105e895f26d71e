/*
 * On each curve change, compares the roast's elapsed duration with every event time of the
 * reference roast and, once per event, schedules three beeps half a second apart on the given
 * executor while the duration is in the ten seconds before that event.
 */
package org.pelviria.roastingintelligence.listener;

import java.awt.Toolkit;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Sounds an alarm shortly before the roast reaches the time of each event of the reference roast.
 */
public class BeepListener implements CurveListener {

	private static final Log _log = LogFactory.getLog(BeepListener.class);

	/**
	 * How long before a reference event the alarm sounds, in ms.
	 */
	private static final long WARNING_TIME = 10000L;

	private static final int BEEPS = 3;

	private final ScheduledExecutorService _executor;

	private final RoastingModel _model;

	private final Roast _reference;

	/**
	 * Names of events already alarmed; add returns false for a repeated name.
	 */
	private final Set<String> _sounded = ConcurrentHashMap.newKeySet();

	public BeepListener(ScheduledExecutorService executor, RoastingModel model, Roast reference) {
		_executor = executor;
		_model = model;
		_reference = reference;
	}

	@Override
	public void curveChanged(CurveModel curve) {
		long duration = _model.getDuration();
		for (Map.Entry<String, Long> event : _reference.getEventTimes().entrySet()) {
			// With an event at 120000 ms, beeps start for a duration from 110000 to 119999. The
			// add comes last, so an event is marked only inside its window; a duration that skips
			// the whole window between two curve changes never beeps.
			if (duration >= event.getValue() - WARNING_TIME && duration < event.getValue() && _sounded.add(event.getKey())) {
				_log.info("Alarm before reference event " + event.getKey());
				for (int i = 0; i < BEEPS; i++) {
					// Delays of 0, 500 and 1000 ms.
					_executor.schedule(() -> Toolkit.getDefaultToolkit().beep(), i * 500L, TimeUnit.MILLISECONDS);
				}
			}
		}
	}
}
