/*
 * Runs the terminal's end-of-day report behind the same login and terminal-settings checks as the
 * payment screen, showing a clickable setup prompt when either is missing. When the settings are
 * present, it calls the processor's endOfDay on a new thread and reports success or failure in the
 * two labels from the FX thread.
 */
package uk.co.gallenix.payment.paymentsense

import java.net.URL
import java.util.ResourceBundle

import javafx.application.Platform
import javafx.event.EventHandler
import javafx.fxml.Initializable
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.text.Font

import screensframework.ControlledScreen
import screensframework.ScreensController

import uk.co.gallenix.common.ScreenUtil
import uk.co.gallenix.common.Screens
import uk.co.gallenix.controller.PosAppsProperties

open class PaymentSenseEODController : Initializable, ControlledScreen {

    val NOT_LOGGED_IN = "Not logged in! Click here"
    val NOT_CONFIGURED = "Terminal not configured! Click here"
    /**
     * This is 20 points, larger than the payment screen's 16, and it is used only for the setup
     * prompts.
     */
    val font = Font(20.0)

    lateinit var controller : ScreensController

    lateinit var label: Label

    lateinit var hintLabel: Label

    override fun initialize(url: URL?, rb: ResourceBundle?) {
        println("2. Initializing PaymentSense EOD")

        if(PosAppsProperties.getUserName() == null) {
            label.setFont(font)
            label.setText(NOT_LOGGED_IN)
            label.addEventHandler(MouseEvent.MOUSE_CLICKED, EventHandler<MouseEvent> {
                controller.setScreen(Screens.Registration.name)
            })
        } else if(PosAppsProperties.getPsPaymentTerminalAddress() != null &&
                PosAppsProperties.getPsAuthKey() != null &&
                PosAppsProperties.getPsRegisterId() != null) {


            // the report runs off the UI thread
            Thread {
                // A new processor is created for each report; the controller keeps no reference to
                // it.
                val paymentSenseProcessor = PaymentSenseProcessor()
                // Success is judged only by whether the response is non-null; its contents are
                // never inspected.
                val transactionResponse : TransactionResponse? = paymentSenseProcessor.endOfDay()

                // Label changes are posted to the FX thread, since JavaFX nodes may only be
                // changed there.
                Platform.runLater {
                    if(transactionResponse != null) {
                        label.setText("EOD Successful!")
                        hintLabel.setText("EOD completed successfully! Window will close automatically")
                        // Only the success path calls closeWindow, here with 3; on failure the
                        // window stays open and shows the message.
                        ScreenUtil().closeWindow(3)
                    } else {
                        label.setText("EOD not successful!")
                        hintLabel.setText("EODay has not completed successfully")
                    }
                }
            }.start()

        } else {
            label.setFont(font)
            label.setText(NOT_CONFIGURED)
            label.addEventHandler(MouseEvent.MOUSE_CLICKED, EventHandler<MouseEvent> {
                controller.setScreen(Screens.PaymentSenseConfig.name)
            })
        }
    }

    override fun setScreenParent(screenParent: ScreensController) {
        controller = screenParent;
    }

}
