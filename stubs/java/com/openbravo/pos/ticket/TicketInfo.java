// Stand-in for uniCenta oPOS's TicketInfo (the host program): only the members PosApps and the till call.
package com.openbravo.pos.ticket;

import com.openbravo.pos.customers.CustomerInfoExt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TicketInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<TicketLineInfo> lines = new ArrayList<TicketLineInfo>();
	private CustomerInfoExt customer;

	public void addLine(TicketLineInfo line) {
		lines.add(line);
	}

	public List<TicketLineInfo> getLines() {
		return lines;
	}

	public CustomerInfoExt getCustomer() {
		return customer;
	}

	public void setCustomer(CustomerInfoExt customer) {
		this.customer = customer;
	}

	public double getTotal() {
		double total = 0.0;
		for (TicketLineInfo line : lines) {
			total += line.getValue();
		}
		return total;
	}
}
