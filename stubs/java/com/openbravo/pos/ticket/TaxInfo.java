// Stand-in for uniCenta oPOS's TaxInfo (the host program): the rate a ticket line is taxed at.
package com.openbravo.pos.ticket;

import java.io.Serializable;

public class TaxInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double rate;

	public TaxInfo(double rate) {
		this.rate = rate;
	}

	public double getRate() {
		return rate;
	}
}
