package uk.co.gallenix;

import com.openbravo.pos.ticket.TicketInfo;

import java.awt.Window;
import java.net.InetAddress;
import java.net.UnknownHostException;

import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.ScreenUtil;
import uk.co.gallenix.controller.PosAppsProperties;
import uk.co.gallenix.customer.inbound.CustomerServiceInbound;

// The start: uniCenta's Ticket.Close script hands each closed ticket to init
public class PosApps {

	// keeps the till's customers in step with the customer API, once per process
	private static Thread customerSync;

	/**
	 * Runs for every closed ticket and fills AppContext before the GUI is shown, since the screens
	 * read from it.
	 */
	public void init(TicketInfo ticket, String dbURL, String dbUser, String dbPassword, Window rootWindow, String screen) {
		AppContext.ticketInfo = ticket;
		AppContext.dbURL = dbURL;
		AppContext.dbUser = dbUser;
		AppContext.dbPassword = dbPassword;
		AppContext.initScreen = screen;
		// A refund gives a negative amount: two coffees returned at 1.5 give -3.0.
		AppContext.cardPaymentAmount = ticket.getTotal();
		AppContext.customerEmail = ticket.getCustomer() == null ? null : ticket.getCustomer().getCemail();

		// each ticket starts afresh: no payment result and no receipt image of the last one
		AppContext.paymentComplete = false;
		AppContext.paymentResult = null;
		AppContext.RECEIPT_FILE.delete();

		// Only the first ticket with the customer API enabled starts the sync thread.
		startCustomerSync();
		new ScreenUtil().initAndShowGUI(rootWindow);
	}

	/**
	 * Synchronized so that two tickets closed at once cannot start two sync threads.
	 */
	private static synchronized void startCustomerSync() {
		if (customerSync == null && PosAppsProperties.isCustomerApiEnabled()) {
			try {
				customerSync = new Thread(new CustomerServiceInbound(InetAddress.getLocalHost().getHostName()), "customer-sync");
				// A daemon thread, so it does not keep the JVM from exiting.
				customerSync.setDaemon(true);
				customerSync.start();
			} catch (UnknownHostException e) {
				// customerSync stays null, so the next ticket tries again.
				System.err.println("Customer sync not started: " + e);
			}
		}
	}
}
