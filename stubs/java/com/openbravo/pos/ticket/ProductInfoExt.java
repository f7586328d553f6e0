// Stand-in for uniCenta oPOS's ProductInfoExt (the host program): only the members PosApps calls.
package com.openbravo.pos.ticket;

import java.io.Serializable;

public class ProductInfoExt implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String reference;
	private String code;
	private String name;
	private double priceBuy;
	private double priceSell;
	private String categoryID;
	private String taxCategoryID;
	private boolean com;
	private boolean scale;

	public void setID(String id) {
		this.id = id;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPriceBuy(double priceBuy) {
		this.priceBuy = priceBuy;
	}

	public double getPriceSell() {
		return priceSell;
	}

	public void setPriceSell(double priceSell) {
		this.priceSell = priceSell;
	}

	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}

	public void setTaxCategoryID(String taxCategoryID) {
		this.taxCategoryID = taxCategoryID;
	}

	public void setCom(boolean com) {
		this.com = com;
	}

	public void setScale(boolean scale) {
		this.scale = scale;
	}
}
