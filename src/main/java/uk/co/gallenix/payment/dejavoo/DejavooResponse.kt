/*
 * Holds the parsed terminal reply; DejavooProcessor compares success with "0" and prints the whole
 * object.
 */
package uk.co.gallenix.payment.dejavoo

data class DejavooResponse(
    var success: String,
    var cardType: String,
    var verification: String,
    var authCode: String,
    var transactionId: String,
    var message: String,
    var cardNumber: String,
    var extData: String
)
