// Stand-in for uniCenta oPOS's main window (the host program).
package com.openbravo.pos.forms;

import javax.swing.JFrame;

public class JRootFrame extends JFrame {

	private static final long serialVersionUID = 1L;
}
