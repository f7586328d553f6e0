package uk.co.gallenix.domain

// A customer's remote basket, stored on the till as a layaway ticket
data class Basket(
    var reference: String? = null,
    var systemUserId: Int? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var emailAddress: String? = null,
    var products: List<Product> = listOf()
)
