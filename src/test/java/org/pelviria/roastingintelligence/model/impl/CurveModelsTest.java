/*
 * Exercises the curve-model wrappers: rate of rise, scaling, moving average, interpolation,
 * combining with a prediction, tail, unit conversion and skipping. Each wrapper reads from the
 * model it wraps and recomputes when that model fires a change. Values written into a model's map
 * directly only reach the derived models after fireCurveChanged is called. The bean helper builds
 * the source curves in °C.
 */
package org.pelviria.roastingintelligence.model.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import com.pelviria.util.model.Unit;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.CurveModel;

class CurveModelsTest {

	/**
	 * The times and values arrays must be the same length; values are put in order.
	 */
	private static StandardCurveModel bean(long[] times, double[] values) {
		StandardCurveModel model = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
		for (int i = 0; i < times.length; i++) {
			model.put(times[i], values[i]);
		}
		return model;
	}

	@Test
	void rateOfRiseIsPerSecondScaledToTheTimeBase() {
		// 100, 101, 103, 106 °C at 0..3 s
		StandardCurveModel bean = bean(new long[] { 0, 1000, 2000, 3000 }, new double[] { 100, 101, 103, 106 });

		// With smoothing 0 each point gives the rise from the point before it, per second, so 0 ms
		// has no value. 1000 gives 101 - 100 = 1, 2000 gives 2 and 3000 gives 3.
		CurveModel ror = new RorCurveModel(bean, 0);
		assertEquals("beanTemperatureRoR", ror.getName());
		assertEquals(Map.of(1000L, 1.0, 2000L, 2.0, 3000L, 3.0), ror.getValues());

		// Smoothing 1 takes the rise over two steps: (103 - 100) / 2 s.
		assertEquals(Map.of(2000L, 1.5, 3000L, 2.5), new RorCurveModel(bean, 1).getValues());

		// Per 60 s, then the mean of the last 2 values.
		CurveModel perMinute = new MovingAverageCurveModel(new ScalingCurveModel(ror, 60), 2);
		// The wrappers keep the RoR model's name.
		assertEquals("beanTemperatureRoR", perMinute.getName());
		// Scaling gives 60, 120 and 180. A mean of the last two gives 60 at 1000 ms, since only
		// one value exists there, then (60 + 120) / 2 = 90 and (120 + 180) / 2 = 150.
		assertEquals(Map.of(1000L, 60.0, 2000L, 90.0, 3000L, 150.0), perMinute.getValues());
		// 2500 ms gives 90, the value at 2000 ms, not a value interpolated toward 150.
		assertEquals(90.0, perMinute.getValue(2500L));
		assertNull(perMinute.getValue(500L));
		// getRootModel goes through every wrapper down to the measured bean curve.
		assertEquals(bean, perMinute.getRootModel());
	}

	@Test
	void derivedModelsFollowTheirSource() {
		StandardCurveModel bean = bean(new long[] { 0, 1000 }, new double[] { 100, 102 });
		CurveModel ror = new RorCurveModel(bean, 0);
		AtomicInteger changes = new AtomicInteger();
		ror.addListener(model -> changes.incrementAndGet());
		assertEquals(Map.of(1000L, 2.0), ror.getValues());

		// One put on the source sends one notification to the RoR model, which then has (105 -
		// 102) / 1 s = 3 at 2000 ms.
		bean.put(2000L, 105.0);
		assertEquals(1, changes.get());
		assertEquals(Map.of(1000L, 2.0, 2000L, 3.0), ror.getValues());

		// Clearing the map directly sends no notification, so the change is fired by hand.
		bean.getValues().clear();
		bean.fireCurveChanged();
		assertTrue(ror.getValues().isEmpty());
	}

	@Test
	void interpolationFillsGapsEverySecond() {
		// The 3000 ms gap is filled at each whole second: 100 + 6 × 1/3 = 102 and 104. The 3500 ms
		// point is kept as it is.
		StandardCurveModel bean = bean(new long[] { 0, 3000, 3500 }, new double[] { 100, 106, 107 });
		LinearInterpolationCurveModel filled = new LinearInterpolationCurveModel(bean);

		assertEquals(List.of(0L, 1000L, 2000L, 3000L, 3500L), List.copyOf(filled.getValues().keySet()));
		assertEquals(102.0, filled.getValues().get(1000L));
		assertEquals(104.0, filled.getValues().get(2000L));
		// Unlike the moving average above, getValue interpolates here: halfway from 106 to 107
		// gives 106.5.
		assertEquals(106.5, filled.getValue(3250L));
		// After the last point there is no value.
		assertNull(filled.getValue(4000L));
	}

	@Test
	void predictionContinuesTheMeasuredCurveFromItsFirstValue() {
		StandardCurveModel bean = bean(new long[] { 0, 1000, 2000 }, new double[] { 100, 101, 102 });
		StandardCurveModel prediction = new StandardCurveModel("beanTemperaturePrediction", Unit.CELSIUS);
		CombinedCurveModel combined = new CombinedCurveModel(bean, prediction);
		// The combined model only hears about prediction changes after it is registered as a
		// listener here.
		prediction.addListener(combined);
		AtomicReference<Long> first = new AtomicReference<>();
		// The tail reads its start time from the reference, which is still null at this point.
		TailCurveModel tail = new TailCurveModel(new RorCurveModel(combined, 0), first::get);

		// A combined model's name is the measured curve's name in brackets, and RoR adds its
		// suffix.
		assertEquals("[beanTemperature]RoR", new RorCurveModel(combined, 0).getName());
		// With no start time, the tail is empty even though the RoR of the measured points already
		// has values.
		assertTrue(tail.getValues().isEmpty());

		// A prediction value before the last measured time is ignored.
		prediction.getValues().put(1500L, 0.0);
		// 1500 lies before the last measured time of 2000, so only the point at 3000 joins the
		// combined curve.
		prediction.getValues().put(3000L, 105.0);
		first.set(1500L);
		// The puts above went straight into the map, so the change is fired by hand.
		prediction.fireCurveChanged();
		assertEquals(Map.of(0L, 100.0, 1000L, 101.0, 2000L, 102.0, 3000L, 105.0), combined.getValues());
		// The tail keeps the RoR values from 1500 on: 1.0 at 2000, and (105 - 102) / 1 s = 3.0 at
		// 3000.
		assertEquals(Map.of(2000L, 1.0, 3000L, 3.0), tail.getValues());
	}

	@Test
	void converterAndSkipKeepTheName() {
		// A model with a start date stores Date keys relative to it, so 10000, 10400 and 11000
		// become 0, 400 and 1000 ms.
		StandardCurveModel bean = new StandardCurveModel("Perfect beanTemperature", new Date(10000L), Unit.CELSIUS);
		bean.put(new Date(10000L), 100.0);
		bean.put(new Date(10400L), 0.0);
		bean.put(new Date(11000L), 200.0);

		CurveModel fahrenheit = new ConverterCurveModel(bean, Unit.FAHRENHEIT);
		assertEquals("Perfect beanTemperature", fahrenheit.getName());
		assertEquals(Unit.FAHRENHEIT, fahrenheit.getUnit());
		assertEquals(List.of(0L, 400L, 1000L), List.copyOf(fahrenheit.getValues().keySet()));
		// 100 °C is 212 °F and 0 °C is 32 °F, as the converted values at 0 and 400 ms show.
		assertEquals(212.0, fahrenheit.getValue(0L), 1e-9);
		assertEquals(32.0, fahrenheit.getValue(400L), 1e-9);

		// The skip model leaves out the 400 ms point and keeps 0 and 1000.
		assertEquals(List.of(0L, 1000L), List.copyOf(new SkipCurveModel(fahrenheit).getValues().keySet()));
	}
}
