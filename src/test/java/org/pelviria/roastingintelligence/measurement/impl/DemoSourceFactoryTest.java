/*
 * Checks that the demo factory replays a roast stored as demo-roast.json under the user's home
 * directory. The test points user.home at a temporary directory and puts it back in the finally
 * block. Setup first fails without the file, then succeeds once JsonWriter has written a small
 * roast there. After setup, the factory's first source replays the sensor curves and its second
 * source holds the control values written to it.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.util.Measures;

class DemoSourceFactoryTest {

	@Test
	void replaysTheDemoRoastAndAcceptsControlValues(@TempDir Path home) throws Exception {
		String userHome = System.getProperty("user.home");
		// Points user.home at the temporary directory so that setup looks for the demo file there;
		// every later step depends on this.
		System.setProperty("user.home", home.toString());
		try {
			DemoSourceFactory factory = new DemoSourceFactory();
			// The demo file is missing: setup fails, so the application detaches the channels.
			assertThrows(FileNotFoundException.class, () -> factory.setup(Set.of()));

			Roast roast = new Roast();
			// The bean temperature falls from 180 at 0 ms to 170 at 500 ms, a slope of -0.02 per
			// ms, so a reading taken about 250 ms after opening should be near 175.
			roast.getCurves().put(Measures.BEAN_TEMPERATURE, new Curve(Unit.CELSIUS, Map.of(0L, 180.0, 500L, 170.0, 60000L, 200.0)));
			roast.getCurves().put(Measures.GAS_CONTROL, new Curve(Unit.PERCENT, Map.of(0L, 40.0)));
			// The file is written under the redirected home with the name that setup reads. The
			// writer gets no version.
			new JsonWriter(null).write(new FileWriter(new File(home.toFile(), "demo-roast.json"), Defaults.CHARSET), roast);
			factory.setup(Set.of());
			assertEquals(Unit.CELSIUS, factory.getUnit(Measures.BEAN_TEMPERATURE));
			// Airflow control reports percent even though the written roast has no airflow curve.
			assertEquals(Unit.PERCENT, factory.getUnit(Measures.AIRFLOW_CONTROL));

			MeasurementSource[] sources = factory.getMeasurementSources();
			// The order of the sources matters: index 0 is the replaying sensor and index 1 is the
			// control reader-writer.
			MeasurementSource sensor = sources[0];
			MeasurementReaderWriter control = (MeasurementReaderWriter) sources[1];
			// Before open, the sensor returns an empty map instead of replayed values.
			assertEquals(Map.of(), sensor.getValues());
			sensor.open();
			control.open();
			assertTrue(sensor.isReady());
			// Replays in real time from the first point, interpolated between the recorded ones;
			// control curves are the control's.
			assertEquals(Set.of(Measures.BEAN_TEMPERATURE), sensor.getValues().keySet());
			// A tolerance of 1.0 at a slope of 0.02 per ms leaves about 50 ms between open and
			// this read.
			assertEquals(180.0, sensor.getValue(Measures.BEAN_TEMPERATURE), 1.0);
			Thread.sleep(250);
			double between = sensor.getValue(Measures.BEAN_TEMPERATURE);
			assertTrue(between > 170.0 && between < 180.0, "between the values at 0 and 500 ms: " + between);

			// A control channel reads 0 until written, so a replay finds the control's curve.
			control.configure(List.of(new Channel(Measures.BEAN_TEMPERATURE, 0, DemoSourceFactory.class),
					new Channel(Measures.GAS_CONTROL, 2, DemoSourceFactory.class)));
			// Only the control channel appears in the values, at 0.0, even though the bean
			// temperature channel was configured too.
			assertEquals(Map.of(Measures.GAS_CONTROL, 0.0), control.getValues());
			control.write(Measures.GAS_CONTROL, 55.0);
			assertEquals(Map.of(Measures.GAS_CONTROL, 55.0), control.getValues());
			control.close();
			// Closing clears both the readiness and the written values.
			assertFalse(control.isReady());
			assertEquals(Map.of(), control.getValues());
		} finally {
			System.setProperty("user.home", userHome);
		}
	}

}
