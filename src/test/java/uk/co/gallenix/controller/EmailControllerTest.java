/*
 * Opens the Email screen the way the dialog would, after storing login credentials. It waits until
 * the screen's loading overlay hides, then checks the subscription figures or a send's result.
 * closeTicket prepares a one-line ticket in AppContext, and send types a valid address and waits
 * for the send button to be enabled again.
 */
package uk.co.gallenix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.openbravo.pos.ticket.ProductInfoExt;
import com.openbravo.pos.ticket.TicketInfo;
import com.openbravo.pos.ticket.TicketLineInfo;

import java.io.File;
import java.util.Locale;

import javafx.scene.layout.BorderStroke;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

import uk.co.gallenix.TestTill;
import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.service.DefaultService;

// The Email screen as the posApps dialog shows it, against the receipts service's stand-in
class EmailControllerTest {

	/**
	 * Loading finishes in the background, so fields are only read once the overlay has gone.
	 * waitFor gives up silently after 20 seconds, leaving the assertions to fail.
	 */
	static EmailController show() throws Exception {
		EmailController email = TestTill.screen("Email");
		TestTill.waitFor(() -> !email.loadingOverlay.isVisible());
		return email;
	}

	@Test
	void showsTheShareOfTheSubscriptionSent() throws Exception {
		// A time-based suffix makes each run register a user it has not registered before.
		String address = "count" + System.nanoTime() + "@shop.example";
		DefaultService.registerUser("Count", "User", address, "pw", "SUBSCRIBER");
		TestTill.logIn(address, "pw");
		// One receipt is uploaded for the new user before the screen opens, so the counts shown
		// reflect one email sent.
		new DefaultService().uploadFile(File.createTempFile("receipt", ".png"), "jane@home.example", address, "x");

		EmailController email = show();
		assertEquals("99", email.maxEmails.getText());
		assertEquals(0.01, email.progressIndicator.getProgress(), 1e-9);
	}

	// A closed ticket of one coffee, with no receipt image yet
	static void closeTicket() {
		// This sets the default locale for the whole JVM, and it stays set for tests run after
		// this one.
		Locale.setDefault(Locale.UK);
		TicketInfo ticket = new TicketInfo();
		ProductInfoExt product = new ProductInfoExt();
		product.setName("Coffee");
		ticket.addLine(new TicketLineInfo(product, 1, 1.5, null, null));
		AppContext.ticketInfo = ticket;
		AppContext.RECEIPT_FILE.delete();
	}

	static void send(EmailController email) throws Exception {
		TestTill.onFx(() -> {
			email.emailAddress.setText("jane@home.example");
			email.sendEmail(null);
			return null;
		});
		// The button being enabled again is the sign that the send's background work has ended.
		TestTill.waitFor(() -> !email.sendEmail.isDisabled());
	}

	@Test
	void aUsedUpSubscriptionLetsTheReceiptBeSentAgain() throws Exception {
		TestTill.logIn("fay@shop.example", "letmein");
		closeTicket();

		EmailController email = show();
		// Styles are applied before the border is read, so the border set in response to the
		// invalid address is the one returned.
		BorderStroke border = TestTill.onFx(() -> {
			email.emailAddress.setText("not an address");
			email.sendEmail(null);
			email.emailAddress.applyCss();
			return email.emailAddress.getBorder().getStrokes().get(0);
		});
		assertEquals(Color.RED, border.getTopStroke());

		// The send then uses a valid address, and this test expects it to end with the no-response
		// message.
		send(email);
		assertEquals("Error! No Response", email.messageLabel.getText());
	}

	@Test
	void aRefusedLoginShowsNotOnlineAndAFailedSendComesBack() throws Exception {
		// Wrong credentials, so the screen's online lookups are refused.
		TestTill.logIn("sam@shop.example", "not the password");
		closeTicket();

		EmailController email = show();
		assertEquals("Not Online", email.subscriptionName.getText());
		assertEquals("Not Online", email.maxEmails.getText());

		send(email);
		assertEquals("Error! No Response", email.messageLabel.getText());
		// After the failed send, the progress indicator must be hidden again.
		assertFalse(email.sendProgress.isVisible());
	}
}
