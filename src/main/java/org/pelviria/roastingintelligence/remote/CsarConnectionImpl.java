/*
 * Talks to the C-SAR server over HTTP with a JAX-RS client. Each call builds its request through
 * request, which points at {uri}/api/{path}, asks for JSON and sends the program's user agent.
 * Once login has stored the credentials, request also adds a basic authorization header. Answers
 * are read as strings and mapped with the program's own Jackson mapper, so curves, measures and
 * colours use the same JSON forms as the local files. login must come before calls the server
 * guards, and close ends the shared client.
 */
package org.pelviria.roastingintelligence.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviria.roastingintelligence.Data;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.service.impl.JsonReader;

/**
 * JAX-RS client of the C-SAR server: JSON under {uri}/api, HTTP basic authentication with the
 * credentials of the last login.
 */
public class CsarConnectionImpl implements CsarConnection {
	private static final Log _log = LogFactory.getLog(CsarConnectionImpl.class);

	private final ObjectMapper _mapper = JsonReader.createObjectMapper();
	private final Client _client;
	private final URI _uri;
	private final String _userAgent;
	/**
	 * Volatile so that a login on one thread is seen by requests built on others; null until the
	 * first login.
	 */
	private volatile String _authorization;

	public CsarConnectionImpl(Version version, URI uri) {
		_uri = uri;
		_userAgent = "RoastingIntelligence/" + version;
		// MultiPartFeature is needed for the form-data body of createSupportTicket.
		_client = ClientBuilder.newClient().register(MultiPartFeature.class);
	}

	private Invocation.Builder request(String path) {
		Invocation.Builder builder = _client.target(_uri).path("api").path(path).request(MediaType.APPLICATION_JSON)
				.header(HttpHeaders.USER_AGENT, _userAgent);
		return _authorization != null ? builder.header(HttpHeaders.AUTHORIZATION, _authorization) : builder;
	}

	private <T> T read(String json, Class<T> type) {
		try {
			return _mapper.readValue(json, type);
		} catch (IOException ex) {
			// Wrapped because most interface methods declare no IOException.
			throw new UncheckedIOException(ex);
		}
	}

	private Entity<String> json(Object value) {
		try {
			return Entity.json(_mapper.writeValueAsString(value));
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	public void login(String userName, String password) {
		// The header value is "Basic " plus the base64 of "user:password" in UTF-8; it is stored
		// before the login request, so that request already carries it.
		_authorization = "Basic " + Base64.getEncoder()
				.encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
		_log.info("Logged in: " + request("login").get(String.class));
	}

	@Override
	public Collection<Machine> getMachines() {
		return Arrays.asList(read(request("machines").get(String.class), Machine[].class));
	}

	@Override
	public Data getData(Long machineId) throws IOException {
		return new JsonReader().readData(new StringReader(request("machines/" + machineId + "/data").get(String.class)));
	}

	@Override
	public void upload(Long machineId, File file) throws IOException {
		request("machines/" + machineId + "/files/" + file.getName()).put(Entity.json(file), String.class);
	}

	@Override
	public void update(Roast roast) {
		// The roast is addressed by the id of its lot.
		request("roasts/" + roast.getLot().getId()).put(json(roast), String.class);
	}

	@Override
	public void markReference(Long profileId, Long lotId) {
		// The body is {"lot": lotId}.
		request("profiles/" + profileId + "/reference").put(json(Map.of("lot", lotId)), String.class);
	}

	@Override
	public Collection<WorkerTask> syncTasks(Long machineId, WorkerTask... localTasks) {
		// Local tasks go out as a JSON array; the answer array is the machine's current task list.
		return Arrays.asList(read(request("machines/" + machineId + "/tasks").post(json(localTasks), String.class),
				WorkerTask[].class));
	}

	@Override
	public LotConsistencyCheck getCheck(Long machineId, Long lotId) {
		// A 404 answer means the lot has no check and yields null; other error answers propagate.
		try {
			return read(request("machines/" + machineId + "/checks/" + lotId).get(String.class), LotConsistencyCheck.class);
		} catch (NotFoundException ex) {
			return null;
		}
	}

	@Override
	public URL createSupportTicket(String subject, String description, File attachment) throws IOException {
		// The multipart is closed once the request has been answered.
		try (FormDataMultiPart multiPart = new FormDataMultiPart()) {
			multiPart.field("subject", subject).field("description", description)
					.bodyPart(new FileDataBodyPart("attachment", attachment));
			JsonNode ticket = _mapper.readTree(request("tickets").post(Entity.entity(multiPart, multiPart.getMediaType()), String.class));
			// The answer's "url" field becomes the returned URL.
			return new URL(ticket.get("url").asText());
		}
	}

	@Override
	public VersionInfo getVersionInfo() {
		try {
			// Expects the fields minimum, recommended and url in the answer.
			JsonNode node = _mapper.readTree(request("version").get(String.class));
			return new VersionInfo(new Version(node.get("minimum").asText()), new Version(node.get("recommended").asText()),
					node.get("url").asText());
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	public void close() {
		_client.close();
	}
}
