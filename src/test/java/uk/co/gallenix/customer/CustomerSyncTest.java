/*
 * Checks that changes another device makes through the customer API reach the till's customers
 * table once PosApps starts the sync thread. The test seeds the till with two customers, replays
 * the other device's create, update and delete calls, then starts the sync through init. It polls
 * until the delete shows up, and finally checks that the customer API no longer lists this run's
 * customers as pending for the till.
 */
package uk.co.gallenix.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.openbravo.pos.ticket.TicketInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import uk.co.gallenix.PosApps;
import uk.co.gallenix.TestTill;
import uk.co.gallenix.customer.inbound.CustomerServiceInbound;
import uk.co.gallenix.domain.Customer;

// The till's customers follow the changes another device makes through the customer API's stand-in
class CustomerSyncTest {

	static final String API = "https://dev.receipts-portal.example/customer";

	@Test
	void createdUpdatedAndDeletedCustomersReachTheTill() throws Exception {
		TestTill.logIn("sam@shop.example", "letmein");
		TestTill.setting("customer-api", "true");
		TestTill.useDatabase();
		CustomerDao customerDao = new CustomerDaoJDBC();
		// A per-run suffix keeps this run's customers apart from earlier runs sharing the
		// database.
		String run = String.valueOf(System.nanoTime());
		String created = "created" + run + "@home.example";
		String updated = "updated" + run + "@home.example";
		String deleted = "deleted" + run + "@home.example";
		// the till already has the customers that the phone updates and deletes
		customerDao.createCustomer(new Customer(updated, "Old", "Name", updated, List.of()));
		customerDao.createCustomer(new Customer(deleted, "Gone", "Soon", deleted, List.of()));

		// Sends, as the other device, a create for a new customer, a create then an update for the
		// second, and a create then a delete for the third.
		api("POST", "", customer(created, "Ann"));
		api("POST", "", customer(updated, "Old"));
		api("PUT", "", customer(updated, "Bea"));
		api("POST", "", customer(deleted, "Gone"));
		api("DELETE", "&email=" + deleted, null);

		TestTill.logIn("sam@shop.example", "letmein");
		// init is called twice to show that only one sync thread starts. startCustomerSync does
		// nothing once its static thread exists.
		new PosApps().init(new TicketInfo(), TestTill.DB_URL, "unicenta", "unicenta", null, "Email");
		new PosApps().init(new TicketInfo(), TestTill.DB_URL, "unicenta", "unicenta", null, "Email");
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("customer-sync")).count());

		// The delete is the other device's last change, so the test waits for it, up to about 10
		// seconds.
		for (int i = 0; i < 100 && customerDao.getCustomerByEmail(deleted) != null; i++) {
			Thread.sleep(100);
		}
		assertEquals("Ann", customerDao.getCustomerByEmail(created).getFirstname());
		assertEquals("Bea", customerDao.getCustomerByEmail(updated).getFirstname());
		try (Connection conn = DriverManager.getConnection(TestTill.DB_URL, "unicenta", "unicenta")) {
			ResultSet name = conn.createStatement().executeQuery("SELECT NAME FROM customers WHERE EMAIL = '" + updated + "'");
			name.next();
			// The till's NAME column is expected to hold the first and last names joined by a
			// space.
			assertEquals("Bea Lee", name.getString(1));
		}
		assertNull(customerDao.getCustomerByEmail(deleted));

		// the till's echoes told the API that it saw each change
		String device = InetAddress.getLocalHost().getHostName();
		// Gives the sync time to report back before the API is asked what is still pending.
		Thread.sleep(1000);
		assertTrue(new CustomerServiceInbound(device).getCustomerUpdates(device).stream()
				.noneMatch(customer -> customer.getEmailAddress().endsWith(run + "@home.example")));
	}

	/**
	 * Builds the JSON body by plain concatenation, with no devices field.
	 */
	static String customer(String email, String firstName) {
		return "{\"userName\": \"" + email + "\", \"firstName\": \"" + firstName + "\", \"lastName\": \"Lee\", \"emailAddress\": \"" + email + "\"}";
	}

	// A change made by another device, the phone
	static void api(String method, String query, String body) throws Exception {
		// The query names the sending device, so these changes are attributed to the other device
		// and not to the till.
		HttpURLConnection connection = (HttpURLConnection) new URL(API + "?device=phone" + query).openConnection();
		connection.setRequestMethod(method);
		// Basic authentication with the same account that logIn stores.
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("sam@shop.example:letmein".getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Every call must be accepted with HTTP 200, or the test fails at the call that was
		// refused.
		assertEquals(200, connection.getResponseCode());
	}
}
