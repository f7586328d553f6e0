/*
 * Holds a payment type, a transaction type and an amount as mutable fields.
 */
package uk.co.gallenix.payment.dejavoo

data class DejavooRequest(
    var paymentType: String,
    var transType: String,
    var amount: Double
)
