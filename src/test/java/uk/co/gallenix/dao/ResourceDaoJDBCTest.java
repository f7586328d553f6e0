/*
 * Runs ResourceDaoJDBC and CustomerDaoJDBC against the till's database. It checks that the digital
 * receipt switch turns on and off, and that repeated DAO calls do not leave connections open.
 */
package uk.co.gallenix.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import uk.co.gallenix.TestTill;
import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.customer.CustomerDao;
import uk.co.gallenix.customer.CustomerDaoJDBC;
import uk.co.gallenix.domain.Customer;

class ResourceDaoJDBCTest {

	@Test
	void digitalReceiptsSwitchOnAndOff() {
		TestTill.useDatabase();
		ResourceDao resourceDao = new ResourceDaoJDBC();

		// Enabling must report success and then read back as active. Disabling must do the same in
		// reverse.
		assertTrue(resourceDao.enableDigitalReceipt());
		assertTrue(resourceDao.isDigitalReceiptActivated());

		assertTrue(resourceDao.disableDigitalReceipt());
		assertFalse(resourceDao.isDigitalReceiptActivated());
	}

	/**
	 * Reads the server's Threads_connected status. Column 2 holds the count, which includes this
	 * query's own connection.
	 */
	static int connections() throws Exception {
		try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword)) {
			ResultSet rs = conn.createStatement().executeQuery("SHOW STATUS LIKE 'Threads_connected'");
			rs.next();
			return rs.getInt(2);
		}
	}

	// The till's database and customer calls leave no connection open
	@Test
	void eachCallClosesItsConnection() throws Exception {
		TestTill.useDatabase();
		ResourceDao resourceDao = new ResourceDaoJDBC();
		CustomerDao customerDao = new CustomerDaoJDBC();
		String email = "closed@home.example";
		// Both readings include their own query connection, so that one connection cancels out in
		// the difference.
		int before = connections();
		// Four passes of five DAO calls each. If every call leaked, the count would rise by about
		// 20. Deleting at the end of each pass lets the next pass create the same email again.
		for (int i = 0; i < 4; i++) {
			assertTrue(resourceDao.getResources().isEmpty());
			assertTrue(customerDao.createCustomer(new Customer(email, "Cy", "Lee", email, List.of())));
			assertTrue(customerDao.updateCustomer(new Customer(email, "Cyd", "Lee", email, List.of())));
			assertEquals("Cyd", customerDao.getCustomerByEmail(email).getFirstname());
			assertTrue(customerDao.deleteCustomer(email));
		}
		// A margin below 4 allows for other clients connecting in the meantime, while still
		// catching even one leaked call per pass.
		assertTrue(connections() - before < 4);
	}
}
