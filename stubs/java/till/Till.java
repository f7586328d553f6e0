// Stand-in for the host program's part (uniCenta oPOS, the till): it makes the root window and a ticket from a
// ticket file, then calls PosApps.init as the till's Ticket.Close script does.
// Ticket file: a line `name,quantity,price,taxRate` per ticket line, and an optional `customer,firstName,lastName,email`.
package till;

import com.openbravo.pos.customers.CustomerInfoExt;
import com.openbravo.pos.forms.JRootFrame;
import com.openbravo.pos.ticket.ProductInfoExt;
import com.openbravo.pos.ticket.TaxInfo;
import com.openbravo.pos.ticket.TicketInfo;
import com.openbravo.pos.ticket.TicketLineInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import uk.co.gallenix.PosApps;

public class Till {

	static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/unicentaopos";
	static final String DB_USER = "unicenta";
	static final String DB_PASSWORD = "unicenta";

	public static void main(String[] args) throws Exception {
		TicketInfo ticket = new TicketInfo();
		for (String line : Files.readAllLines(Paths.get(args[1]))) {
			String[] field = line.split(",");
			if (field[0].equals("customer")) {
				CustomerInfoExt customer = new CustomerInfoExt(field[3]);
				customer.setFirstname(field[1]);
				customer.setLastname(field[2]);
				customer.setCemail(field[3]);
				ticket.setCustomer(customer);
			} else if (field.length == 4) {
				ProductInfoExt product = new ProductInfoExt();
				product.setName(field[0]);
				ticket.addLine(new TicketLineInfo(product, Double.parseDouble(field[1]), Double.parseDouble(field[2]),
						new TaxInfo(Double.parseDouble(field[3])), new Properties()));
			}
		}

		JRootFrame frame = new JRootFrame();
		frame.setTitle("uniCenta oPOS");
		frame.setSize(1024, 768);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);

		SwingUtilities.invokeLater(() -> new PosApps().init(ticket, DB_URL, DB_USER, DB_PASSWORD, frame, args[0]));
	}
}
