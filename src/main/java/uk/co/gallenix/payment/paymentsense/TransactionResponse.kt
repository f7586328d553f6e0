/*
 * Terminal reply to a POST, holding the request id and the URL to poll.
 */
package uk.co.gallenix.payment.paymentsense

data class TransactionResponse(
        var requestId: String,
        var location: String)
