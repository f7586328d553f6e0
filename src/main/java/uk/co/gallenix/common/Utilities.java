/*
 * Helpers the screens share: drawing a ticket as a PNG receipt, checking an email address's shape,
 * and a reversible text cipher for stored passwords. printTicket writes to
 * AppContext.RECEIPT_FILE. encrypt and decrypt are meant to be used as a pair, with the same
 * built-in key, so values stored in one run can be read in the next.
 */
package uk.co.gallenix.common;

import com.openbravo.pos.ticket.TicketInfo;
import com.openbravo.pos.ticket.TicketLineInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class Utilities {
	static final Logger logger = Logger.getLogger(Utilities.class);

	private static final Pattern EMAIL_ADDRESS = Pattern.compile("^[\\w.%+'-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
	/**
	 * A fixed key built into the class and used by both cipher directions. Anything encrypted
	 * earlier still decrypts after a restart.
	 */
	private static final SecretKeySpec KEY = new SecretKeySpec("PosApps-Gallenix".getBytes(StandardCharsets.UTF_8), "AES");
	private static final int LINE_HEIGHT = 20;

	// Draws the ticket's lines (name, quantity, value) and its total into RECEIPT_FILE
	public static void printTicket(TicketInfo ticket) {
		// Leaves one row per line plus three more: a top margin, a gap before the total, and the
		// total. For example, two lines give 20 * 5 = 100 pixels.
		int height = LINE_HEIGHT * (ticket.getLines().size() + 3);
		BufferedImage image = new BufferedImage(380, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, image.getWidth(), height);
		graphics.setColor(Color.BLACK);
		// A monospaced font keeps the padded format columns aligned.
		graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		int y = LINE_HEIGHT;
		for (TicketLineInfo line : ticket.getLines()) {
			// The name is left-aligned in 26 characters, the quantity right-aligned in 5, and the
			// value in 9 with two decimals.
			graphics.drawString(String.format("%-26s %5s %9.2f", line.printName(), line.printMultiply(), line.getValue()), 10, y);
			y += LINE_HEIGHT;
		}
		// After the loop y sits one row below the last line, so adding LINE_HEIGHT leaves a blank
		// row. With two lines the total lands at 80 in a 100 pixel image.
		graphics.drawString(String.format("%-32s %9.2f", "Total", ticket.getTotal()), 10, y + LINE_HEIGHT);
		graphics.dispose();
		try {
			ImageIO.write(image, "png", AppContext.RECEIPT_FILE);
		} catch (IOException e) {
			// A failed write is only logged, so callers cannot tell whether the file exists.
			logger.error("Receipt image not written: " + e);
		}
	}

	public static boolean isValidEmailAddress(String emailAddress) {
		// Only leading and trailing spaces are removed, so an inner space fails the local-part
		// class. The domain needs at least one dot and a final label of two or more letters: an
		// address ending in the bare host after @ is refused.
		return emailAddress != null && EMAIL_ADDRESS.matcher(emailAddress.trim()).matches();
	}

	public static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			// AES output is binary, so Base64 turns it into text that can be stored in a
			// properties file. Any cipher failure becomes an unchecked IllegalStateException.
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// Gives back the text that encrypt was given: no stored password gives an empty one, and text that
	// encrypt did not make gives null
	public static String decrypt(String text) {
		if (text == null) {
			// An empty string rather than null, so a missing stored password reads as blank.
			return "";
		}
		try {
			// Text that is not valid Base64, or that does not decrypt with correct padding, throws
			// and ends up in the catch below.
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			logger.debug("Not an encrypted text: " + e);
			return null;
		}
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		// A new Cipher for every call, so encrypt and decrypt never share cipher state.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, KEY);
		return cipher;
	}
}
