package uk.co.gallenix.dao;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import uk.co.gallenix.TestTill;

class ResourceDaoJDBCTest {

	@Test
	void digitalReceiptsSwitchOnAndOff() {
		TestTill.useDatabase();
		ResourceDao resourceDao = new ResourceDaoJDBC();

		assertTrue(resourceDao.enableDigitalReceipt());
		assertTrue(resourceDao.isDigitalReceiptActivated());

		assertTrue(resourceDao.disableDigitalReceipt());
		assertFalse(resourceDao.isDigitalReceiptActivated());
	}
}
