/*
 * Replays a recorded roast's control curve onto a live roast by sending write commands to a
 * consumer. The constructor reduces the recorded control curve to the points where its value
 * changes. For changes at or after the recorded turning point, it queues decreases as
 * bean-temperature triggers and increases as time triggers. Each call to run reads the live
 * roasting model: before the live turning point it sends recorded changes by elapsed time, and
 * after it fires the queued triggers in order. Each value chosen becomes one WriteCommand for the
 * control measurement.
 */
package com.pelviria.roastingintelligence.task;

import com.pelviria.roastingintelligence.task.control.WriteCommand;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.CollectionUtil;

public class RoastReplayer implements Runnable {
	static final String TEMPERATURE_MEASURE = "beanTemperature";

	private final Log log = LogFactory.getLog(RoastReplayer.class);

	/**
	 * Time of the last change sent: the look-ahead time before the turning point, a temperature
	 * trigger's recorded time, or the live time for a time trigger; run compares it with nextTime
	 * before trying a time trigger.
	 */
	private long lastChangeTime = 0L;

	private final String controlMeasurement;

	private final String replayMeasurement;

	private final MeasurementReaderWriter source;

	private final RoastingModel roastingModel;

	/**
	 * Recorded control changes keyed by recorded time, keeping only samples whose value differs
	 * from the previous one; e.g. 0:50, 1000:50, 2000:70 leaves 0:50 and 2000:70.
	 */
	private final SortedMap<Long, Double> changes = new TreeMap<>();

	/**
	 * Each triple is (recorded bean temperature, recorded time, control value); the queues are
	 * filled in time order, so run only ever checks the head.
	 */
	private final Queue<Triple<Double, Long, Double>> temperatureTriggers = new LinkedList<>();

	private final Queue<Triple<Double, Long, Double>> timeTriggers = new LinkedList<>();

	private final Consumer<WriteCommand> commandConsumer;

	/**
	 * Volatile so a change made by setPaused on one thread is seen by run on another.
	 */
	private volatile boolean paused;

	public RoastReplayer(String replayMeasurement, String controlMeasurement, MeasurementReaderWriter source, RoastingModel roastingModel,
			Roast replayRoast, Consumer<WriteCommand> commandConsumer) {

		if (log.isDebugEnabled()) {
			log.debug(MessageFormat.format(
					"Initializing Roast Replayer...\n" + "TEMPERATURE_MEASURE: {0}\n" + "  replayMeasurement: {1}\n" + " controlMeasurement: {2}",
					TEMPERATURE_MEASURE, replayMeasurement, controlMeasurement));
		}
		this.replayMeasurement = replayMeasurement;
		this.controlMeasurement = controlMeasurement;
		this.source = source;
		this.roastingModel = roastingModel;
		this.commandConsumer = commandConsumer;

		Map<String, Curve> curves = replayRoast.getCurves();
		Curve temperatureCurve = curves.get(TEMPERATURE_MEASURE);
		Curve replayCurve = curves.get(replayMeasurement);
		Long turningPoint = replayRoast.getEventTimes().get("turningPoint");

		// Find the needed changes in the control signal...
		Double lastValue = null;
		for (Map.Entry<Long, Double> entry : replayCurve.entrySet()) {
			// The first entry always goes in because lastValue starts as null.
			if (!entry.getValue().equals(lastValue)) {
				changes.put(entry.getKey(), entry.getValue());
			}
			lastValue = entry.getValue();
		}

		// Convert these changes into triggers...
		lastValue = null;
		for (Map.Entry<Long, Double> entry : changes.entrySet()) {

			// Matches the change time to a nearby key of the recorded temperature curve with a
			// tolerance of 500; a null result means no trigger for this change.
			Long beanTime = CollectionUtil.getProximateKey(temperatureCurve, entry.getKey(), 500L);
			Double currentValue = entry.getValue();
			// Seeding with the first change makes it equal to itself, so that change never becomes
			// a trigger; every later change differs from its predecessor.
			if (lastValue == null) {
				lastValue = currentValue;
			}
			if (beanTime != null && turningPoint != null && beanTime >= turningPoint) {

				ImmutableTriple<Double, Long, Double> trigger = ImmutableTriple.of(temperatureCurve.get(beanTime), beanTime, currentValue);

				// Example: changes 2000:70 then 3000:40 after the turning point give a time
				// trigger to 70 at 2000 and a temperature trigger to 40 at the temperature
				// recorded near 3000.
				if (currentValue < lastValue) {
					if (log.isDebugEnabled()) {
						log.debug("Adding temperature trigger " + trigger.getRight() + " @ " + trigger.getLeft());
					}
					temperatureTriggers.add(trigger);
				} else if (currentValue > lastValue) {

					if (log.isDebugEnabled()) {
						log.debug("Adding time trigger " + trigger.getRight() + " @ " + trigger.getLeft());
					}
					timeTriggers.add(trigger);
				}
			}

			// Updated even when no trigger is made, so direction is judged against the previous
			// change rather than the previous trigger.
			lastValue = currentValue;
		}
	}

	public boolean isPaused() {
		return this.paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		log.info(String.format("Replaying was %s at %2$tM:%2$tS", (paused ? "paused" : "restarted"), roastingModel.getDuration()));
	}

	@Override
	public void run() {

		if (paused) {
			return;
		}

		try {

			String logMessage = "";
			long currentTime = roastingModel.getDuration();
			// Looks one second ahead, so a recorded change is sent about a second before its
			// recorded time.
			long nextTime = currentTime + 1000L;
			Double value = null;

			// Simple case: No turning point yet, so trigger the recorded gas changes by time
			if (roastingModel.getTurningPoint() == null) {
				// Before the live turning point, a change fires when its recorded time lies near
				// nextTime within the tolerance of 500.
				Long key = CollectionUtil.getProximateKey(changes, nextTime, 500L);
				if (key != null) {
					lastChangeTime = nextTime;
					value = changes.get(key);
					logMessage = String.format("Replaying gas change to %1$s at %2$tM:%2$tS", value, currentTime);
				}
			} else {

				Map<String, ? extends CurveModel> curves = roastingModel.getCurves();
				Double currentControl = curves.get(replayMeasurement).getValue(currentTime);
				Double currentTemperature = curves.get(TEMPERATURE_MEASURE).getValue(currentTime);
				// Falls back to the last recorded change once no change lies after nextTime.
				Double nextControl = Optional.ofNullable(CollectionUtil.nextValue(changes, nextTime)).orElseGet(() -> changes.get(changes.lastKey()));

				if (currentTemperature != null && currentControl != null && nextControl != null) {

					// Check if there are any decrease triggers we've hit and change gas
					// accordingly
					while (!temperatureTriggers.isEmpty() && currentTemperature >= temperatureTriggers.peek().getLeft()) {
						// Every head trigger whose recorded temperature the live bean temperature
						// has reached is consumed; if several fire in one call, only the last
						// one's value is sent.
						Triple<Double, Long, Double> trigger = temperatureTriggers.poll();
						lastChangeTime = trigger.getMiddle();
						value = trigger.getRight();
						logMessage = String.format("Replaying gas change to %1$s triggered by reaching %2$s at %3$tM:%3$tS", value,
								trigger.getLeft(), currentTime);

						// Remove any more redundant time triggers
						while (!timeTriggers.isEmpty() && timeTriggers.peek().getMiddle() < lastChangeTime) {
							// Time triggers recorded before this change are dropped so they cannot
							// fire after it.
							timeTriggers.poll();
						}
					}

					// Check if there any increase triggers we've hit and change gas accordingly
					if (value == null && !timeTriggers.isEmpty() && nextTime > lastChangeTime) {
						// Only tried when no temperature trigger fired in this call; the head
						// fires once the live time reaches its recorded time.
						Triple<Double, Long, Double> trigger = timeTriggers.peek();
						Long nextIncreaseTime = trigger.getMiddle();
						if (currentTime >= nextIncreaseTime) {
							lastChangeTime = currentTime;
							value = trigger.getRight();
							logMessage = String.format("Replaying gas change to %1$s at %2$tM:%2$tS", value, currentTime);

							timeTriggers.poll();

							// Remove any more redundant temperature triggers
							while (!temperatureTriggers.isEmpty() && temperatureTriggers.peek().getMiddle() < lastChangeTime) {
								// Temperature triggers recorded before the current live time are
								// dropped.
								temperatureTriggers.poll();
							}
						}
					}
				}
			}

			if (value != null) {
				log.info(String.format("[%s] %s", controlMeasurement, logMessage));
				commandConsumer.accept(new WriteCommand(source, controlMeasurement, value));
			}
		} catch (Exception ex) {
			// Exceptions are logged and not rethrown, so run returns normally and later calls
			// carry on.
			log.error("Error replaying curve", ex);
		}
	}

}
