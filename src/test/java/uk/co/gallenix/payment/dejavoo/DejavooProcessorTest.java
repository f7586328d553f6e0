/*
 * Drives DejavooProcessor.INSTANCE against a local terminal service: each test puts the amount in
 * AppContext.cardPaymentAmount, calls processPayment and reads getResponse. The settings configure
 * writes once are shared by every test, so a test that changes one restores it in finally.
 */
package uk.co.gallenix.payment.dejavoo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.gallenix.TestTill;
import uk.co.gallenix.common.AppContext;

// Against the Dejavoo terminal's stand-in of stubs/services
class DejavooProcessorTest {

	@BeforeAll
	static void configure() throws Exception {
		TestTill.logIn("sam@shop.example", "letmein");
		TestTill.setting("payment-terminal-address", "http://127.0.0.1:9101/spin/cgi.html");
		TestTill.setting("auth-key", "DV-AUTH-1");
		TestTill.setting("register-id", "DV-REG-1");
	}

	/**
	 * processPayment must return only once the exchange has ended, because getPaymentComplete is
	 * asserted straight after it.
	 */
	static DejavooResponse pay(double amount) {
		AppContext.cardPaymentAmount = amount;
		DejavooProcessor.INSTANCE.processPayment();
		assertTrue(DejavooProcessor.INSTANCE.getPaymentComplete());
		return DejavooProcessor.INSTANCE.getResponse();
	}

	@Test
	void saleIsApproved() {
		DejavooResponse response = pay(12.5);
		assertEquals("0", response.getSuccess());
		assertEquals("Approved", response.getMessage());
		assertEquals("4242", response.getCardNumber());
	}

	@Test
	void declinedSaleIsReported() {
		DejavooResponse response = pay(5.13);
		assertEquals("1", response.getSuccess());
		assertEquals("DECLINED", response.getMessage());
	}

	@Test
	void settingsChangedOnTheConfigScreenAreUsed() throws Exception {
		// Each pay call uses the auth-key set at that moment: the old key is refused and the
		// restored one is approved.
		TestTill.setting("auth-key", "DV-AUTH-OLD");
		try {
			assertEquals("Invalid AuthKey or RegisterId", pay(12.5).getMessage());
		} finally {
			TestTill.setting("auth-key", "DV-AUTH-1");
		}
		assertEquals("Approved", pay(12.5).getMessage());
	}

	@Test
	void anUnreachableTerminalIsShown() throws Exception {
		AppContext.cardPaymentAmount = 12.5;
		// The address is set to one the test expects to refuse connections, and the Dejavoo
		// screen's label must then report the connection error.
		TestTill.setting("payment-terminal-address", "http://127.0.0.1:9/spin/cgi.html");
		try {
			DejavooContoller dejavoo = TestTill.screen("Dejavoo");
			TestTill.waitFor(() -> dejavoo.label.getText().startsWith("Error"));
			assertTrue(dejavoo.label.getText().startsWith("Error connecting to terminal"));
		} finally {
			TestTill.setting("payment-terminal-address", "http://127.0.0.1:9101/spin/cgi.html");
		}
	}

	@Test
	void refundGoesThroughAsAReturn() {
		// A negative amount goes out as a return, which the terminal answers with "Return
		// Approved".
		DejavooResponse response = pay(-4.0);
		assertEquals("0", response.getSuccess());
		assertEquals("Return Approved", response.getMessage());
	}
}
