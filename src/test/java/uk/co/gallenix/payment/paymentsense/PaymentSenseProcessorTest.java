/*
 * Runs PaymentSenseProcessor as a thread against a local terminal service and follows the sale
 * through static AppContext fields: P_S_PDQ_STATUS for its stage, paymentResult for the outcome
 * and paymentComplete for the end. Tests start a sale, await a stage, answer it with
 * verifySignature or cancelTransaction, then join the thread.
 */
package uk.co.gallenix.payment.paymentsense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uk.co.gallenix.TestTill;
import uk.co.gallenix.common.AppContext;

// Against the PaymentSense terminal's stand-in of stubs/services, with AppContext as PosApps.init sets it
class PaymentSenseProcessorTest {

	@BeforeEach
	void configure() throws Exception {
		TestTill.logIn("sam@shop.example", "letmein");
		TestTill.setting("ps-payment-terminal-address", "http://127.0.0.1:9103");
		TestTill.setting("ps-auth-key", "PS-AUTH-1");
		TestTill.setting("ps-register-id", "PS-TID-1");
		// Without this reset, a result left by the previous test would satisfy the next test's
		// checks.
		AppContext.paymentComplete = false;
		AppContext.paymentResult = null;
	}

	static PaymentSenseProcessor start(double amount) {
		AppContext.cardPaymentAmount = amount;
		PaymentSenseProcessor processor = new PaymentSenseProcessor();
		// start returns at once, and the sale goes on in the processor's own thread.
		processor.start();
		return processor;
	}

	/**
	 * Polls at most 100 times, 100 ms apart, so about ten seconds, then asserts so that a timeout
	 * fails the test.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void saleCompletes() throws Exception {
		start(12.5).join(20000);
		assertTrue(AppContext.paymentComplete);
		assertEquals("SUCCESSFUL", AppContext.paymentResult.getTransactionResult());
		assertEquals("TRANSACTION_FINISHED", AppContext.P_S_PDQ_STATUS);
	}

	@Test
	void rejectedSignatureVoidsTheSale() throws Exception {
		PaymentSenseProcessor processor = start(150.0);
		await(() -> "SIGNATURE_VERIFICATION".equals(AppContext.P_S_PDQ_STATUS));
		processor.verifySignature(false);
		processor.join(20000);
		assertEquals("VOID", AppContext.paymentResult.getTransactionResult());
	}

	@Test
	void aFailedPollDoesNotEndTheSale() throws Exception {
		PaymentSenseProcessor processor = start(150.0);
		await(() -> "SIGNATURE_VERIFICATION".equals(AppContext.P_S_PDQ_STATUS));
		// A wrong key makes the next poll fail without ending the sale, and restoring the key lets
		// polling resume.
		TestTill.setting("ps-auth-key", "WRONG");
		await(() -> AppContext.P_S_PDQ_STATUS.startsWith("Problem communicating"));
		TestTill.setting("ps-auth-key", "PS-AUTH-1");
		await(() -> "SIGNATURE_VERIFICATION".equals(AppContext.P_S_PDQ_STATUS));
		processor.verifySignature(true);
		processor.join(20000);
		assertEquals("SUCCESSFUL", AppContext.paymentResult.getTransactionResult());
	}

	// The till's next ticket opens PaymentSense again in the same JVM
	@Test
	void aSecondPaymentAsksItsOwnSignature() throws Exception {
		start(12.5).join(20000);
		AppContext.cardPaymentAmount = 150.0;
		// After one finished sale, a new 150.0 sale must still reach the signature question; the
		// click is fired on the JavaFX thread through onFx.
		PaymentSenseController screen = TestTill.screen("PaymentSense");
		TestTill.waitFor(() -> screen.questionYes.isVisible());
		assertTrue(screen.questionYes.isVisible());
		TestTill.onFx(() -> {
			screen.questionYes.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, false, false, true, null));
			return null;
		});
		TestTill.waitFor(() -> "SUCCESSFUL".equals(screen.label.getText()));
		assertEquals("SUCCESSFUL", screen.label.getText());
	}

	@Test
	void timedOutSaleWaitsForTheAnswer() throws Exception {
		PaymentSenseProcessor processor = start(4.99);
		// TIMED_OUT keeps the thread alive; writing SUCCESSFUL into the shared result is expected
		// to let it finish.
		await(() -> AppContext.paymentResult != null && "TIMED_OUT".equals(AppContext.paymentResult.getTransactionResult()));
		assertTrue(processor.isAlive());
		AppContext.paymentResult.setTransactionResult("SUCCESSFUL");
		processor.join(20000);
		assertTrue(AppContext.paymentComplete);
	}

	@Test
	void cancelledSaleEnds() throws Exception {
		PaymentSenseProcessor processor = start(30.0);
		await(() -> "PRESENT_CARD".equals(AppContext.P_S_PDQ_STATUS));
		processor.cancelTransaction();
		processor.join(20000);
		assertEquals("CANCELLED", AppContext.paymentResult.getTransactionResult());
	}

	@Test
	void wrongKeyGivesTheConnectionMessage() throws Exception {
		TestTill.setting("ps-auth-key", "WRONG");
		PaymentSenseProcessor processor = start(12.5);
		processor.join(20000);
		// A refused key ends the sale with the processor's CONNECTION_EXCEPTION text as the
		// transaction result.
		assertEquals(processor.getCONNECTION_EXCEPTION(), AppContext.paymentResult.getTransactionResult());
	}

	@Test
	void endOfDayNeedsTheTerminal() throws Exception {
		// endOfDay gives null when the terminal cannot be reached; configure puts the address back
		// before the next test.
		assertNotNull(new PaymentSenseProcessor().endOfDay());
		TestTill.setting("ps-payment-terminal-address", "http://127.0.0.1:9");
		assertNull(new PaymentSenseProcessor().endOfDay());
	}
}
