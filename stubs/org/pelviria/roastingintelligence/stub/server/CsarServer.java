// Stand-in for the remote roasting server (C-SAR) that CsarConnectionImpl talks to; see the class comment.
package org.pelviria.roastingintelligence.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the C-SAR server that CsarConnectionImpl talks to: a JDK HTTP server answering JSON
 * under /api, keeping its state in a folder of JSON files (users.json, version.json,
 * machines.json, machines/&lt;id&gt;/{profiles,lots,references,schedules,workers,checks,tasks}.json,
 * machines/&lt;id&gt;/roasts/ and files/ for uploads, tickets/). Every call but /api/version needs
 * HTTP basic authentication of a user in users.json.
 * Start: {@code CsarServer <port> <folder>}, listening on 127.0.0.1.
 */
public class CsarServer {
	private static final List<String> DATA_FILES = List.of("profiles", "lots", "references", "schedules", "workers", "checks");

	private final ObjectMapper _mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
	private final File _folder;
	private final HttpServer _server;

	public CsarServer(InetSocketAddress address, File folder) throws IOException {
		_folder = folder;
		_server = HttpServer.create(address, 0);
		_server.createContext("/api/", this::handle);
	}

	public void start() {
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		CsarServer server = new CsarServer(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), new File(args[1]));
		server.start();
		System.out.println("C-SAR stand-in on http://127.0.0.1:" + server.getPort() + " serving " + args[1]);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
			String call = exchange.getRequestMethod() + " " + path[0] + (path.length > 2 ? "/" + path[2] : "");
			if (call.equals("GET version")) {
				send(exchange, 200, read(new File(_folder, "version.json")));
				return;
			}
			JsonNode user = authenticate(exchange);
			if (user == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"C-SAR\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			switch (call) {
			case "GET login":
				send(exchange, 200, ((ObjectNode) user.deepCopy()).without("password"));
				break;
			case "GET machines":
				send(exchange, 200, read(new File(_folder, "machines.json")));
				break;
			case "GET machines/data":
				send(exchange, 200, data(path[1]));
				break;
			case "PUT machines/files":
				upload(path[1], new File(path[3]).getName(), body(exchange));
				send(exchange, 201, _mapper.createObjectNode());
				break;
			case "POST machines/tasks":
				send(exchange, 200, tasks(path[1], (ArrayNode) body(exchange)));
				break;
			case "GET machines/checks":
				send(exchange, 200, read(machineFile(path[1], "checks.json")).get(path[3]));
				break;
			case "PUT roasts":
				send(exchange, 200, updateRoast(path[1], (ObjectNode) body(exchange)));
				break;
			case "PUT profiles/reference":
				send(exchange, 200, markReference(path[1], body(exchange).get("lot").asText()));
				break;
			case "POST tickets":
				send(exchange, 201, ticket(exchange, user));
				break;
			default:
				send(exchange, 200, null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private JsonNode authenticate(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		for (JsonNode user : read(new File(_folder, "users.json"))) {
			if (user.path("user").asText().equals(credentials[0]) && credentials.length == 2
					&& user.path("password").asText().equals(credentials[1])) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Everything the client keeps of a machine: all machines, the machine's files and its uploaded
	 * roasts by lot id, each marked as synced.
	 */
	private JsonNode data(String machineId) throws IOException {
		ObjectNode data = _mapper.createObjectNode();
		ObjectNode machines = data.putObject("machines");
		for (JsonNode machine : read(new File(_folder, "machines.json"))) {
			machines.set(machine.get("id").asText(), machine);
		}
		if (!machines.has(machineId)) {
			return null;
		}
		for (String name : DATA_FILES) {
			JsonNode node = read(machineFile(machineId, name + ".json"));
			if (!node.isMissingNode()) {
				data.set(name, node);
			}
		}
		ObjectNode roasts = data.putObject("roasts");
		for (File file : listFiles(machineFile(machineId, "roasts"))) {
			ObjectNode roast = (ObjectNode) read(file);
			roasts.set(roast.path("lot").path("id").asText(), roast.put("synced", true));
		}
		return data;
	}

	/**
	 * A roast (a file with a start date) gets a lot id if it has none and goes to roasts/, any other
	 * file (preferences.json, machine.json) to files/.
	 */
	private void upload(String machineId, String name, JsonNode file) throws IOException {
		if (file.has("startDate")) {
			ObjectNode lot = file.hasNonNull("lot") ? (ObjectNode) file.get("lot") : ((ObjectNode) file).putObject("lot");
			// a roast uploaded again (its between-batch protocol added) keeps its lot
			JsonNode stored = read(machineFile(machineId, "roasts/" + name)).path("lot");
			if (!lot.hasNonNull("id")) {
				lot.put("id", stored.hasNonNull("id") ? stored.get("id").asLong() : nextLotId());
			}
			// the roasted lot is tagged like the server's own (R-<id>) and named after its profile
			if (!lot.hasNonNull("idTag")) {
				lot.put("idTag", "R-" + lot.get("id").asText()).put("name",
						read(machineFile(machineId, "profiles.json")).path(file.path("profile").asText()).path("name").asText(null));
			}
			write(machineFile(machineId, "roasts/" + name), file);
		} else {
			write(machineFile(machineId, "files/" + name), file);
		}
	}

	private long nextLotId() throws IOException {
		long max = 0;
		for (File machineDir : listFiles(new File(_folder, "machines"))) {
			for (var lotIds = read(new File(machineDir, "lots.json")).fieldNames(); lotIds.hasNext();) {
				max = Math.max(max, Long.parseLong(lotIds.next()));
			}
			for (File roast : listFiles(new File(machineDir, "roasts"))) {
				max = Math.max(max, read(roast).path("lot").path("id").asLong());
			}
		}
		return max + 1;
	}

	/**
	 * Replaces the stored tasks that have the id of a posted one; returns the machine's tasks.
	 */
	private JsonNode tasks(String machineId, ArrayNode posted) throws IOException {
		File file = machineFile(machineId, "tasks.json");
		ArrayNode tasks = read(file).isArray() ? (ArrayNode) read(file) : _mapper.createArrayNode();
		for (JsonNode task : posted) {
			for (int i = 0; i < tasks.size(); i++) {
				if (tasks.get(i).path("id").equals(task.path("id"))) {
					tasks.set(i, task);
				}
			}
		}
		write(file, tasks);
		return tasks;
	}

	private File findRoast(String lotId) throws IOException {
		for (File machineDir : listFiles(new File(_folder, "machines"))) {
			for (File roast : listFiles(new File(machineDir, "roasts"))) {
				if (read(roast).path("lot").path("id").asText().equals(lotId)) {
					return roast;
				}
			}
		}
		return null;
	}

	private JsonNode updateRoast(String lotId, ObjectNode roast) throws IOException {
		File file = findRoast(lotId);
		if (file == null) {
			return null;
		}
		roast.remove("synced");
		write(file, roast);
		return roast;
	}

	/**
	 * Stores the roast of the lot as reference of the profile on the roast's machine.
	 */
	private JsonNode markReference(String profileId, String lotId) throws IOException {
		File roast = findRoast(lotId);
		if (roast == null) {
			return null;
		}
		File file = new File(roast.getParentFile().getParentFile(), "references.json");
		ObjectNode references = read(file).isObject() ? (ObjectNode) read(file) : _mapper.createObjectNode();
		// the roast itself records when it was marked, as the client's own copy does
		ObjectNode marked = ((ObjectNode) read(roast)).put("markedAsReferenceDate", System.currentTimeMillis());
		write(roast, marked);
		references.set(profileId, marked.deepCopy().put("synced", true));
		write(file, references);
		return references;
	}

	/**
	 * Stores the ticket under the next number with its attachment; answers with its URL.
	 */
	private JsonNode ticket(HttpExchange exchange, JsonNode user) throws IOException {
		Map<String, byte[]> parts = parseMultipart(exchange.getRequestBody().readAllBytes(),
				exchange.getRequestHeaders().getFirst("Content-Type"));
		File dir = new File(_folder, "tickets");
		dir.mkdirs();
		int number = listFiles(dir).length / 2 + 1;
		Files.write(new File(dir, number + ".zip").toPath(), parts.getOrDefault("attachment", new byte[0]));
		ObjectNode ticket = _mapper.createObjectNode().put("id", number).put("user", user.path("user").asText())
				.put("subject", new String(parts.get("subject"), StandardCharsets.UTF_8))
				.put("description", new String(parts.get("description"), StandardCharsets.UTF_8))
				.put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/tickets/" + number);
		write(new File(dir, number + ".json"), ticket);
		return ticket;
	}

	private static Map<String, byte[]> parseMultipart(byte[] body, String contentType) {
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		Map<String, byte[]> parts = new HashMap<>();
		// ISO-8859-1 maps each byte to one char and back, so binary parts survive.
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part);
			if (headerEnd >= 0 && name.find() && name.start() < headerEnd) {
				parts.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private File machineFile(String machineId, String name) {
		return new File(new File(new File(_folder, "machines"), new File(machineId).getName()), name);
	}

	private static File[] listFiles(File dir) {
		File[] files = dir.listFiles();
		return files != null ? files : new File[0];
	}

	private JsonNode body(HttpExchange exchange) throws IOException {
		return _mapper.readTree(exchange.getRequestBody());
	}

	private JsonNode read(File file) throws IOException {
		return file.isFile() ? _mapper.readTree(file) : _mapper.missingNode();
	}

	private void write(File file, JsonNode node) throws IOException {
		file.getParentFile().mkdirs();
		_mapper.writeValue(file, node);
	}

	/**
	 * Sends the answer, or 404 when there is none.
	 */
	private void send(HttpExchange exchange, int status, JsonNode answer) throws IOException {
		if (answer == null || answer.isMissingNode()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] bytes = _mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
