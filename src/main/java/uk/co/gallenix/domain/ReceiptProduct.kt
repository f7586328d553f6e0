package uk.co.gallenix.domain

// One line of an emailed receipt
data class ReceiptProduct(
    var name: String? = null,
    var quantity: String? = null,
    var netUnitPrice: String? = null,
    var grossUnitPrice: String? = null,
    var receiptTax: String? = null,
    var receiptTotal: String? = null,
    var currencySymbol: String? = null,
    var receiptEmailId: String? = null
)
