package uk.co.gallenix.dao;

import com.openbravo.pos.ticket.TicketInfo;

import java.sql.SQLException;

/**
 * Stores tickets in the place where the till keeps its layaways.
 */
public interface BasketDao {

	// Stores the ticket as a layaway under the given name
	public void saveBasket(TicketInfo ticket, String name) throws SQLException;
}
