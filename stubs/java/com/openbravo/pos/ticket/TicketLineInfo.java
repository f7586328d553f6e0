// Stand-in for uniCenta oPOS's TicketLineInfo (the host program): only the members PosApps and the till call.
package com.openbravo.pos.ticket;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Properties;

public class TicketLineInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ProductInfoExt product;
	private final double multiply;
	private final double price;
	private final TaxInfo tax;
	private final Properties attributes;

	public TicketLineInfo(ProductInfoExt product, double multiply, double price, TaxInfo tax, Properties attributes) {
		this.product = product;
		this.multiply = multiply;
		this.price = price;
		this.tax = tax;
		this.attributes = attributes;
	}

	private double getTaxRate() {
		return tax == null ? 0.0 : tax.getRate();
	}

	// net unit price
	public double getPrice() {
		return price;
	}

	// gross unit price
	public double getPriceTax() {
		return price * (1.0 + getTaxRate());
	}

	// tax of the whole line
	public double getTax() {
		return price * multiply * getTaxRate();
	}

	// gross value of the whole line
	public double getValue() {
		return price * multiply * (1.0 + getTaxRate());
	}

	public String printName() {
		return product.getName();
	}

	public String printMultiply() {
		return new DecimalFormat("#.###").format(multiply);
	}
}
