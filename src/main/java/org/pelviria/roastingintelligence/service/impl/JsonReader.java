/*
 * Reads the program's JSON data with a Jackson mapper whose custom module gives curves, measures,
 * source parameters and colours their own compact forms. createObjectMapper is static, so
 * JsonWriter and the server connection share exactly these forms. readData, readPreferences and
 * readRoast all go through read, which closes the reader and rejects a JSON null.
 */
package org.pelviria.roastingintelligence.service.impl;

import java.awt.Color;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Reads the program's JSON files: preferences, the data cache and roasts. Each read closes the
 * reader it is given.
 */
public class JsonReader {

	private final ObjectMapper mapper = createObjectMapper();

	/**
	 * A mapper for the program's JSON: bean properties, dates as epoch ms, curves as
	 * {"unit", "values": {ms: value}}, measures as {"amount", "unit"}, source parameters as
	 * {"name", "value"}, colours as "#rrggbb". Unknown properties are skipped.
	 */
	public static ObjectMapper createObjectMapper() {
		SimpleModule module = new SimpleModule("RoastingIntelligence");
		module.addSerializer(Curve.class, new JsonSerializer<Curve>() {
			@Override
			public void serialize(Curve curve, JsonGenerator gen, SerializerProvider provider) throws IOException {
				gen.writeStartObject();
				gen.writeStringField("unit", curve.getUnit() != null ? curve.getUnit().name() : null);
				gen.writeObjectFieldStart("values");
				for (Map.Entry<Long, Double> entry : curve.entrySet()) {
					// JSON field names must be strings, so each time key is written as its decimal
					// text; 1500 becomes "1500".
					gen.writeFieldName(entry.getKey().toString());
					gen.writeNumber(entry.getValue());
				}
				gen.writeEndObject();
				gen.writeEndObject();
			}
		});
		module.addDeserializer(Curve.class, new JsonDeserializer<Curve>() {
			@Override
			public Curve deserialize(JsonParser parser, DeserializationContext context) throws IOException {
				JsonNode node = parser.readValueAsTree();
				// A missing or null unit gives a curve without a unit.
				Curve curve = new Curve(unit(node.get("unit")));
				Iterator<Map.Entry<String, JsonNode>> values = node.path("values").fields();
				while (values.hasNext()) {
					Map.Entry<String, JsonNode> entry = values.next();
					// Keys are parsed back with Long.valueOf, so a non-numeric key throws
					// NumberFormatException; asDouble turns a non-numeric value into 0.0.
					curve.put(Long.valueOf(entry.getKey()), entry.getValue().asDouble());
				}
				return curve;
			}
		});
		module.addSerializer(Measure.class, new JsonSerializer<Measure>() {
			@Override
			public void serialize(Measure measure, JsonGenerator gen, SerializerProvider provider) throws IOException {
				gen.writeStartObject();
				gen.writeNumberField("amount", measure.getAmount());
				gen.writeStringField("unit", measure.getUnit() != null ? measure.getUnit().name() : null);
				gen.writeEndObject();
			}
		});
		module.addDeserializer(Measure.class, new JsonDeserializer<Measure>() {
			@Override
			public Measure deserialize(JsonParser parser, DeserializationContext context) throws IOException {
				JsonNode node = parser.readValueAsTree();
				// path makes a missing amount read as 0.0 instead of failing.
				return new Measure(node.path("amount").asDouble(), unit(node.get("unit")));
			}
		});
		module.addSerializer(SourceParameter.class, new JsonSerializer<SourceParameter>() {
			@Override
			public void serialize(SourceParameter parameter, JsonGenerator gen, SerializerProvider provider) throws IOException {
				gen.writeStartObject();
				gen.writeStringField("name", parameter.getName());
				gen.writeStringField("value", parameter.getValue());
				gen.writeEndObject();
			}
		});
		module.addDeserializer(SourceParameter.class, new JsonDeserializer<SourceParameter>() {
			@Override
			public SourceParameter deserialize(JsonParser parser, DeserializationContext context) throws IOException {
				JsonNode node = parser.readValueAsTree();
				JsonNode value = node.get("value");
				// A JSON null value stays null rather than becoming the text "null" that asText
				// would give.
				return new SourceParameter(node.path("name").asText(), value == null || value.isNull() ? null : value.asText());
			}
		});
		module.addSerializer(Color.class, new JsonSerializer<Color>() {
			@Override
			public void serialize(Color color, JsonGenerator gen, SerializerProvider provider) throws IOException {
				// getRGB carries alpha in its top byte; the mask keeps the 24 colour bits and %06x
				// pads to six hex digits, so opaque blue (0xff0000ff) becomes "#0000ff".
				gen.writeString(String.format("#%06x", color.getRGB() & 0xffffff));
			}
		});
		module.addDeserializer(Color.class, new JsonDeserializer<Color>() {
			@Override
			public Color deserialize(JsonParser parser, DeserializationContext context) throws IOException {
				// Color.decode parses "#rrggbb" back; alpha is not restored, so colours come back
				// opaque.
				return Color.decode(parser.getValueAsString());
			}
		});
		// Output is indented, and the same settings serve both reading and writing.
		return new ObjectMapper()
			.registerModule(module)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.enable(SerializationFeature.INDENT_OUTPUT);
	}

	private static Unit unit(JsonNode node) {
		// Unit.valueOf rejects a name that is not a Unit constant with IllegalArgumentException.
		return node == null || node.isNull() ? null : Unit.valueOf(node.asText());
	}

	public Data readData(Reader reader) throws IOException {
		return read(reader, Data.class);
	}

	/**
	 * Bad or empty content raises an IOException.
	 */
	public Preferences readPreferences(Reader reader) throws IOException {
		return read(reader, Preferences.class);
	}

	public Roast readRoast(Reader reader) throws IOException {
		return read(reader, Roast.class);
	}

	private <T> T read(Reader reader, Class<T> type) throws IOException {
		// try-with-resources on the given reader closes it whether parsing succeeds or fails.
		try (reader) {
			T value = mapper.readValue(reader, type);
			// readValue yields null for a JSON null document; that case becomes an IOException, so
			// callers never get a null result.
			if (value == null) {
				throw new IOException("No " + type.getSimpleName() + " in JSON");
			}
			return value;
		}
	}
}
