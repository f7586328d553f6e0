package uk.co.gallenix;

import com.openbravo.pos.ticket.TicketInfo;

import java.awt.Window;

import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.ScreenUtil;

// The start: uniCenta's Ticket.Close script hands each closed ticket to init
public class PosApps {

	public void init(TicketInfo ticket, String dbURL, String dbUser, String dbPassword, Window rootWindow, String screen) {
		AppContext.ticketInfo = ticket;
		AppContext.dbURL = dbURL;
		AppContext.dbUser = dbUser;
		AppContext.dbPassword = dbPassword;
		AppContext.initScreen = screen;
		AppContext.cardPaymentAmount = ticket.getTotal();
		AppContext.customerEmail = ticket.getCustomer() == null ? null : ticket.getCustomer().getCemail();

		// each ticket starts afresh: no payment result and no receipt image of the last one
		AppContext.paymentComplete = false;
		AppContext.paymentResult = null;
		AppContext.RECEIPT_FILE.delete();

		new ScreenUtil().initAndShowGUI(rootWindow);
	}
}
