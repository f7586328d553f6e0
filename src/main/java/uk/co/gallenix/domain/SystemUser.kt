/*
 * The id and email address of a logged-in system user.
 */
package uk.co.gallenix.domain

data class SystemUser(
    var id: Int = 0,
    var emailAddress: String? = null
)
