/*
 * Checks the Utilities helpers. It covers the encrypt/decrypt round trip, email shape checks, and
 * that printTicket draws a taller, non-blank image as lines are added. The printTicket test reads
 * AppContext.RECEIPT_FILE back after each call, since each call overwrites it.
 */
package uk.co.gallenix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.openbravo.pos.ticket.ProductInfoExt;
import com.openbravo.pos.ticket.TaxInfo;
import com.openbravo.pos.ticket.TicketInfo;
import com.openbravo.pos.ticket.TicketLineInfo;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

	@Test
	void passwordSurvivesEncryption() {
		// The output must differ from the input and must decrypt back to it exactly.
		String encrypted = Utilities.encrypt("s3cret pass");
		assertNotEquals("s3cret pass", encrypted);
		assertEquals("s3cret pass", Utilities.decrypt(encrypted));
	}

	@Test
	void invalidAddressesAreRefused() {
		assertTrue(Utilities.isValidEmailAddress("jane.doe@shop.example"));
		// Refused because nothing follows the at sign.
		assertFalse(Utilities.isValidEmailAddress("jane.doe@"));
		// Refused because the inner space is not in the allowed local-part characters, and
		// trimming only affects the ends.
		assertFalse(Utilities.isValidEmailAddress("jane doe@shop.example"));
	}

	@Test
	void printTicketDrawsEachLine() throws IOException {
		// The home directory must exist before ImageIO can create the file in it.
		AppContext.RECEIPT_FILE.getParentFile().mkdirs();
		TicketInfo ticket = new TicketInfo();
		ProductInfoExt product = new ProductInfoExt();
		product.setName("Coffee");
		ticket.addLine(new TicketLineInfo(product, 2, 1.5, new TaxInfo(0.2), null));
		Utilities.printTicket(ticket);
		BufferedImage oneLine = ImageIO.read(AppContext.RECEIPT_FILE);

		// A second line makes the image 100 pixels high instead of 80, which the height comparison
		// relies on.
		ticket.addLine(new TicketLineInfo(product, 1, 1.5, null, null));
		Utilities.printTicket(ticket);
		BufferedImage twoLines = ImageIO.read(AppContext.RECEIPT_FILE);

		assertTrue(twoLines.getHeight() > oneLine.getHeight());
		assertTrue(hasInk(oneLine));
	}

	/**
	 * Scans every pixel for any that is not pure white.
	 */
	static boolean hasInk(BufferedImage image) {
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// The mask drops the alpha byte, so only the colour decides.
				if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
					return true;
				}
			}
		}
		return false;
	}
}
