package uk.co.gallenix.dao;

import java.util.List;

// The till's scripts and templates, kept in its resources table
public interface ResourceDao {

	/**
	 * The test expects enable and then disable to switch this between true and false.
	 */
	public Boolean isDigitalReceiptActivated();

	public Boolean enableDigitalReceipt();

	public Boolean disableDigitalReceipt();

	public Boolean updateButtonsResources();

	public List<String> getResources();
}
