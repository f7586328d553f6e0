package uk.co.gallenix.payment.paymentsense

/**
 * Every field is a var, and equals and hashCode use current values, so changing a stored instance
 * changes its hash.
 */
data class PaymentResult (
    var notifications : List<String>,

    /**
     * Represents the authorization code for the transaction
     */
    var authCode : String,

    /**
     * Represents the type of the card scheme. Visa, Maestro, MasterCard, etc.
     */
    var cardSchemeName : String,

    /**
     * Represents the result of the transaction
     */
    var transactionResult : String,

    /**
     * Represents how the transaction was captured.
     */
    var paymentMethod : String,

    /**
     * Represents the terminal's unique transaction reference.
     */
    var transactionId : String
)
