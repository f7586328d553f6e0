// Stand-in for uniCenta oPOS's CustomerInfoExt (the host program): only the members PosApps and the till call.
package com.openbravo.pos.customers;

import java.io.Serializable;

public class CustomerInfoExt implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private String firstname;
	private String lastname;
	private String cemail;

	public CustomerInfoExt(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getCemail() {
		return cemail;
	}

	public void setCemail(String cemail) {
		this.cemail = cemail;
	}
}
