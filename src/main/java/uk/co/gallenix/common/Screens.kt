package uk.co.gallenix.common

// The screens, each named like its view in /uk/co/gallenix/view
enum class Screens {
    /**
     * Each constant's name must match a file of that name with .fxml in the view folder.
     */
    Registration,
    Email,
    Settings,
    Synch,
    Dejavoo,
    DejavooConfig,
    Vantiv,
    VantivConfig,
    PaymentSense,
    PaymentSenseConfig,
    PaymentSenseEOD
}
