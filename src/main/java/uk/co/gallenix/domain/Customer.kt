package uk.co.gallenix.domain

// A customer of the customer API; devices lists the events of its changes, the latest last
data class Customer(
    var userName: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var emailAddress: String = "",
    var devices: List<DeviceEvent> = listOf(DeviceEvent())
)

/**
 * A single change, made up of the device that made it and its event. Both default to empty
 * strings.
 */
data class DeviceEvent(
    var device: String = "",
    var event: String = ""
)
