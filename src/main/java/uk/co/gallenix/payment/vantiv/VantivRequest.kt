/*
 * Holds a payment type, transaction type and amount as mutable data.
 */
package uk.co.gallenix.payment.vantiv

data class VantivRequest(var paymentType: String,
                         var transType: String,
                         var amount: Double)
