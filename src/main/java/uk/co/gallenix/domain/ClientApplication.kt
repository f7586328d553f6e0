/*
 * Holds the client application's version string as a single field.
 */
package uk.co.gallenix.domain

data class ClientApplication(
    var appVersion: String? = null
)
