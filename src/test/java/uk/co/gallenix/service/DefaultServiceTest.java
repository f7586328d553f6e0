/*
 * Exercises DefaultService's calls to the receipts service: login, registration, receipt upload
 * with its emailed count, products, baskets and the client update. The database and login are set
 * up once for all tests, so a test that logs in as another user switches back in finally. Layaway
 * checks read the till database directly over JDBC, using AppContext's connection settings.
 */
package uk.co.gallenix.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.openbravo.pos.ticket.TicketInfo;

import java.io.File;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.jar.JarInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.gallenix.TestTill;
import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.customer.CustomerDaoJDBC;
import uk.co.gallenix.domain.ClientApplication;
import uk.co.gallenix.domain.Product;
import uk.co.gallenix.domain.ReceiptProduct;
import uk.co.gallenix.domain.Subscription;
import uk.co.gallenix.domain.SystemUser;

// The receipts service's jobs against the stand-in of stubs/services; the seeded user is sam@shop.example
class DefaultServiceTest {

	static final String SAM = "sam@shop.example";
	static final String PASSWORD = "letmein";

	@BeforeAll
	static void logIn() {
		TestTill.useDatabase();
		TestTill.logIn(SAM, PASSWORD);
	}

	@Test
	void loginNeedsTheRightPassword() {
		// loginUser answers null for a wrong password rather than throwing.
		assertNull(DefaultService.loginUser(SAM, "wrong"));
		SystemUser systemUser = DefaultService.loginUser(SAM, PASSWORD);
		assertEquals(SAM, systemUser.getEmailAddress());
		assertEquals(1, DefaultService.getSubscriptions(systemUser.getId()).size());
	}

	@Test
	void registersANewAddressOnce() {
		// A nanoTime suffix gives each run a fresh address, so the first registration is the one
		// that gets 200.
		String address = "new" + System.nanoTime() + "@shop.example";
		assertEquals(200, DefaultService.registerUser("New", "User", address, "pw", "SUBSCRIBER").getStatus());
		assertEquals(409, DefaultService.registerUser("New", "User", address, "pw", "SUBSCRIBER").getStatus());
		assertNotNull(DefaultService.loginUser(address, "pw"));
	}

	@Test
	void emailedReceiptIsStoredAndCountedAndAFailedUploadHasNoId() throws Exception {
		String address = "mail" + System.nanoTime() + "@shop.example";
		DefaultService.registerUser("Mail", "User", address, "pw", "SUBSCRIBER");
		TestTill.logIn(address, "pw");
		try {
			File image = File.createTempFile("receipt", ".png");
			DefaultService defaultService = new DefaultService();
			// uploadFile returns the receipt id; the lines carry it in receiptEmailId, which ties
			// them to the upload.
			String receiptId = defaultService.uploadFile(image, "jane@home.example", address, "x");
			ReceiptProduct line = new ReceiptProduct();
			line.setName("Coffee");
			line.setReceiptEmailId(receiptId);
			// saveReceiptProducts returns the number of lines saved, as a string.
			assertEquals("1", defaultService.saveReceiptProducts(List.of(line)));

			Subscription subscription = DefaultService.getSubscription(address, "pw");
			// One upload on a fresh subscription counts exactly one email.
			assertEquals(1, subscription.getEmailsSent());
			// A file that does not exist gives null, not an empty id.
			assertNull(defaultService.uploadFile(new File(image.getPath() + ".missing"), "jane@home.example", address, "x"));
		} finally {
			TestTill.logIn(SAM, PASSWORD);
		}
	}

	@Test
	void aUsedUpSubscriptionSendsNoReceipt() throws Exception {
		// This user's subscription is expected to have no emails left, so the upload yields an
		// empty id and the count stays the same.
		TestTill.logIn("fay@shop.example", PASSWORD);
		try {
			int sent = DefaultService.getSubscription("fay@shop.example", PASSWORD).getEmailsSent();
			File image = File.createTempFile("receipt", ".png");
			DefaultService defaultService = new DefaultService();
			String receiptId = defaultService.uploadFile(image, "jane@home.example", "fay@shop.example", "x");
			assertEquals("", receiptId);
			ReceiptProduct line = new ReceiptProduct();
			line.setReceiptEmailId(receiptId);
			// Lines carrying the empty id are still sent, and they must not change the count.
			defaultService.saveReceiptProducts(List.of(line));
			assertEquals(sent, DefaultService.getSubscription("fay@shop.example", PASSWORD).getEmailsSent());
		} finally {
			TestTill.logIn(SAM, PASSWORD);
		}
	}

	@Test
	void productsComeFromTheService() {
		Collection<Product> products = new DefaultService().getAllProducts();
		assertTrue(products.stream().anyMatch(product -> "Coffee".equals(product.getName())));
	}

	@Test
	void remoteBasketsBecomeLayaways() throws Exception {
		String name = "Ada Lovelace [B-1001]";
		// Counting before and after shows that getBasket adds one layaway under this name per
		// call, so the test holds however often it has run.
		int before = layaways(name);
		new DefaultService().getBasket();
		assertEquals(before + 1, layaways(name));
		// getBasket also stores the basket's customer, which is looked up here by id.
		assertEquals("ada@home.example", new CustomerDaoJDBC().getCustomerById("7").getCemail());

		try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword)) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT CONTENT FROM sharedtickets WHERE NAME = '" + name + "'");
			rs.next();
			// The ticket is stored as a Java-serialized TicketInfo in CONTENT; its total, the sum
			// of the lines' tax-inclusive values, is checked with a 0.001 tolerance.
			TicketInfo layaway = (TicketInfo) new ObjectInputStream(rs.getBinaryStream(1)).readObject();
			assertEquals(2, layaway.getLines().size());
			assertEquals(5.25, layaway.getTotal(), 0.001);
		}
	}

	@Test
	void newerClientIsDownloaded() throws Exception {
		DefaultService defaultService = new DefaultService();
		ClientApplication clientApplication = defaultService.getClientApplication();
		// The downloaded stream is read as a jar, and its manifest's Implementation-Version must
		// match the version the service reports.
		try (JarInputStream jar = new JarInputStream(defaultService.downloadClientApplication())) {
			assertEquals(clientApplication.getAppVersion(),
					jar.getManifest().getMainAttributes().getValue("Implementation-Version"));
		}
	}

	/**
	 * Counts the sharedtickets rows with this name through a prepared statement; the connection
	 * closes at the end of the try block.
	 */
	static int layaways(String name) throws Exception {
		try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword)) {
			PreparedStatement pstmt = conn.prepareStatement("SELECT COUNT(*) FROM sharedtickets WHERE NAME = ?");
			pstmt.setString(1, name);
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}
}
