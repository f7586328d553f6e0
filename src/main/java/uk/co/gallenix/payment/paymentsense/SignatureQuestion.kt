package uk.co.gallenix.payment.paymentsense

// Asks on the FX thread whether the customer's signature matches
class SignatureQuestion(val controller: PaymentSenseController) : Runnable {

    override fun run() {
        // Reads signatureEvent when this runs, not when it is built, so the latest event is shown.
        controller.setQuestion(controller.signatureEvent)
    }
}
