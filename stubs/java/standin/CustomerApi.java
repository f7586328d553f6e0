// Stand-in for the customer API (dev. and api.receipts-portal.example/customer), part of the stand-in server.
// It keeps the customers and, for each, which devices have seen its latest change: GET ?device=D answers the
// customers whose latest change D has not seen; POST (created), PUT (updated) and DELETE ?email= (deleted)
// with ?device=D make a change as D's, seen by D and pending for every other device. A request that repeats
// the latest change, as a device's echo of what it applied does, only marks it seen by that device.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomerApi {

	static final String[] FIELDS = {"userName", "firstName", "lastName", "emailAddress"};

	final Map<String, JsonObject> customers = new LinkedHashMap<String, JsonObject>();

	StandInServer.Reply handle(String method, Map<String, String> query, byte[] body) {
		String device = query.get("device");
		if (device == null) {
			return new StandInServer.Reply(400, "text/plain", "No device");
		}
		if (method.equals("GET")) {
			JsonArray pending = new JsonArray();
			for (JsonObject customer : customers.values()) {
				if (!customer.getAsJsonArray("seenBy").contains(new JsonPrimitive(device))) {
					JsonObject update = customer.deepCopy();
					update.remove("seenBy");
					pending.add(update);
				}
			}
			return new StandInServer.Reply(200, "application/json", pending.toString()).note(pending.size() + " pending for " + device);
		}
		JsonObject change;
		String event;
		if (method.equals("DELETE")) {
			change = customers.get(query.get("email"));
			event = "deleted";
		} else {
			change = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			event = method.equals("POST") ? "created" : "updated";
		}
		if (change == null || !change.has("emailAddress")) {
			return new StandInServer.Reply(404, "text/plain", "No such customer");
		}
		String email = change.get("emailAddress").getAsString();
		JsonObject customer = customers.get(email);
		if (customer != null && latestEvent(customer).equals(event) && sameFields(customer, change)) {
			customer.getAsJsonArray("seenBy").add(device);
			return new StandInServer.Reply(200, "text/plain", "OK").note(email + " " + event + ", seen by " + customer.get("seenBy"));
		}
		JsonObject stored = new JsonObject();
		for (String field : FIELDS) {
			stored.add(field, change.get(field));
		}
		JsonArray devices = customer == null ? new JsonArray() : customer.getAsJsonArray("devices");
		JsonObject deviceEvent = new JsonObject();
		deviceEvent.addProperty("device", device);
		deviceEvent.addProperty("event", event);
		devices.add(deviceEvent);
		stored.add("devices", devices);
		JsonArray seenBy = new JsonArray();
		seenBy.add(device);
		stored.add("seenBy", seenBy);
		customers.put(email, stored);
		return new StandInServer.Reply(200, "text/plain", "OK").note(email + " " + event + " by " + device);
	}

	static String latestEvent(JsonObject customer) {
		JsonArray devices = customer.getAsJsonArray("devices");
		return devices.get(devices.size() - 1).getAsJsonObject().get("event").getAsString();
	}

	static boolean sameFields(JsonObject customer, JsonObject change) {
		for (String field : FIELDS) {
			JsonElement value = change.get(field);
			if (value != null && !value.equals(customer.get(field))) {
				return false;
			}
		}
		return true;
	}
}
