/*
 * Reads and writes rows of the customers table over JDBC, opening a new connection from the
 * AppContext URL, user and password on every call and closing it through try-with-resources.
 * Writes return true once executeUpdate finishes. They return false when a SQLException is caught
 * and printed to standard error. Reads return null in that case or when no row matches. Both
 * create overloads store the full name as first and last name joined by one space, and they reuse
 * the email as the search key. Update and delete pick rows by the email column.
 */
package uk.co.gallenix.customer;

import com.openbravo.pos.customers.CustomerInfoExt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.apache.log4j.Logger;

import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.domain.Customer;

public class CustomerDaoJDBC implements CustomerDao {

    final static Logger logger = Logger.getLogger(CustomerDaoJDBC.class);

    /**
     * Inserts with the id already held by the CustomerInfoExt, so the caller supplies the key. For
     * first name Ann and last name Lee, NAME becomes "Ann Lee", and a null first name would give
     * "null Lee".
     */
    public boolean createCustomer(CustomerInfoExt customer) {
        try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);
                PreparedStatement pstmt = conn.prepareStatement("INSERT INTO customers(ID,FIRSTNAME,LASTNAME,EMAIL,NAME,SEARCHKEY) VALUES (?,?,?,?,?,?);")) {
            pstmt.setString(1, customer.getId());
            pstmt.setString(2, customer.getFirstname());
            pstmt.setString(3, customer.getLastname());
            pstmt.setString(4,customer.getCemail());
            pstmt.setString(5,customer.getFirstname()+" "+customer.getLastname());
            pstmt.setString(6,customer.getCemail());
            
            pstmt.executeUpdate();
            // True only means no exception was thrown, because the update count is not checked.
            return true;
        } catch (SQLException ex) {
            System.err.println("createCustomer exception: " + ex);
            
        }
        return false;
    }

    /**
     * Unlike the other overload, this one uses a random UUID string as the id, and the new id is
     * not passed back to the caller. A caller who needs it must read the row back, for instance
     * through getCustomerByEmail.
     */
    public boolean createCustomer(Customer customer) {
        try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);
                PreparedStatement pstmt = conn.prepareStatement("INSERT INTO customers(id, firstname, lastname, email, name, searchkey) VALUES (?,?,?,?,?,?);")) {
            pstmt.setString(1, UUID.randomUUID().toString());
            pstmt.setString(2, customer.getFirstName());
            pstmt.setString(3, customer.getLastName());
            pstmt.setString(4,customer.getEmailAddress());
            pstmt.setString(5,customer.getFirstName()+" "+customer.getLastName());
            pstmt.setString(6,customer.getEmailAddress());
            pstmt.executeUpdate();
            return true;
        } catch (SQLException ex) {
            System.err.println("createCustomer exception: " + ex);
            
        }
        return false;
    }

    /**
     * Changes only the three name columns, so the email and the search key keep their stored
     * values. The WHERE value comes from getUserName, so a row is updated only when that value
     * equals its stored email. True is returned even when no row matched.
     */
    public boolean updateCustomer(Customer customer) {
        try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);
                PreparedStatement pstmt = conn.prepareStatement("UPDATE customers SET firstname = ?, lastname = ?, name = ? WHERE email = ? ;")) {
            pstmt.setString(1, customer.getFirstName());
            pstmt.setString(2, customer.getLastName());
            pstmt.setString(3,customer.getFirstName()+" "+customer.getLastName());
            pstmt.setString(4,customer.getUserName());
            pstmt.executeUpdate();
            return true;
        } catch (SQLException ex) {
            System.err.println("updateCustomer exception: " + ex);
            
        }
        return false;
    }

    /**
     * Removes every row whose EMAIL equals the argument and returns true even if none matched.
     */
    public boolean deleteCustomer(String email) {
        try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);
                PreparedStatement pstmt = conn.prepareStatement("DELETE FROM customers WHERE EMAIL = ? ;")) {
            pstmt.setString(1, email);
            pstmt.executeUpdate();
            return true;
        } catch (SQLException ex) {
            System.err.println("deleteCustomer exception: " + ex);
            
        }
        return false;
    }

    /**
     * Copies only ID, first name, last name and email into the result. Other columns are left
     * unset.
     */
    public CustomerInfoExt getCustomerById(String id) {
        CustomerInfoExt customer = null;
        try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);
                PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM customers WHERE ID = ?")) {
            pstmt.setString(1, id);
            ResultSet rs = pstmt.executeQuery();
            // If several rows match, each pass replaces customer, so the last row read is the one
            // returned.
            while (rs.next()) {
                customer = new CustomerInfoExt(rs.getString("ID"));
                customer.setFirstname(rs.getString("FIRSTNAME"));
                customer.setLastname(rs.getString("LASTNAME"));
                customer.setCemail(rs.getString("EMAIL"));
            }
        } catch (SQLException ex) {
            System.err.println("createCustomer exception: " + ex);
        }
        return customer;
    }

    /**
     * Returns null when no row has this email or when the query fails.
     */
    public CustomerInfoExt getCustomerByEmail(String email) {
        CustomerInfoExt customer = null;
        try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);
                PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM customers WHERE email = ?")) {
            pstmt.setString(1, email);
            ResultSet rs = pstmt.executeQuery();
            // When emails repeat, each matching row overwrites the previous one, so the last row
            // read wins.
            while (rs.next()) {
                customer = new CustomerInfoExt(rs.getString("ID"));
                customer.setFirstname(rs.getString("FIRSTNAME"));
                customer.setLastname(rs.getString("LASTNAME"));
                customer.setCemail(rs.getString("EMAIL"));
            }
        } catch (SQLException ex) {
            System.err.println("createCustomer exception: " + ex);
        }
        return customer;
    }

}
