/*
 * Mutable holder pairing a customer with api and event strings.
 */
package uk.co.gallenix.customer

import uk.co.gallenix.domain.Customer

data class CustomerStatus(
    var api: String,
    var event: String,
    var customer: Customer
)
