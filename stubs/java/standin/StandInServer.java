// Stand-in for the web services PosApps calls: the receipts service (pos-service.example), the vendor's
// download (vendor.example), the card-sale loggers and the customer API (CustomerApi). One small HTTPS server on 127.0.0.1:443 doing their
// work for real, in memory, from a seed file; it prints a line for each request it serves. It also starts
// the card terminals' stand-ins (Terminals).
// Usage: StandInServer SEED_JSON KEYSTORE RUN_DIR (started by stubs/services)
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	static final Gson GSON = new Gson();

	final JsonObject seed;
	final Path runDir;
	final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
	final Map<String, JsonObject> receipts = new LinkedHashMap<String, JsonObject>();
	final JsonArray sales = new JsonArray();
	final Map<String, CustomerApi> customerApis = new HashMap<String, CustomerApi>();
	int nextUserId = 1;

	StandInServer(JsonObject seed, Path runDir) {
		this.seed = seed;
		this.runDir = runDir;
		for (JsonElement user : seed.getAsJsonArray("users")) {
			addUser(user.getAsJsonObject());
		}
	}

	public static void main(String[] args) throws Exception {
		JsonObject seed = JsonParser.parseString(Files.readString(Paths.get(args[0]))).getAsJsonObject();
		StandInServer standIn = new StandInServer(seed, Paths.get(args[2]));

		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(new FileInputStream(args[1]), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", standIn::serve);
		server.start();
		System.out.println("stand-in: HTTPS on 127.0.0.1:443 for the hosts in stubs/hosts");
		Terminals.start();
	}

	void serve(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Reply reply;
		try {
			synchronized (this) {
				reply = route(exchange, host, method, path, body);
			}
		} catch (RuntimeException e) {
			reply = new Reply(400, "text/plain", "Bad request: " + e);
		}
		System.out.println(method + " https://" + host + exchange.getRequestURI() + " -> " + reply.status + " " + reply.note);
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	Reply route(HttpExchange exchange, String host, String method, String path, byte[] body) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		if (path.endsWith("/creditcardsale") && method.equals("POST")) {
			JsonObject sale = new JsonObject();
			sale.addProperty("logger", host);
			query.forEach(sale::addProperty);
			sales.add(sale);
			return new Reply(200, "text/plain", "OK").note("sale logged " + sale);
		}
		if (path.equals("/services/pos/clientapplication/download/Unicenta")
				&& (host.equals("vendor.example") || host.equals("pos-service.example"))) {
			return new Reply(200, "application/octet-stream", clientJar()).note("client jar");
		}
		if (host.endsWith("receipts-portal.example") && path.equals("/customer")) {
			if (authenticated(exchange) == null) {
				return new Reply(401, "text/plain", "Unauthorized");
			}
			return customerApis.computeIfAbsent(host, name -> new CustomerApi()).handle(method, query, body);
		}
		if (!host.equals("pos-service.example")) {
			return new Reply(404, "text/plain", "No such host");
		}
		// the client version is public, like its download
		if (path.equals("/services/pos/clientapplication/Unicenta")) {
			return json("clientApplication", seed.get("clientApplication"));
		}
		if (path.startsWith("/services/pos/sendpassword/")) {
			String email = path.substring("/services/pos/sendpassword/".length());
			if (!users.containsKey(email)) {
				return new Reply(404, "text/plain", "Unknown address");
			}
			return new Reply(200, "text/plain", "OK").note("password reset recorded for " + email);
		}

		JsonObject user = authenticated(exchange);
		if (user == null) {
			return new Reply(401, "text/plain", "Unauthorized");
		}
		String email = user.get("emailAddress").getAsString();
		if (path.equals("/services/pos/login") && email.equals(query.get("subscriber"))) {
			JsonObject systemUser = user.deepCopy();
			systemUser.remove("password");
			systemUser.remove("subscription");
			return json("systemUser", systemUser);
		}
		if (path.equals("/services/pos/subscription/" + email)) {
			return json("subscription", user.get("subscription"));
		}
		if (path.equals("/services/admin/subscriptions/" + user.get("id").getAsInt())) {
			JsonArray subscriptions = new JsonArray();
			subscriptions.add(user.get("subscription"));
			return json("subscription", subscriptions);
		}
		if (path.equals("/services/pos/register") && method.equals("POST")) {
			Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
			if (users.containsKey(form.get("emailAddress"))) {
				return new Reply(409, "text/plain", "Already registered");
			}
			JsonObject newUser = GSON.toJsonTree(form).getAsJsonObject();
			addUser(newUser);
			return new Reply(200, "application/json", newUser.toString()).note("registered " + form.get("emailAddress"));
		}
		if (path.equals("/services/pos/receipt") && method.equals("POST")) {
			return receipt(user, exchange.getRequestHeaders().getFirst("Content-Type"), body);
		}
		if (path.equals("/services/pos/receiptproducts") && method.equals("POST")) {
			JsonArray lines = JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
					.getAsJsonObject().getAsJsonArray("receiptProduct");
			for (JsonElement line : lines) {
				JsonObject receipt = receipts.get(line.getAsJsonObject().get("receiptEmailId").getAsString());
				if (receipt != null) {
					receipt.getAsJsonArray("lines").add(line);
				}
			}
			return new Reply(200, "text/plain", String.valueOf(lines.size())).note("receipt lines " + lines);
		}
		if (path.equals("/services/pos/products")) {
			return json("product", seed.get("products"));
		}
		if (path.equals("/services/pos/basket/POS")) {
			return json("basket", seed.get("baskets"));
		}
		return new Reply(404, "text/plain", "Not found");
	}

	// A user of the receipts service gets a subscription with a number of emails
	void addUser(JsonObject user) {
		user.addProperty("id", nextUserId++);
		if (!user.has("subscription")) {
			JsonObject subscription = new JsonObject();
			subscription.addProperty("name", "Basic");
			subscription.addProperty("maxEmails", 100);
			user.add("subscription", subscription);
		}
		JsonObject subscription = user.getAsJsonObject("subscription");
		subscription.addProperty("id", user.get("id").getAsInt());
		if (!subscription.has("emailsSent")) {
			subscription.addProperty("emailsSent", 0);
		}
		users.put(user.get("emailAddress").getAsString(), user);
	}

	JsonObject authenticated(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		JsonObject user = users.get(credentials[0]);
		return user != null && credentials.length == 2 && user.get("password").getAsString().equals(credentials[1]) ? user : null;
	}

	// Stores the receipt's image and counts one email sent, while the subscription has emails left;
	// without any left, the answer is an empty receipt id
	Reply receipt(JsonObject user, String contentType, byte[] body) throws IOException {
		JsonObject subscription = user.getAsJsonObject("subscription");
		int sent = subscription.get("emailsSent").getAsInt();
		if (sent >= subscription.get("maxEmails").getAsInt()) {
			return new Reply(200, "text/plain", "").note("subscription has no emails left");
		}
		Map<String, byte[]> parts = multipart(contentType, body);
		String id = String.valueOf(receipts.size() + 1);
		Path image = runDir.resolve("receipt-" + id + ".png");
		Files.write(image, parts.get("file"));
		JsonObject receipt = new JsonObject();
		receipt.addProperty("id", id);
		receipt.addProperty("customerEmail", new String(parts.get("customerEmail"), StandardCharsets.UTF_8));
		receipt.addProperty("systemUserEmail", new String(parts.get("systemUserEmail"), StandardCharsets.UTF_8));
		receipt.addProperty("image", image.toString());
		receipt.add("lines", new JsonArray());
		receipts.put(id, receipt);
		subscription.addProperty("emailsSent", sent + 1);
		return new Reply(200, "text/plain", id).note("receipt " + receipt + ", emails sent " + (sent + 1));
	}

	// The parts of a multipart/form-data body by name
	static Map<String, byte[]> multipart(String contentType, byte[] body) {
		byte[] boundary = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, boundary, start + boundary.length);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			parts.put(name, java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2));
			start = next;
		}
		return parts;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// A client jar of the version the service offers
	byte[] clientJar() throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION,
				seed.getAsJsonObject("clientApplication").get("appVersion").getAsString());
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, manifest).close();
		return jar.toByteArray();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				String[] keyValue = pair.split("=", 2);
				values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	static Reply json(String name, JsonElement value) {
		JsonObject wrapper = new JsonObject();
		wrapper.add(name, value);
		return new Reply(200, "application/json", wrapper.toString());
	}

	static class Reply {
		final int status;
		final String type;
		final byte[] body;
		String note = "";

		Reply(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Reply note(String note) {
			this.note = note;
			return this;
		}
	}
}
