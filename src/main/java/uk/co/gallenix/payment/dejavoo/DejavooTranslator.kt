/*
 * Turns the terminal's raw XML reply into a DejavooResponse by pulling each tag's text with a
 * lookbehind/lookahead regex. The ExtData tag holds comma-separated key=value pairs, and the card
 * type, entry type and last four digits are read from those pairs. Every field is looked up on its
 * own, so ExtData is scanned again for each detail, and a missing tag falls back to a default
 * value.
 */
package uk.co.gallenix.payment.dejavoo

object DejavooTranslator {

    val MESSAGE = "Message"
    val RESULT_CODE = "ResultCode"
    val TRANSACTION_ID = "RefId"
    val TRANSACTION_DETAILS = "ExtData"
    val CARD_TYPE = "CardType"
    val VERIFICATION = "EntryType"
    val AUTH_CODE = "AuthCode"
    val TAG_NOT_FOUND = "TAG NOT FOUND"
    val PAIR_DELIMITER = ","
    val KEY_VALUE_DELIMITER = "="
    val UNSUCCESSFUL = "1"
    val CARD_NUMBER = "AcntLast4"

    fun translateResponse(response: String): DejavooResponse {
        println(" ++ XML response from terminal : ")
        println(response)
        // A missing ResultCode becomes UNSUCCESSFUL ("1"), so when no code comes back the result
        // reads as a failure rather than as an empty code.
        var resultCode: String = getTagValue(RESULT_CODE, response)?: UNSUCCESSFUL
        var cardType: String = getTransactionDetail(CARD_TYPE, getTagValue(TRANSACTION_DETAILS, response)?: "")
        var verification: String = getTransactionDetail(VERIFICATION, getTagValue(TRANSACTION_DETAILS, response)?: "")
        var authCode: String = getTagValue(AUTH_CODE, response)?: ""
        var transactionId: String = getTagValue(TRANSACTION_ID, response)?: ""
        var message: String = getTagValue(MESSAGE, response)?: "Unable to get a response"
        var cardNumber: String = getTransactionDetail(CARD_NUMBER, getTagValue(TRANSACTION_DETAILS, response)?: "")
        var transactionDetails: String = getTagValue(TRANSACTION_DETAILS, response)?: ""

        return DejavooResponse(resultCode, cardType, verification, authCode, transactionId, message, cardNumber, transactionDetails)
    }

    // Returns the text between <tag> and </tag>, or null when the tag is absent
    private fun getTagValue(tag: String, xml: String): String? {
        // The greedy ".*" does not match line breaks, so a tag's content must sit on one line. For
        // example, "<RefId>12</RefId>" gives "12".
        val tagSearch = "(?<=<" + tag + ">)" + ".*" + "(?=</" + tag + ">)"
        val regex = Regex(tagSearch)
        return regex.find(xml)?.value
    }

    // Looks up a key in a "key=value,key=value" list; empty when not found
    private fun getTransactionDetail(key: String, transactionDetails: String): String {
        var value: String = ""
        // An empty details string splits into one empty pair, which matches no key, so the result
        // is "".
        val transactionDetailsPairs = transactionDetails.split(PAIR_DELIMITER)
        transactionDetailsPairs.forEach {
            val transactionDetail = it.split(KEY_VALUE_DELIMITER)
            // Keys are compared exactly and the first match wins. For example, with
            // "CardType=VISA,AcntLast4=1234", the key AcntLast4 gives "1234".
            if (transactionDetail.get(0) == key) {
                value = transactionDetail.get(1)
                return value
            }
        }
        return value
    }
}
