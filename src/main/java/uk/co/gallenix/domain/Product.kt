/*
 * A product line of a basket, defaulting to zero prices and a multiplier of 1.0.
 */
package uk.co.gallenix.domain

data class Product(
    var id: Int = 0,
    var reference: String? = null,
    var code: String? = null,
    var name: String? = null,
    var category: String? = null,
    var priceBuy: Double = 0.0,
    var priceSell: Double = 0.0,
    var multiplier: Double = 1.0
)
