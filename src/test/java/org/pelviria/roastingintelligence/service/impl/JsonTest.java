/*
 * Round-trips roasts, preferences, machine preferences and shared data through JsonWriter and
 * JsonReader, comparing the read objects field by field. The roast fixture is also used by the
 * FilePersister test. The closing reader and writer check that both write and readRoast close the
 * stream they are given. Content that is empty, null or truncated must fail with an IOException
 * rather than return an object.
 */
package org.pelviria.roastingintelligence.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.Version;

class JsonTest {

	/** A factory with two parameters, stored under its simple name "TestFactory". */
	static class TestFactory implements MeasurementSourceFactory {
		@Override
		public int getChannelCount() {
			// One channel is enough for the preferences channel below, which uses index 2.
			return 1;
		}

		@Override
		public String[] getTypes() {
			return new String[0];
		}

		@Override
		public Unit getUnit(String measureName) {
			return Unit.CELSIUS;
		}

		@Override
		public Set<SourceParameter> getParameters() {
			// A LinkedHashSet keeps address before port. The merge check expects the address
			// default kept and port 502 replaced by the stored 5020.
			return new LinkedHashSet<>(List.of(new SourceParameter("address", "127.0.0.1"), new SourceParameter("port", "502")));
		}

		/**
		 * Setup ignores its parameters, and no source is ever created, because only the factory's
		 * parameters and class name matter to these tests.
		 */
		@Override
		public void setup(Set<SourceParameter> params) {
		}

		@Override
		public MeasurementSource[] getMeasurementSources() {
			return new MeasurementSource[0];
		}
	}

	/** Remembers whether it was closed. */
	static class ClosingReader extends StringReader {
		/**
		 * Set by close and read by the tests to check that the stream was closed.
		 */
		boolean closed;

		ClosingReader(String s) {
			super(s);
		}

		@Override
		public void close() {
			closed = true;
			super.close();
		}
	}

	/**
	 * Remembers whether it was closed, like the reader above; close keeps the throws clause of
	 * StringWriter.close.
	 */
	static class ClosingWriter extends StringWriter {
		boolean closed;

		@Override
		public void close() throws IOException {
			closed = true;
			super.close();
		}
	}

	/**
	 * The version given here is written into each file and checked as text in the roast round
	 * trip.
	 */
	private final JsonWriter writer = new JsonWriter(new Version("2.1.0"));

	private final JsonReader reader = new JsonReader();

	/**
	 * Package-visible so the FilePersister test can reuse it. The weights are in different units,
	 * kilograms and grams, to check that each keeps its own.
	 */
	static Roast roast() {
		Roast roast = new Roast();
		roast.getLot().setId(7L);
		roast.getLot().setIdTag("R-7");
		roast.getLot().getSources().add(new LotTransaction(3L, new Measure(5.0, Unit.KILOGRAM)));
		roast.setProfile(11L);
		roast.setStartDate(new Date(1767225600123L));
		roast.setStartWeight(new Measure(5.0, Unit.KILOGRAM));
		roast.setEndWeight(new Measure(4200.0, Unit.GRAM));
		roast.getMeasures().put("roastValue", new Measure(55.0, Unit.PERCENT));
		roast.getCurves().put("beanTemperature", new Curve(Unit.CELSIUS, Map.of(0L, 180.5, 1000L, 179.0)));
		roast.getCurves().put("gasControl", new Curve(Unit.PERCENT, Map.of(0L, 50.0)));
		roast.getComments().add(new RoastingComment(1000L, "firstCrack", null));
		roast.getEventTimes().put("turningPoint", 1000L);
		return roast;
	}

	@Test
	void roastRoundTripClosesReaderAndWriter() throws IOException {
		ClosingWriter out = new ClosingWriter();
		// The writer closes the stream it was given, so callers must not reuse it.
		writer.write(out, roast());
		assertTrue(out.closed);
		// The exact spacing around the colon comes from the writer's pretty printing.
		assertTrue(out.toString().contains("\"version\" : \"2.1.0\""));

		ClosingReader in = new ClosingReader(out.toString());
		Roast read = reader.readRoast(in);
		assertTrue(in.closed);

		assertEquals("R-7", read.getLot().getIdTag());
		assertEquals(3L, read.getLot().getSources().get(0).getLot());
		assertEquals(new Measure(5.0, Unit.KILOGRAM), read.getLot().getSources().get(0).getWeight());
		assertEquals(11L, read.getProfile());
		assertEquals(new Date(1767225600123L), read.getStartDate());
		assertEquals(new Measure(4200.0, Unit.GRAM), read.getEndWeight());
		assertEquals(Map.of("roastValue", new Measure(55.0, Unit.PERCENT)), read.getMeasures());
		// Curve order is read back as it was inserted: bean temperature, then gas control.
		assertEquals(List.of("beanTemperature", "gasControl"), List.copyOf(read.getCurves().keySet()));
		// A Curve compares equal to a plain map of the same points, and its unit is checked
		// separately.
		assertEquals(Map.of(0L, 180.5, 1000L, 179.0), read.getCurves().get("beanTemperature"));
		assertEquals(Unit.CELSIUS, read.getCurves().get("beanTemperature").getUnit());
		// A null comment value stays null, as the "null" in the text shows.
		assertEquals("1000 firstCrack null", read.getComments().get(0).toString());
		assertEquals(Map.of("turningPoint", 1000L), read.getEventTimes());
	}

	@Test
	void preferencesRoundTripAndMachinePart() throws IOException {
		Preferences preferences = new Preferences();
		preferences.setPreferredUnit(Unit.FAHRENHEIT);
		preferences.setWeightUnit(Unit.POUND);
		preferences.setLocale(Locale.GERMANY);
		preferences.setPreFill("gas", true);
		preferences.setRor(30);
		Channel channel = new Channel("beanTemperature", 2, TestFactory.class);
		channel.setColor(new Color(0x12, 0x34, 0x56));
		channel.setRorEnabled(true);
		channel.setVisible(Channel.Visibility.STATUS, false);
		preferences.setChannels(List.of(channel));
		// Source configurations are keyed by the factory's simple class name, the same name merge
		// looks up.
		preferences.setSourceConfigurations(Map.of("TestFactory", Set.of(new SourceParameter("port", "5020"))));

		StringWriter out = new StringWriter();
		writer.write(out, preferences);
		Preferences read = reader.readPreferences(new StringReader(out.toString()));

		// A temperature preference maps Celsius to Fahrenheit. A unit with no preference, such as
		// pascal, comes back unchanged.
		assertEquals(Unit.FAHRENHEIT, read.getPreferredUnit(Unit.CELSIUS));
		assertEquals(Unit.FAHRENHEIT, read.getUnit(Unit.FAHRENHEIT));
		assertEquals(Unit.PASCAL, read.getPreferredUnit(Unit.PASCAL));
		assertEquals(Unit.POUND, read.getWeightUnit());
		assertEquals(Locale.GERMANY, read.getLocale());
		assertEquals(Set.of("gas"), read.getPreFills());
		assertEquals(30, read.getRor());
		Channel readChannel = read.getChannels().get(0);
		// The factory class is restored from its stored name, along with the index and colour.
		assertEquals(TestFactory.class, readChannel.getSourceFactory());
		assertEquals(2, readChannel.getIndex());
		assertEquals(new Color(0x12, 0x34, 0x56), readChannel.getColor());
		// The channel reads back as active even though the test never set it.
		assertTrue(readChannel.isRorEnabled() && readChannel.isActive());
		// Only the status visibility was switched off; chart visibility stays on.
		assertTrue(readChannel.isVisible(Channel.Visibility.CHART) && !readChannel.isVisible(Channel.Visibility.STATUS));

		// merge keeps the factory's parameters and takes the stored values by name
		Map<String, String> merged = new java.util.HashMap<>();
		// merge keeps the factory's parameter set and takes the stored port of 5020, while the
		// address keeps its default.
		read.merge(new TestFactory()).forEach(p -> merged.put(p.getName(), p.getValue()));
		assertEquals(Map.of("address", "127.0.0.1", "port", "5020"), merged);

		out = new StringWriter();
		// Machine preferences keep channels and source configurations only. The locale reads back
		// as null and the weight unit falls back to kilograms.
		writer.writeMachinePreferences(out, preferences);
		Preferences machine = reader.readPreferences(new StringReader(out.toString()));
		assertEquals(TestFactory.class, machine.getChannels().get(0).getSourceFactory());
		assertEquals(Set.of(new SourceParameter("port", "5020")), machine.getSourceConfigurations().get("TestFactory"));
		assertNull(machine.getLocale());
		assertEquals(Unit.KILOGRAM, machine.getWeightUnit());
	}

	@Test
	void dataRoundTrip() throws IOException {
		Data data = new Data();
		Machine machine = new Machine();
		machine.setId(4L);
		machine.setChannels(new Channel[] { new Channel("gasControl", 0, TestFactory.class) });
		data.getMachines().put(4L, machine);
		Profile profile = new Profile();
		profile.setId(11L);
		profile.setName("Espresso");
		data.getProfiles().put(11L, profile);
		Lot lot = new Lot();
		lot.setId(3L);
		lot.setWeight(new Measure(60.0, Unit.KILOGRAM));
		data.getLots().put(3L, lot);
		// Reference roasts are keyed by profile id, and this one reuses the fixture.
		data.getReferences().put(11L, roast());
		data.getWorkers().add("Ana");

		StringWriter out = new StringWriter();
		writer.write(out, data);
		Data read = reader.readData(new StringReader(out.toString()));

		assertEquals("gasControl", read.getMachines().get(4L).getChannels()[0].getName());
		// A profile's toString gives its name.
		assertEquals("Espresso", read.getProfiles().get(11L).toString());
		assertEquals(new Measure(60.0, Unit.KILOGRAM), read.getLots().get(3L).getWeight());
		Roast reference = read.getReferences().get(11L);
		assertEquals(Map.of(0L, 50.0), reference.getCurves().get("gasControl"));
		assertEquals(List.of("Ana"), read.getWorkers());
	}

	@Test
	void emptyOrBrokenContentIsAnIOException() {
		// An empty document and a literal null both fail instead of returning null, and a cut-off
		// array fails too.
		assertThrows(IOException.class, () -> reader.readPreferences(new StringReader("")));
		assertThrows(IOException.class, () -> reader.readPreferences(new StringReader("null")));
		assertThrows(IOException.class, () -> reader.readData(new StringReader("{\"lots\": [")));
	}
}
