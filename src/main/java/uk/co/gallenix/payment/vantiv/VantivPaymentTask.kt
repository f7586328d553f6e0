package uk.co.gallenix.payment.vantiv

import javafx.concurrent.Task

// Runs the Vantiv payment off the UI thread, posting its progress as the task's message
class VantivPaymentTask : Task<String?>() {

    override fun call(): String? {
        updateMessage("Processing...")
        // Blocks this worker thread; the message changes only after the payment returns.
        VantivProcessor.processPayment()
        updateMessage(VantivProcessor.response.message)
        return null
    }
}
