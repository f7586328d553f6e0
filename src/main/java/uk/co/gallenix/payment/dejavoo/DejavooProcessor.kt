/*
 * Sends a card sale or refund to the payment terminal and, when the terminal approves it, reports
 * the amount to a backend on a separate thread. processPayment takes the amount from AppContext,
 * and its sign picks the path: a positive amount is a sale and a negative one a refund. Each path
 * builds an XML request and sends it as a query parameter in an HTTP GET. It then translates the
 * reply into response and sets paymentComplete. The object holds amount, response and
 * paymentComplete as shared mutable state, so callers should read response only once
 * paymentComplete is true.
 */
package uk.co.gallenix.payment.dejavoo

import java.util.UUID
import kotlin.math.abs
import uk.co.gallenix.common.AppContext
import uk.co.gallenix.controller.PosAppsProperties
import uk.co.gallenix.service.ClientHelper

object DejavooProcessor {

    val CARD_SERVICE_PROVIDER = "cardServiceProvider"
    val DEJAVOO = "dejavoo"
    val AMOUNT = "amount"
    val SYSTEM_USER_EMAIL = "systemUserEmail"
    val CREDIT_CARD_SALE = "/creditcardsale"
    val TERMINAL_TRANSACTION = "TerminalTransaction"

    // read at each use: the config screen may change them
    val AUTH_KEY: String? get() = PosAppsProperties.getAuthKey()
    val REGISTER_ID: String? get() = PosAppsProperties.getRegisterId()

    /**
     * Holds the signed amount from AppContext, so it is negative for a refund, and
     * TransactionLogger posts this same field.
     */
    var amount: Double = 0.0
    /**
     * This is lateinit, so reading it before any sale or refund has returned a reply throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: DejavooResponse
    /**
     * Reset at the start of each payment and set once a reply is translated, whether or not it was
     * approved; it stays false for a zero amount or if the HTTP call throws.
     */
    var paymentComplete = false


    fun processPayment() {
        paymentComplete = false
        amount = AppContext.cardPaymentAmount
        // A zero amount matches neither branch, so nothing is sent.
        if (amount > 0.0) {
            processSale()
        } else if (amount < 0.0) {
            processRefund()
        }
    }

    fun processSale() {
        // A new random RefId for each request.
        val refId = UUID.randomUUID()
        val msg = """
            <request>
                <PaymentType>Credit</PaymentType>
                <TransType>Sale</TransType>
                <Amount>${amount.format(2)}</Amount>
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
        println("SALE - Request to PED terminal: ${maskAuthKey(msg)}")
        response = DejavooTranslator.translateResponse(
            webResource.queryParam(TERMINAL_TRANSACTION, msg)
            .get(String::class.java))
        println("SALE - Response from PED terminal: $response")
        // Only a success code of "0" starts the backend logging thread.
        if (response.success == "0")
            TransactionLogger().start()
        paymentComplete = true
    }

    fun processRefund() {
        val refId = UUID.randomUUID()
        val msg = """
            <request>
                <PaymentType>Credit</PaymentType>
                <TransType>Return</TransType>
                <Amount>${abs(amount).format(2)}</Amount>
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
        println("REFUND - Request to PED terminal: ${maskAuthKey(msg)}")
        response = DejavooTranslator.translateResponse(
            webResource.queryParam(TERMINAL_TRANSACTION, msg)
            .get(String::class.java))
        println("REFUND - Response from PED terminal: $response")
        if (response.success == "0")
            TransactionLogger().start()
        paymentComplete = true
    }

    // Keeps the terminal auth key out of the console output
    private fun maskAuthKey(text: String): String {
        val key = AUTH_KEY
        // A null or empty key leaves the text unchanged; otherwise every occurrence of the key is
        // replaced.
        return if (key.isNullOrEmpty()) text else text.replace(key, "****")
    }


    /**
     * Runs the backend report off the calling thread, and processSale and processRefund do not
     * wait for it to finish.
     */
    class TransactionLogger : Thread() {

        override fun run() {
            val client = ClientHelper.createClient()
            val webResource = client.resource("https://backend.example/services/pos" + CREDIT_CARD_SALE)
            // Reads the object's amount when the thread runs, and sends it as Double.toString, so
            // a refund is posted with its minus sign.
            webResource.queryParam(CARD_SERVICE_PROVIDER, DEJAVOO)
                .queryParam(AMOUNT, amount.toString())
                .queryParam(SYSTEM_USER_EMAIL, PosAppsProperties.getUserName())
                .post()
        }
    }

    /**
     * Formats to the given number of decimal places with String.format.
     */
    fun Double.format(digits: Int) = "%.${digits}f".format(this)
}
