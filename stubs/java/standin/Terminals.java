// Stand-in for the card terminals (devices): Dejavoo and Vantiv (one XML protocol) and PaymentSense, each on
// its own loopback port with its own auth key and register/terminal id. Plain, but working from the request:
// - Dejavoo, Vantiv: an amount whose pence are 13 (e.g. 5.13) is declined; a negative amount is refused.
// - PaymentSense: from 100.00 up the card holder signs and the terminal waits for the signature answer;
//   an amount whose pence are 99 (e.g. 4.99) times out.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts three loopback HTTP servers that imitate card terminals. serve reads each request body,
 * runs that terminal's handler while holding a lock on the handler, logs the exchange and sends
 * the handler's {status, body} pair; an empty body is sent with length -1, meaning no body.
 * XmlTerminal answers each request at once. PaymentSense stores each posted transaction or report
 * in a map under a random request id and moves it on with each GET of its location.
 */
public class Terminals {

	static final String[] STEPS = {"TRANSACTION_STARTED", "PRESENT_CARD", "PIN_ENTRY"};

	static void start() throws IOException {
		serve(9101, "Dejavoo", new XmlTerminal("DV-AUTH-1", "DV-REG-1")::handle);
		serve(9102, "Vantiv", new XmlTerminal("VT-AUTH-1", "VT-REG-1")::handle);
		serve(9103, "PaymentSense", new PaymentSense("PS-AUTH-1", "PS-TID-1")::handle);
		System.out.println("terminal Dejavoo: address http://127.0.0.1:9101/spin/cgi.html, auth key DV-AUTH-1, register id DV-REG-1");
		System.out.println("terminal Vantiv: address http://127.0.0.1:9102/spin/cgi.html, auth key VT-AUTH-1, register id VT-REG-1");
		System.out.println("terminal PaymentSense: address http://127.0.0.1:9103, auth key PS-AUTH-1, terminal id PS-TID-1");
	}

	interface Handler {
		String[] handle(HttpExchange exchange, String body) throws IOException;
	}

	// Serves a handler's {status, body} answers, printing a line for each
	static void serve(int port, String name, Handler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 20);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String[] reply;
			synchronized (handler) {
				reply = handler.handle(exchange, body);
			}
			System.out.println(name + ": " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
					+ " " + body.replaceAll("\\s+", " ") + " -> " + reply[0] + " " + reply[1]);
			byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	static String pence(double amount) {
		String formatted = String.format("%.2f", amount);
		return formatted.substring(formatted.length() - 2);
	}

	// Dejavoo's and Vantiv's protocol: GET ?TerminalTransaction=<request>...</request>
	static class XmlTerminal {
		final String authKey;
		final String registerId;

		XmlTerminal(String authKey, String registerId) {
			this.authKey = authKey;
			this.registerId = registerId;
		}

		String[] handle(HttpExchange exchange, String body) {
			String request = StandInServer.query(exchange.getRequestURI().getRawQuery()).getOrDefault("TerminalTransaction", "");
			String refId = tag(request, "RefId");
			String type = tag(request, "TransType");
			double amount = Double.parseDouble(tag(request, "Amount").isEmpty() ? "0" : tag(request, "Amount"));
			String result;
			String message;
			if (!authKey.equals(tag(request, "AuthKey")) || !registerId.equals(tag(request, "RegisterId"))) {
				result = "2";
				message = "Invalid AuthKey or RegisterId";
			} else if (!type.equals("Sale") && !type.equals("Return")) {
				result = "2";
				message = "Unsupported TransType";
			} else if (amount <= 0) {
				result = "2";
				message = "Invalid Amount";
			} else if (pence(amount).equals("13")) {
				result = "1";
				message = "DECLINED";
			} else {
				result = "0";
				message = type.equals("Sale") ? "Approved" : "Return Approved";
			}
			String authCode = result.equals("0") ? UUID.randomUUID().toString().substring(0, 6).toUpperCase() : "";
			// The card details in ExtData are always VISA, Chip and last four 4242, and the auth
			// code is random, unlike a real terminal, which reports the card actually presented.
			return new String[] {"200", "<xmp><response><RefId>" + refId + "</RefId><ResultCode>" + result + "</ResultCode>"
					+ "<Message>" + message + "</Message><AuthCode>" + authCode + "</AuthCode>"
					+ "<ExtData>Amount=" + String.format("%.2f", amount) + ",CardType=VISA,EntryType=Chip,AcntLast4=4242</ExtData>"
					+ "</response></xmp>"};
		}

		static String tag(String xml, String tag) {
			Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
			return matcher.find() ? matcher.group(1).trim() : "";
		}
	}

	// PaymentSense's REST protocol: transactions polled at their location, signature, cancel and reports
	static class PaymentSense {
		final String authKey;
		final String terminalId;
		final Map<String, JsonObject> transactions = new HashMap<String, JsonObject>();

		PaymentSense(String authKey, String terminalId) {
			this.authKey = authKey;
			this.terminalId = terminalId;
		}

		String[] handle(HttpExchange exchange, String body) {
			String expected = "Basic " + Base64.getEncoder().encodeToString(("PaymentSense:" + authKey).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				return new String[] {"401", "{\"message\": \"Unauthorized\"}"};
			}
			String base = "/retail/terminals/" + terminalId;
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if (!path.startsWith(base + "/")) {
				return new String[] {"404", "{\"message\": \"Unknown terminal\"}"};
			}
			String address = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + base;
			if (method.equals("POST") && (path.equals(base + "/transactions") || path.equals(base + "/reports"))) {
				String kind = path.substring(base.length() + 1);
				String requestId = UUID.randomUUID().toString();
				JsonObject transaction = JsonParser.parseString(body).getAsJsonObject();
				transaction.addProperty("polls", 0);
				transactions.put(requestId, transaction);
				return new String[] {"201", "{\"requestId\": \"" + requestId + "\", \"location\": \"" + address + "/" + kind + "/" + requestId + "\"}"};
			}
			String[] parts = path.substring(base.length() + 1).split("/");
			JsonObject transaction = parts.length > 1 ? transactions.get(parts[1]) : null;
			if (transaction == null) {
				return new String[] {"404", "{\"message\": \"Unknown request\"}"};
			}
			if (method.equals("PUT") && parts.length == 3 && parts[2].equals("signature")) {
				boolean accepted = JsonParser.parseString(body).getAsJsonObject().get("accepted").getAsBoolean();
				transaction.addProperty("result", accepted ? "SUCCESSFUL" : "VOID");
				return new String[] {"200", "{\"accepted\": " + accepted + "}"};
			}
			if (method.equals("DELETE")) {
				transaction.addProperty("result", "CANCELLED");
				return new String[] {"200", "{}"};
			}
			if (method.equals("GET")) {
				return new String[] {"200", poll(parts[1], transaction).toString()};
			}
			return new String[] {"405", "{}"};
		}

		// Each poll moves the transaction on a step, newest notification first
		JsonObject poll(String requestId, JsonObject transaction) {
			int polls = transaction.get("polls").getAsInt() + 1;
			transaction.addProperty("polls", polls);
			double amount = transaction.has("amount") ? transaction.get("amount").getAsDouble() / 100 : 0;
			String type = transaction.has("transactionType") ? transaction.get("transactionType").getAsString() : "REPORT";
			JsonArray notifications = new JsonArray();
			// Progress here is counted in polls, not time: each of the first three GETs adds one
			// step, and the fourth either finishes the transaction or asks for a signature. A real
			// terminal moves on as the card holder acts.
			for (int step = 0; step < Math.min(polls, STEPS.length); step++) {
				notifications.add(STEPS[step]);
			}
			String result = transaction.has("result") ? transaction.get("result").getAsString() : null;
			if (result == null && polls > STEPS.length) {
				if (type.equals("SALE") && amount >= 100) {
					notifications.add("SIGNATURE_VERIFICATION");
				} else {
					result = pence(amount).equals("99") ? "TIMED_OUT" : "SUCCESSFUL";
					transaction.addProperty("result", result);
				}
			}
			if (result != null) {
				notifications.add("TRANSACTION_FINISHED");
			}
			JsonArray newestFirst = new JsonArray();
			for (int i = notifications.size() - 1; i >= 0; i--) {
				newestFirst.add(notifications.get(i));
			}
			JsonObject paymentResult = new JsonObject();
			paymentResult.add("notifications", newestFirst);
			paymentResult.addProperty("authCode", "SUCCESSFUL".equals(result) ? requestId.substring(0, 6).toUpperCase() : "");
			paymentResult.addProperty("cardSchemeName", "VISA");
			paymentResult.addProperty("transactionResult", result == null ? "" : result);
			paymentResult.addProperty("paymentMethod", "ICC");
			paymentResult.addProperty("transactionId", requestId);
			return paymentResult;
		}
	}
}
