/*
 * Saves a ticket as a layaway row in the till's sharedtickets table. The ticket is serialized with
 * standard Java serialization first, and the bytes are then inserted over a new JDBC connection
 * built from the AppContext credentials. That connection is opened and closed within the single
 * call.
 */
package uk.co.gallenix.dao;

import com.openbravo.pos.ticket.TicketInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

import uk.co.gallenix.common.AppContext;

public class BasketDaoJDBC implements BasketDao {

	// The till keeps its layaways serialized in the sharedtickets table
	public void saveBasket(TicketInfo ticket, String name) throws SQLException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(content)) {
			out.writeObject(ticket);
		} catch (IOException e) {
			// A serialization failure is wrapped so that callers only have to handle the
			// SQLException the interface declares.
			throw new SQLException("Ticket not serializable", e);
		}
		// The connection is closed by try-with-resources even when the insert throws.
		try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword)) {
			PreparedStatement pstmt = conn.prepareStatement("INSERT INTO sharedtickets(ID, NAME, CONTENT) VALUES (?,?,?)");
			// A new random id on every save, so saving twice under the same name gives two rows.
			pstmt.setString(1, UUID.randomUUID().toString());
			pstmt.setString(2, name);
			pstmt.setBytes(3, content.toByteArray());
			pstmt.executeUpdate();
		}
	}
}
