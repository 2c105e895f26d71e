/*
 * Tests three things Roast derives from its curves and events. Temperatures are interpolated at a
 * given time. Control curves become comments unless they were commented by hand. Modulation phase
 * lengths are computed from the event times.
 */
package org.pelviria.roastingintelligence.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.pelviria.util.model.Unit;

import org.junit.jupiter.api.Test;

class RoastTest {

	@Test
	void temperatureAtATimeIsInterpolated() {
		Roast roast = new Roast();
		// Without a bean temperature curve there is nothing to interpolate, so the result is null.
		assertNull(roast.getTempAtTime(0L));

		roast.getCurves().put("beanTemperature", new Curve(Unit.FAHRENHEIT, Map.of(0L, 200.0, 10000L, 150.0, 20000L, 170.0)));
		assertEquals(new Measure(200.0, Unit.FAHRENHEIT), roast.getTempAtTime(0L));
		// 5000 ms is halfway from 200 at 0 ms to 150 at 10000 ms, giving 175. 17500 ms is three
		// quarters of the way from 150 to 170, giving 165.
		assertEquals(new Measure(175.0, Unit.FAHRENHEIT), roast.getTempAtTime(5000L));
		assertEquals(new Measure(165.0, Unit.FAHRENHEIT), roast.getTempAtTime(17500L));
		// Times outside the recorded range give null rather than an extrapolated value.
		assertNull(roast.getTempAtTime(-1L));
		assertNull(roast.getTempAtTime(20001L));
	}

	@Test
	void controlChangesBecomeCommentsUnlessCommentedByHand() {
		Roast roast = new Roast();
		roast.getComments().add(new RoastingComment(1500L, "firstCrack", null));
		roast.getCurves().put("gasControl", new Curve(Unit.PERCENT, Map.of(0L, 50.0, 1000L, 50.0, 2000L, 40.0)));
		roast.getCurves().put("airflowControl", new Curve(Unit.PERCENT, Map.of(0L, 30.0, 3000L, 60.0)));

		// A comment is made only where a control value changes, so gas at 1000 ms, still 50, gives
		// none. Names lose their "Control" suffix, and all entries are sorted by time together
		// with the hand-written comment.
		assertEquals(List.of("0 gas 50", "0 airflow 30", "1500 firstCrack null", "2000 gas 40", "3000 airflow 60"),
				roast.getCommentsWithControl().stream().map(RoastingComment::toString).collect(Collectors.toList()));

		// One hand-written airflow comment removes every automatic airflow comment, both the one
		// at 0 ms and the one at 3000 ms.
		roast.getComments().add(new RoastingComment(500L, "airflow", "35"));
		assertEquals(List.of("0 gas 50", "500 airflow 35", "1500 firstCrack null", "2000 gas 40"),
				roast.getCommentsWithControl().stream().map(RoastingComment::toString).collect(Collectors.toList()));
	}

	@Test
	void modulationPhasesFollowTheEvents() {
		Roast roast = new Roast();
		roast.getCurves().put("beanTemperature", new Curve(Unit.CELSIUS, Map.of(0L, 200.0, 600000L, 210.0)));
		roast.getEventTimes().put("firstCrack", 480000L);
		// With only first crack known, development runs to the curve's last point: 600000 - 480000
		// = 120000 ms.
		assertEquals(Map.of("development", 120000L), roast.getModulationPhases());

		roast.getEventTimes().put("colorChange", 300000L);
		roast.getEventTimes().put("end", 620000L);
		// Drying runs 0 to 300000, and maillard runs 300000 to 480000, giving 180000. An "end"
		// event replaces the curve end, so development is 620000 - 480000 = 140000.
		assertEquals(Map.of("drying", 300000L, "maillard", 180000L, "development", 140000L), roast.getModulationPhases());
	}
}
