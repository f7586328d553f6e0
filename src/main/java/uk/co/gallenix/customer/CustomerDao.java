/*
 * The operations on the till's customers table that the customer sync and tests use. Customers are
 * looked up either by id or by email address. The boolean results report whether each write
 * succeeded, and the tests assert on them.
 */
package uk.co.gallenix.customer;

import com.openbravo.pos.customers.CustomerInfoExt;

import uk.co.gallenix.domain.Customer;

// The till's customers table
public interface CustomerDao {

	public boolean createCustomer(CustomerInfoExt customer);

	/**
	 * An overload of createCustomer that takes a customer as the customer API describes it instead
	 * of the till's own customer type.
	 */
	public boolean createCustomer(Customer customer);

	public boolean updateCustomer(Customer customer);

	public boolean deleteCustomer(String email);

	public CustomerInfoExt getCustomerById(String id);

	/**
	 * The sync test expects null here once the customer has been deleted.
	 */
	public CustomerInfoExt getCustomerByEmail(String email);
}
