/*
 * A subscription's name and its email limit against the count already sent.
 */
package uk.co.gallenix.domain

data class Subscription(
    var id: Int = 0,
    var name: String? = null,
    var maxEmails: Int = 0,
    var emailsSent: Int = 0
)
