/*
 * Runs one card payment against a terminal's REST interface on its own thread and reports progress
 * through AppContext. run reads the signed amount and calls processSale, which posts the
 * transaction and then polls the returned location until the terminal reports
 * TRANSACTION_FINISHED, publishing status text and results as it goes. transactionResponse is set
 * only by processSale, so cancelTransaction and verifySignature need a sale request to have
 * returned first. AppContext.paymentComplete becomes true when processSale ends, whether the sale
 * succeeded or failed. A successful sale starts a TransactionLogger thread that records the amount
 * with a sales ledger.
 */
package uk.co.gallenix.payment.paymentsense

import com.google.gson.Gson
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter
import java.text.DecimalFormat
import javax.ws.rs.core.MediaType
import uk.co.gallenix.common.AppContext
import uk.co.gallenix.controller.PosAppsProperties
import uk.co.gallenix.service.ClientHelper

class PaymentSenseProcessor : Thread() {

    /**
     * Signed amount in pounds, copied from AppContext when run starts.
     */
    var amount: Double = 0.0
    /**
     * Message carried by the PaymentResult built when a terminal request throws, in both
     * processSale and verifySignature.
     */
    val CONNECTION_EXCEPTION = "Error connecting to Terminal! \n Check it is in idle mode and no action is prompted on-screen \n Check all cables are connected correctly \n Check the terminal is in StandAlone Mode \n Restart the terminal \n If the problem persists: Please contact Customer Support"
    /**
     * Holds the request id and polling URL from the terminal's reply to the sale POST; reading it
     * before that reply arrives throws.
     */
    lateinit var transactionResponse: TransactionResponse
    lateinit var paymentResult: PaymentResult

    override fun run() {

        // Reset before the amount check, so a zero amount starts no sale and leaves
        // paymentComplete false.
        AppContext.paymentComplete = false
        amount = AppContext.cardPaymentAmount

        if (amount > 0) {
            processSale("SALE", getAmount(amount))
        } else if (amount < 0) {
            // getAmount drops the sign, so a refund of -12.5 is sent as "1250" with type REFUND.
            processSale("REFUND", getAmount(amount))
        }
    }

    /**
     * Sends a DELETE for the current request id; any error, including no sale having started yet,
     * is only printed.
     */
    fun cancelTransaction() {
        try {
            val resultClient = ClientHelper.createClient()
            resultClient.addFilter(HTTPBasicAuthFilter("PaymentSense", PosAppsProperties.getPsAuthKey()))

            val resultUrl = PosAppsProperties.getPsPaymentTerminalAddress() +
                    "/retail/terminals/" + PosAppsProperties.getPsRegisterId() +
                    "/transactions/" + transactionResponse.requestId

            println("Cancel Transaction: $resultUrl")
            val resultResource = resultClient.resource(resultUrl)
            resultResource.delete()

        } catch (e: java.lang.Exception) {
            println(e)
        }
    }

    /**
     * Posts an END_OF_DAY report request and parses the reply as a TransactionResponse; returns
     * null if anything throws.
     */
    fun endOfDay(): TransactionResponse? {
        try {
            val resultClient = ClientHelper.createClient()
            resultClient.addFilter(HTTPBasicAuthFilter("PaymentSense", PosAppsProperties.getPsAuthKey()))

            val resultUrl = PosAppsProperties.getPsPaymentTerminalAddress() +
                    "/retail/terminals/" + PosAppsProperties.getPsRegisterId() + "/reports"

            println("End of Day: $resultUrl")
            val resultResource = resultClient.resource(resultUrl)

            val postResponse = resultResource.type(MediaType.APPLICATION_JSON_TYPE)
                    .post(String::class.java, "{\"reportType\": \"END_OF_DAY\"}")
            return Gson().fromJson(postResponse, TransactionResponse::class.java)

        } catch (e: java.lang.Exception) {
            println(e)
        }
        return null
    }

    // Tells the terminal whether the signature matches, and whether the terminal got the answer
    fun verifySignature(matches: Boolean): Boolean {

        // The reply body is only printed, and true means the PUT did not throw; on failure
        // AppContext.paymentResult is replaced with the connection message.
        try {
            val resultClient = ClientHelper.createClient()
            resultClient.addFilter(HTTPBasicAuthFilter("PaymentSense", PosAppsProperties.getPsAuthKey()))

            val verifySignatureUrl =
                    PosAppsProperties.getPsPaymentTerminalAddress() + "/retail/terminals/" +
                            PosAppsProperties.getPsRegisterId() + "/transactions/" +
                            transactionResponse.requestId + "/signature"

            println("verify signature at: $verifySignatureUrl")
            val resultResource = resultClient.resource(verifySignatureUrl)

            val postResponse = resultResource.type(MediaType.APPLICATION_JSON_TYPE)
                    .put(String::class.java, "{\"accepted\":$matches}")
            print("signature verification result: $postResponse")
            return true

        } catch (e: java.lang.Exception) {
            println(e)

            AppContext.paymentResult = PaymentResult(
                    ArrayList(),
                    "",
                    "",
                    CONNECTION_EXCEPTION,
                    "",
                    "")
            return false
        }
    }

    fun processSale(type: String, amount: String) {

        // Clears shared state first so pollers of AppContext do not see the previous payment's
        // result.
        AppContext.paymentResult = null
        AppContext.paymentComplete = false
        AppContext.P_S_PDQ_STATUS = "Initializing ..."

        // Amount is already a pence string such as "1250", and currency is fixed to GBP.
        val jsonstart = "\n" +
                "            {\n" +
                "              \"transactionType\": \"" + type + "\",\n" +
                "              \"amount\": " + amount + ",\n" +
                "              \"currency\": \"GBP\"\n" +
                "            }\n" +
                "            "

        val saleClient = ClientHelper.createClient()
        saleClient.addFilter(HTTPBasicAuthFilter("PaymentSense", PosAppsProperties.getPsAuthKey()))

        val saleUrl = PosAppsProperties.getPsPaymentTerminalAddress() +
                "/retail/terminals/" + PosAppsProperties.getPsRegisterId() + "/transactions"
        val saleResource = saleClient.resource(saleUrl)

        println("SALE - Request to PED terminal: $jsonstart")

        try {
            // A failure here, or while parsing the reply, goes straight to the catch below.
            val postResponse = saleResource.type(MediaType.APPLICATION_JSON_TYPE).post(String::class.java, jsonstart)

            // Set transaction response object
            transactionResponse = Gson().fromJson(postResponse, TransactionResponse::class.java)

            // Fetch the initial payment result from the transaction location
            paymentResult = getPaymentResult(transactionResponse.location)

            // Wait until transaction in complete
            while (!paymentResult.notifications.contains("TRANSACTION_FINISHED")) {
                // getPaymentResult never throws; a failed poll returns a result with no
                // notifications, so polling carries on every 500 ms until the terminal finishes.
                println("++ tillDesk: Waiting for payment to complete")
                sleep(500)

                // Check the result of the task in progress
                paymentResult = getPaymentResult(transactionResponse.location)

                // Set payment result status; a poll that failed shows its problem, and the next poll goes on
                AppContext.P_S_PDQ_STATUS = paymentResult.notifications.firstOrNull() ?: paymentResult.transactionResult

                // Set stat data in AppContext
                AppContext.paymentResult = paymentResult
            }

            // Wait while the transaction result is TIMED_OUT
            while (AppContext.paymentResult.transactionResult == "TIMED_OUT") {
                println("++ tillDesk: Did payment complete successfully?")
                sleep(500)
            }

            // Log successful transactions
            if (AppContext.paymentResult.transactionResult == "SUCCESSFUL") {
                println("++ tillDesk: Payment successful")

                // The ledger call runs on its own thread, so it does not hold up processSale;
                // amount is the pence string.
                TransactionLogger(amount).start()
            }

        } catch (e: java.lang.Exception) {

            // The finally block below still marks the payment complete after this failure.
            AppContext.paymentResult = PaymentResult(
                    ArrayList(),
                    "",
                    "",
                    CONNECTION_EXCEPTION,
                    "",
                    "")
        } finally {

            // Set payment complete state in AppContext
            AppContext.paymentComplete = true
        }
    }

    /**
     * GETs the transaction location and parses the JSON into a PaymentResult, also storing it in
     * the paymentResult field. On any exception it returns a placeholder with an empty
     * notifications list and leaves the field unchanged.
     */
    fun getPaymentResult(url: String): PaymentResult {
        try {
            val resultClient = ClientHelper.createClient()
            resultClient.addFilter(HTTPBasicAuthFilter("PaymentSense", PosAppsProperties.getPsAuthKey()))

            val resource = resultClient.resource(url)
            val postResponse = resource.get(String::class.java)

            println("++ tillDesk - getPaymentResult: $postResponse")

            paymentResult = Gson().fromJson(postResponse, PaymentResult::class.java)
        } catch (e: java.lang.Exception) {
            return PaymentResult(
                    ArrayList(),
                    "",
                    "",
                    "Problem communicating with terminal. See log",
                    "",
                    ""
            )
        }
        println("SALE - Response from terminal: $paymentResult")
        return paymentResult
    }

    // Formats the amount as an unsigned string of pence, e.g. -12.5 -> "1250"
    fun getAmount(amount: Double): String {
        // Two decimals are forced, so 0.5 becomes ".50", which gives pounds "" and the result
        // "50". The code expects the default locale to use "." as the separator.
        val f = DecimalFormat("#.00")
        val unsignedAmount = f.format(amount).replace("-", "")

        val pounds = unsignedAmount.split(".")[0]
        // split with a String delimiter matches it literally, and limit 2 keeps everything after
        // the first dot.
        val pence = unsignedAmount.split(".", ignoreCase = true, limit = 2)[1]

        return pounds + pence
    }


    /**
     * Records a successful sale with the sales ledger service. There is no error handling, so an
     * exception just ends this thread.
     */
    class TransactionLogger(val amount: String) : Thread() {
        val CARD_SERVICE_PROVIDER = "cardServiceProvider"
        val PAYMENT_SENSE = "PaymentSense"
        val AMOUNT = "amount"
        val SYSTEM_USER_EMAIL = "systemUserEmail"
        val CREDIT_CARD_SALE = "/creditcardsale"

        override fun run() {
            val client = ClientHelper.createClient()
            val service = client.resource("https://sales-ledger.example/services/register" + CREDIT_CARD_SALE)

            // Sends the provider name, the pence amount and the configured user name as query
            // parameters on the POST.
            service.queryParam(CARD_SERVICE_PROVIDER, PAYMENT_SENSE)
                    .queryParam(AMOUNT, amount)
                    .queryParam(SYSTEM_USER_EMAIL, PosAppsProperties.getUserName()).post()
        }
    }
}
