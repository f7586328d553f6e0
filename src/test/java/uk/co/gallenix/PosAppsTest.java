/*
 * Checks that PosApps.init replaces the previous ticket's leftovers with the new ticket's values
 * and opens the dialog. The test first plants a receipt file and a finished payment result, then
 * calls init with a refund ticket that has a customer. It asserts the copied values, the reset
 * payment state, the deleted receipt, and a visible dialog.
 */
package uk.co.gallenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.openbravo.pos.customers.CustomerInfoExt;
import com.openbravo.pos.ticket.ProductInfoExt;
import com.openbravo.pos.ticket.TicketInfo;
import com.openbravo.pos.ticket.TicketLineInfo;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.payment.paymentsense.PaymentResult;

class PosAppsTest {

	@Test
	void initStartsEachTicketAfreshAndShowsTheDialog() throws Exception {
		// The receipt file and payment flags are staged as if a previous ticket had just been
		// paid, so the resets below have something to undo.
		AppContext.RECEIPT_FILE.getParentFile().mkdirs();
		AppContext.RECEIPT_FILE.createNewFile();
		AppContext.paymentComplete = true;
		AppContext.paymentResult = new PaymentResult(Arrays.asList(), "", "", "SUCCESSFUL", "", "");

		TicketInfo refund = new TicketInfo();
		ProductInfoExt product = new ProductInfoExt();
		product.setName("Coffee");
		// A quantity of -2 at 1.5 with no tax makes the ticket total -3.0, the amount asserted
		// below.
		refund.addLine(new TicketLineInfo(product, -2, 1.5, null, null));
		CustomerInfoExt customer = new CustomerInfoExt("c1");
		customer.setCemail("jane@home.example");
		refund.setCustomer(customer);

		// A null parent window is passed, as the test has no till frame.
		new PosApps().init(refund, "jdbc:mariadb://127.0.0.1:3306/unicentaopos", "unicenta", "unicenta", null, "Email");

		assertEquals(-3.0, AppContext.cardPaymentAmount, 0.001);
		assertEquals("jane@home.example", AppContext.customerEmail);
		assertEquals("Email", AppContext.getInitScreen());
		assertFalse(AppContext.paymentComplete);
		assertNull(AppContext.paymentResult);
		assertFalse(AppContext.RECEIPT_FILE.exists());
		// Looks among all open AWT windows for a shown dialog with the given title.
		assertTrue(Arrays.stream(Window.getWindows())
				.anyMatch(window -> window instanceof JDialog && "posApps".equals(((JDialog) window).getTitle()) && window.isVisible()));
	}
}
