/*
 * Drives the card payment screen. Depending on the stored login and terminal settings, it either
 * shows a clickable prompt that switches to the registration or terminal setup screen, or it
 * starts a payment. For a payment, a background task polls shared AppContext state once a second
 * and pushes each status into both labels through its message, while the processor runs the
 * transaction. Signature and timeout states raise a yes/no question on the FX thread. The answer
 * handlers then write the result into AppContext.paymentResult, and the polling task shows that
 * result once paymentComplete is set.
 */
package uk.co.gallenix.payment.paymentsense

import java.net.URL
import java.util.ResourceBundle

import javafx.application.Platform
import javafx.concurrent.Task
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.text.Font

import screensframework.ControlledScreen
import screensframework.ScreensController

import uk.co.gallenix.common.AppContext
import uk.co.gallenix.common.ScreenUtil
import uk.co.gallenix.common.Screens
import uk.co.gallenix.controller.PosAppsProperties

class PaymentSenseController : Initializable, ControlledScreen {

    val NOT_LOGGED_IN = "Not logged in! Click here"
    val NOT_CONFIGURED = "Terminal not configured! Click here"
    /**
     * Applied only to the two setup prompts; the payment path changes the label's font only when
     * the result is long.
     */
    val font = Font(16.0)

    /**
     * signatureEvent is matched against the terminal status in AppContext, and both strings are
     * matched against event to choose which answer branch runs.
     */
    val signatureEvent = "SIGNATURE_VERIFICATION"
    val timedOutEvent = "TIMED_OUT"

   lateinit var controller : ScreensController

    lateinit var label: Label

    lateinit var hintLabel: Label

    lateinit var questionLabel: Label

    lateinit var questionYes: Button

    lateinit var questionNo: Button

    /**
     * Assigned only by setQuestion, so the answer handlers act on whichever question was shown
     * last; reading it before any question is set throws.
     */
    lateinit var event: String

    lateinit var cancelPayment: Button

    /**
     * Cancels on the caller's thread and then hands off to ScreenUtil; the polling task is not
     * stopped here and keeps looping until paymentComplete is set.
     */
    @FXML fun onCancelPayment(mouseEvent: MouseEvent) {
        paymentSenseProcessor.cancelTransaction()
        ScreenUtil().closeWindow(2)
    }

    @FXML fun onQuestionYes(mouseEvent: MouseEvent) {
        if (event == signatureEvent) {
            println("Signature matches")
            // Verification runs off the FX thread, and the result becomes SUCCESSFUL only if the
            // processor returns true; otherwise the result is left as it was.
            Thread {
                if (paymentSenseProcessor.verifySignature(true)) AppContext.paymentResult.transactionResult = "SUCCESSFUL"
            }.start()
            showQuestions(false)
        }
        if(event == timedOutEvent) {
            println("Timed out! Payment successful")
            showQuestions(false)
            // No terminal answer is available here, so the operator's choice sets the result
            // directly.
            AppContext.paymentResult.transactionResult = "SUCCESSFUL"

        }
    }

    @FXML fun onQuestionNo(mouseEvent: MouseEvent) {
        if (event == signatureEvent) {
            println("Signature does not match")
            // Unlike the yes path, VOID is written at once, without waiting for the processor's
            // reply.
            Thread { paymentSenseProcessor.verifySignature(false) }.start()
            showQuestions(false)
            AppContext.paymentResult.transactionResult = "VOID"
        }
        if(event == timedOutEvent) {
            println("Timed out! Payment unsuccessful")
            showQuestions(false)
            AppContext.paymentResult.transactionResult = "VOID"

        }
    }


    val paymentSenseProcessor = PaymentSenseProcessor()

    override fun initialize(url: URL?, rb: ResourceBundle?) {
        println("2. Initializing PaymentSense Payment")


        // A missing user name takes priority over missing terminal settings, and all three
        // terminal values must be non-null before a payment starts.
        if(PosAppsProperties.getUserName() == null) {
            label.setFont(font)
            label.setText(NOT_LOGGED_IN)
            label.addEventHandler(MouseEvent.MOUSE_CLICKED, EventHandler<MouseEvent> {
                controller.setScreen(Screens.Registration.name)
            })
        } else if(PosAppsProperties.getPsPaymentTerminalAddress() != null &&
                PosAppsProperties.getPsAuthKey() != null &&
                PosAppsProperties.getPsRegisterId() != null) {


            // Polls the terminal status once a second until the payment completes
            val task = object : Task<String>() {
                override fun call() : String? {
                    // Each pass sleeps first, so the first status appears after about a second,
                    // and a pass already under way still finishes after paymentComplete flips.
                    while(!AppContext.paymentComplete) {
                        println("$javaClass: Waiting for payment to complete")
                        Thread.sleep(1000)

                        updateMessage(AppContext.P_S_PDQ_STATUS)
                        if(AppContext.P_S_PDQ_STATUS == signatureEvent) {
                            println("$javaClass: Signature matches?")
                            // This runs on every pass while the status stays at the signature
                            // event, so the question is queued again each second.
                            Platform.runLater(SignatureQuestion(this@PaymentSenseController))
                        }
                        if(AppContext.paymentResult != null && AppContext.paymentResult.transactionResult == "TIMED_OUT") {
                            println("$javaClass: TIMED_OUT - Was payment successful?")

                            // For this pass, the timeout replaces the status message that was just
                            // shown.
                            updateMessage(timedOutEvent)
                            Platform.runLater(TimedOutQuestion(this@PaymentSenseController))
                        }
                    }



                    // Results longer than 50 characters get a 15-point font and keep the window
                    // open. For example, an 8-character result other than SUCCESSFUL goes through
                    // closeWindow(2), while a result of exactly 50 characters does neither.
                    if(AppContext.paymentResult.transactionResult.length > 50) {
                        println("message length: ${AppContext.paymentResult.transactionResult.length}")
                        Platform.runLater { label.setFont(Font(15.0)) }
                    }

                    if(AppContext.paymentComplete) {
                        if(AppContext.paymentResult.transactionResult != "SUCCESSFUL") {
                            if(AppContext.paymentResult.transactionResult.length<50)
                                ScreenUtil().closeWindow(2)
                        }


                    }

                    // This is the final text for both labels; the task's null return value is
                    // never used.
                    updateMessage(AppContext.paymentResult.transactionResult)

                    return null
                }
            }

            // Both labels share one message, so calling setText on either of them while the
            // binding holds would throw.
            label.textProperty().bind(task.messageProperty())
            hintLabel.textProperty().bind(task.messageProperty())

            // the last payment's completion must not end this one's wait
            AppContext.paymentComplete = false
            val thread = Thread(task)
            thread.start()

            // The processor starts after the flag reset and the polling thread, so the first poll
            // cannot see the previous payment's completion.
            paymentSenseProcessor.start()
        } else {
            label.setFont(font)
            label.setText(NOT_CONFIGURED)
            label.addEventHandler(MouseEvent.MOUSE_CLICKED, EventHandler<MouseEvent> {
                controller.setScreen(Screens.PaymentSenseConfig.name)
            })
        }
    }

    /**
     * Only the two known events set a prompt; any other value still shows the buttons, with
     * whatever text the label already had.
     */
    fun setQuestion(event : String) {
        this.event = event
        if(event == signatureEvent) {
            questionLabel.setText("Does signature match?")
        }
        if(event == timedOutEvent) {
            questionLabel.setText("Was the payment successful?")
        }
        showQuestions(true)
    }

    fun showQuestions(show : Boolean) {
        questionYes.setVisible(show)
        questionNo.setVisible(show)
        questionLabel.setVisible(show)
    }

    override fun setScreenParent(screenParent: ScreensController) {
        controller = screenParent;
    }
}
