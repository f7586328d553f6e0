/*
 * Static fields that carry one closed ticket's data from PosApps.init to the screens, plus the
 * state of the payment in progress. Nothing guards them against concurrent access. Each
 * PosApps.init call overwrites the ticket, database and email fields and resets the payment
 * fields. Later screens read them directly or through the two getters.
 */
package uk.co.gallenix.common;

import com.openbravo.pos.ticket.TicketInfo;

import java.io.File;

import uk.co.gallenix.payment.paymentsense.PaymentResult;

// What PosApps.init hands on to the screens, and the state of the running payment
public class AppContext {

	/**
	 * The image is kept in the user's home directory. Utilities.printTicket overwrites it on each
	 * call, and PosApps.init deletes it so that a new ticket never reuses the previous ticket's
	 * receipt.
	 */
	public static final File RECEIPT_FILE = new File(System.getProperty("user.home") + "/receipt.png");

	public static String initScreen;
	public static TicketInfo ticketInfo;
	public static String dbURL;
	public static String dbUser;
	public static String dbPassword;
	public static String customerEmail;
	public static String systemUserEmail;

	/**
	 * PosApps.init sets this from the ticket total, so a refund ticket gives a negative amount.
	 */
	public static double cardPaymentAmount;
	public static boolean paymentComplete;
	public static PaymentResult paymentResult;
	public static String P_S_PDQ_STATUS;

	public static String getInitScreen() {
		return initScreen;
	}

	public static TicketInfo getTicketInfo() {
		return ticketInfo;
	}

	public static void setSystemUserEmail(String systemUserEmail) {
		AppContext.systemUserEmail = systemUserEmail;
	}
}
