package uk.co.gallenix.payment.vantiv

/**
 * Translation for Vantiv Response
 */
object VantivTranslator {

    // Tags in the underlying response
    val MESSAGE: String = "Message"
    val RESULT_CODE: String = "ResultCode"
    val TRANSACTION_ID: String = "RefId"
    val TRANSACTION_DETAILS: String = "ExtData"

    // after processing transaction details
    val CARD_TYPE: String = "CardType"
    val VERIFICATION: String = "EntryType"
    /**
     * AuthCode is read as a top-level tag of the response, not from ExtData.
     */
    val AUTH_CODE: String = "AuthCode"

    // Misc values
    val TAG_NOT_FOUND: String = "TAG NOT FOUND"
    val PAIR_DELIMITER: String = ","
    val KEY_VALUE_DELIMITER: String = "="

    fun translateResponse(response: String): VantivResponse {
        println(" ++ XML response from terminal : ")
        println(response)

        return VantivResponse(
               success = getTagValue(RESULT_CODE, response),
                cardType = getTransactionDetail(CARD_TYPE, getTagValue(TRANSACTION_DETAILS, response)),
                verification = getTransactionDetail(VERIFICATION, getTagValue(TRANSACTION_DETAILS, response)),
                authCode = getTagValue(AUTH_CODE, response),
                transactionId = getTagValue(TRANSACTION_ID, response),
                message = getTagValue(MESSAGE, response)
        )
    }


    /**
     * Finds the value of the tag 'tag' in the string 'xml'
     */
    fun getTagValue(tag: String, xml: String) : String {
        // Lookarounds keep the tags out of the match. Since '.' stops at newlines, a value must
        // sit on one line.
        val tagSearch = "(?<=<$tag>).*(?=</$tag>)"
        return Regex(tagSearch).find(xml)?.value ?: TAG_NOT_FOUND
    }

    /**
     * Get the value of a 'key' from a key=value pair list taken from a reponse
     */
    fun getTransactionDetail(key : String, transactionDetails: String) : String {
        // If ExtData is absent, this receives TAG NOT FOUND. That holds no '=', so the result is
        // empty.
        transactionDetails.split(PAIR_DELIMITER).forEach {
            val keyValue = it.split(KEY_VALUE_DELIMITER)
            if (keyValue[0] == key) {
                return keyValue[1]
            }
        }

        return ""
    }
}
