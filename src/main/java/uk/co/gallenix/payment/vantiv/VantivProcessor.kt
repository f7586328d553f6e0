/*
 * Sends a card sale or refund to the payment terminal over HTTP and, when the terminal reports
 * success, logs the transaction to a back-end service on a separate thread. processPayment reads
 * the amount from the app context and picks the operation by its sign. Each operation builds an
 * XML request, sends it in a query parameter of a GET, turns the reply into response and sets
 * paymentComplete. The amount, response and paymentComplete fields are shared, and the logger
 * thread reads amount too.
 */
package uk.co.gallenix.payment.vantiv

import java.util.UUID
import kotlin.math.abs

import uk.co.gallenix.common.AppContext
import uk.co.gallenix.controller.PosAppsProperties
import uk.co.gallenix.service.ClientHelper

object VantivProcessor {


    val CARD_SERVICE_PROVIDER = "cardServiceProvider"
    val VANTIV = "vantiv"
    val AMOUNT = "amount"
    val SYSTEM_USER_EMAIL = "systemUserEmail"
    val CREDIT_CARD_SALE = "/creditcardsale"

    val TERMINAL_TRANSACTION = "TerminalTransaction"
    // read at each use: the config screen may change them
    val AUTH_KEY: String? get() = PosAppsProperties.getAuthKey()
    val REGISTER_ID: String? get() = PosAppsProperties.getRegisterId()

    /**
     * Set by processPayment, then read by the request builders and later by TransactionLogger on
     * its own thread.
     */
    var amount = 0.0
    lateinit var response: VantivResponse
    var paymentComplete = false

    fun processPayment() {
        // Reset first, so a caller polling paymentComplete does not see the previous payment's
        // flag. An amount of exactly zero sends nothing and leaves the flag false.
        paymentComplete = false
        amount = AppContext.cardPaymentAmount
        if (amount > 0) {
            processSale()
        } else if (amount < 0) {
            processRefund()
        }
    }

    fun processSale() {
        val refId = UUID.randomUUID()
        val template = """
            <request>
                <PaymentType>Credit</PaymentType>
                <TransType>Sale</TransType>
                <Amount>${format(amount, 2)}</Amount>
                <Tip>0.00</Tip>
                <Frequency>OneTime</Frequency>
                <InvNum></InvNum>
                <RefId>$refId</RefId>
                <RegisterId>$REGISTER_ID</RegisterId>
                <AuthKey>$AUTH_KEY</AuthKey>
                <PrintReceipt>No</PrintReceipt>
            </request>
            """
        val client = ClientHelper.createClient()
        val webResource = client.resource(PosAppsProperties.getPaymentTerminalAddress())
        // Mask the auth key before logging the request
        println("SALE - Request to PED terminal: ${template.replace("<AuthKey>$AUTH_KEY</AuthKey>", "<AuthKey>****</AuthKey>")}")
        // The whole XML document is passed as the TerminalTransaction query parameter of a GET,
        // and the reply body is read as a String.
        val post = webResource.queryParam(TERMINAL_TRANSACTION, template).get(String::class.java)
        response = VantivTranslator.translateResponse(post)
        println("SALE - Response from PED terminal: $response")
        // Only a success value of "0" triggers the back-end log. The logger runs on its own
        // thread, so paymentComplete is set without waiting for it.
        if (response.success == "0") {
            TransactionLogger().start()
        }
        paymentComplete = true
    }

    fun processRefund() {
        val refId = UUID.randomUUID()
        // Same request as the sale, but with TransType Return and the absolute amount, so -7.25 is
        // sent as 7.25.
        val template = """
            <request>
                <PaymentType>Credit</PaymentType>
                <TransType>Return</TransType>
                <Amount>${format(abs(amount), 2)}</Amount>
                <Tip>0.00</Tip>
                <Frequency>OneTime</Frequency>
                <InvNum></InvNum>
                <RefId>$refId</RefId>
                <RegisterId>$REGISTER_ID</RegisterId>
                <AuthKey>$AUTH_KEY</AuthKey>
                <PrintReceipt>No</PrintReceipt>
            </request>
            """
        val client = ClientHelper.createClient()
        val webResource = client.resource(PosAppsProperties.getPaymentTerminalAddress())
        // Mask the auth key before logging the request
        println("REFUND - Request to PED terminal: ${template.replace("<AuthKey>$AUTH_KEY</AuthKey>", "<AuthKey>****</AuthKey>")}")
        val post = webResource.queryParam(TERMINAL_TRANSACTION, template).get(String::class.java)
        response = VantivTranslator.translateResponse(post)
        println("REFUND - Response from PED terminal: $response")
        if (response.success == "0") {
            TransactionLogger().start()
        }
        paymentComplete = true
    }

    /**
     * Rounds to the given number of decimals, e.g. format(12.5, 2) gives "12.50" and format(3.456,
     * 2) gives "3.46".
     */
    fun format(value: Double, digits: Int): String {
        return String.format("%.${digits}f", value)
    }

    class TransactionLogger : Thread() {

        override fun run() {
            val webResource = ClientHelper.createClient().resource("https://register-backend.example/services/pos" + CREDIT_CARD_SALE)
            // Sends the signed amount, so a refund of 7.25 is logged as -7.25, along with the
            // logged-in user's name.
            webResource.queryParam(CARD_SERVICE_PROVIDER, VANTIV)
                    .queryParam(AMOUNT, amount.toString())
                    .queryParam(SYSTEM_USER_EMAIL, PosAppsProperties.getUserName())
                    .post()
        }

    }
}
