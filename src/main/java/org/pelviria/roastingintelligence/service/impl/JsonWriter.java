/*
 * Serializes preferences, machine preferences, data and roasts with the shared mapper from
 * JsonReader. Each public method turns its input into an object tree and hands it to the private
 * write, which adds the version field and writes the tree.
 */
package org.pelviria.roastingintelligence.service.impl;

import java.io.IOException;
import java.io.Writer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;

import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;

/**
 * Writes the program's JSON files, each stamped with the program version. Each write closes the
 * writer it is given.
 */
public class JsonWriter {

	private final ObjectMapper mapper = JsonReader.createObjectMapper();

	private final Version version;

	public JsonWriter(Version version) {
		this.version = version;
	}

	public void write(Writer writer, Preferences preferences) throws IOException {
		// valueToTree is cast to ObjectNode, which holds as long as the bean serializes to a JSON
		// object.
		write(writer, mapper.<ObjectNode>valueToTree(preferences));
	}

	/**
	 * Writes only the machine part: source configurations and channels.
	 */
	public void writeMachinePreferences(Writer writer, Preferences preferences) throws IOException {
		ObjectNode node = mapper.createObjectNode();
		node.set("sourceConfigurations", mapper.valueToTree(preferences.getSourceConfigurations()));
		node.set("channels", mapper.valueToTree(preferences.getChannels()));
		write(writer, node);
	}

	public void write(Writer writer, Data data) throws IOException {
		write(writer, mapper.<ObjectNode>valueToTree(data));
	}

	public void write(Writer writer, Roast roast) throws IOException {
		write(writer, mapper.<ObjectNode>valueToTree(roast));
	}

	private void write(Writer writer, ObjectNode node) throws IOException {
		if (version != null) {
			// Added last, so it replaces any "version" property of the serialized bean; a null
			// version writes no stamp.
			node.put("version", version.toString());
		}
		try (writer) {
			mapper.writeValue(writer, node);
		}
	}
}
