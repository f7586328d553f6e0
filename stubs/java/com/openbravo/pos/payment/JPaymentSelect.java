// Stand-in for uniCenta oPOS's payment dialog (the host program).
package com.openbravo.pos.payment;

import javax.swing.JDialog;

public class JPaymentSelect extends JDialog {

	private static final long serialVersionUID = 1L;
}
