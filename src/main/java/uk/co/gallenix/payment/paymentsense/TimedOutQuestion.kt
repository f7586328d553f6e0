package uk.co.gallenix.payment.paymentsense

// Asks on the FX thread whether a payment that timed out went through
class TimedOutQuestion(val controller: PaymentSenseController) : Runnable {

    override fun run() {
        // Reads timedOutEvent when this runs, not when it is built, so the latest event is shown.
        controller.setQuestion(controller.timedOutEvent)
    }
}
