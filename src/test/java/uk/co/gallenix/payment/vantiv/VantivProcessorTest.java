/*
 * Runs a sale and the matching refund through VantivProcessor.INSTANCE against a local terminal
 * service, with settings written once in configure. The refund is the same amount made negative,
 * and the reply message tells the two apart.
 */
package uk.co.gallenix.payment.vantiv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.gallenix.TestTill;
import uk.co.gallenix.common.AppContext;

// Against the Vantiv terminal's stand-in of stubs/services
class VantivProcessorTest {

	@BeforeAll
	static void configure() throws Exception {
		TestTill.logIn("sam@shop.example", "letmein");
		TestTill.setting("payment-terminal-address", "http://127.0.0.1:9102/spin/cgi.html");
		TestTill.setting("auth-key", "VT-AUTH-1");
		TestTill.setting("register-id", "VT-REG-1");
	}

	@Test
	void saleAndRefundGoThrough() {
		AppContext.cardPaymentAmount = 20.0;
		VantivProcessor.INSTANCE.processPayment();
		assertEquals("Approved", VantivProcessor.INSTANCE.getResponse().getMessage());

		AppContext.cardPaymentAmount = -20.0;
		VantivProcessor.INSTANCE.processPayment();
		assertEquals("Return Approved", VantivProcessor.INSTANCE.getResponse().getMessage());
	}
}
