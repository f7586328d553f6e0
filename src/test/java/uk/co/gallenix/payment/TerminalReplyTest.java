/*
 * Checks how DejavooTranslator and VantivTranslator read a terminal's XML reply into their
 * response objects, and how PaymentSenseProcessor formats an amount. Both translators get the same
 * two replies: a full approval, and one that has only a Message.
 */
package uk.co.gallenix.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import uk.co.gallenix.payment.dejavoo.DejavooResponse;
import uk.co.gallenix.payment.dejavoo.DejavooTranslator;
import uk.co.gallenix.payment.paymentsense.PaymentSenseProcessor;
import uk.co.gallenix.payment.vantiv.VantivResponse;
import uk.co.gallenix.payment.vantiv.VantivTranslator;

class TerminalReplyTest {

	/**
	 * The card type, entry type and last four digits sit inside ExtData rather than in tags of
	 * their own.
	 */
	static final String APPROVED = "<xmp><response><RefId>ref-1</RefId><ResultCode>0</ResultCode><Message>Approved</Message>"
			+ "<AuthCode>A123</AuthCode><ExtData>Amount=12.50,CardType=VISA,EntryType=Chip,AcntLast4=4242</ExtData></response></xmp>";
	static final String NO_RESULT = "<response><Message>Busy</Message></response>";

	@Test
	void dejavooReadsTheTerminalReply() {
		DejavooResponse response = DejavooTranslator.INSTANCE.translateResponse(APPROVED);
		assertEquals(new DejavooResponse("0", "VISA", "Chip", "A123", "ref-1", "Approved", "4242",
				"Amount=12.50,CardType=VISA,EntryType=Chip,AcntLast4=4242"), response);
	}

	@Test
	void dejavooTakesAReplyWithoutResultCodeAsUnsuccessful() {
		DejavooResponse response = DejavooTranslator.INSTANCE.translateResponse(NO_RESULT);
		// A reply without ResultCode counts as "1", the code a decline also gives, and absent
		// fields become empty strings.
		assertEquals("1", response.getSuccess());
		assertEquals("Busy", response.getMessage());
		assertEquals("", response.getCardType());
	}

	@Test
	void vantivReadsTheTerminalReply() {
		VantivResponse response = VantivTranslator.INSTANCE.translateResponse(APPROVED);
		assertEquals(new VantivResponse("0", "VISA", "Chip", "A123", "ref-1", "Approved"), response);
	}

	@Test
	void vantivMarksAMissingTag() {
		VantivResponse response = VantivTranslator.INSTANCE.translateResponse(NO_RESULT);
		// The Vantiv translator marks an absent tag with its TAG_NOT_FOUND value instead.
		assertEquals(VantivTranslator.INSTANCE.getTAG_NOT_FOUND(), response.getSuccess());
		assertEquals("Busy", response.getMessage());
	}

	@Test
	void paymentSenseSendsUnsignedPence() {
		PaymentSenseProcessor processor = new PaymentSenseProcessor();
		// Amounts go out as pence without a sign: 12.5 gives "1250" and -3.07 gives "307".
		assertEquals("1250", processor.getAmount(12.5));
		assertEquals("307", processor.getAmount(-3.07));
	}
}
