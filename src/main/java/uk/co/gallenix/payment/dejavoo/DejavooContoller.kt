/*
 * Starts a Dejavoo card payment when the screen loads, or sends the user to another screen first.
 * initialize chooses one of three states. With no user name it leads to registration, and with
 * missing terminal settings it leads to the config screen. With complete settings it runs
 * DejavooProcessor.processPayment on a background Task whose messages drive both labels. If the
 * reply is not a success, the yes and no buttons either mark the payment complete or close the
 * window.
 */
package uk.co.gallenix.payment.dejavoo

import javafx.application.Platform
import javafx.concurrent.Task
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.text.Font
import java.net.URL
import java.util.ResourceBundle
import screensframework.ControlledScreen
import screensframework.ScreensController
import uk.co.gallenix.common.ScreenUtil
import uk.co.gallenix.common.Screens
import uk.co.gallenix.controller.PosAppsProperties

class DejavooContoller: Initializable, ControlledScreen {

    val NOT_LOGGED_IN = "Not logged in! Click here"
    val NOT_CONFIGURED = "Terminal not configured! Click here"
    val TERMINAL_ERROR = "Error connecting to terminal! Check it and its settings"

    val font = Font(20.0)

    lateinit var controller: ScreensController
    lateinit var label: Label
    lateinit var hintLabel: Label

    @FXML lateinit var questionYes: Button
    @FXML lateinit var questionNo: Button
    @FXML lateinit var questions: HBox

    override fun initialize(url: URL?, rb: ResourceBundle?) {
        println("2. Initializing Dejavoo Payment")

        // The branches are tried in this order, so a missing login is reported even when the
        // terminal settings are also missing.
        if(PosAppsProperties.getUserName() == null) {
            label.font = font
            label.text = NOT_LOGGED_IN
            label.addEventHandler(MouseEvent.MOUSE_CLICKED, object : EventHandler<MouseEvent> {
                override fun handle(event: MouseEvent) {
                    controller.setScreen(Screens.Registration.name)
                }
            })
        } else if(PosAppsProperties.getPaymentTerminalAddress() != null
            && PosAppsProperties.getAuthKey() != null && PosAppsProperties.getRegisterId() != null) {
                // When processing is hidden, closeWindow(0L) is called before the task starts. The
                // task still runs, and its own check below then skips the result messages.
                val hidePayment = PosAppsProperties.hidePaymentProcessing()
                if(hidePayment) {
                    ScreenUtil().closeWindow(0L)
                }

            // Runs the payment off the UI thread; the labels follow the task's messages
            val task = object : Task<String?>() {
                override fun call(): String? {
                    updateMessage("Processing...")
                    DejavooProcessor.processPayment()

                    if(!PosAppsProperties.hidePaymentProcessing()) {
                        // Only the code "0" counts as success. Any other value, for example "1",
                        // shows the message and reveals the questions.
                        if (DejavooProcessor.response.success.equals("0")) {
                            updateMessage(DejavooProcessor.response.message)
                        } else {
                            updateMessage(DejavooProcessor.response.message)
                            // call runs off the JavaFX thread, so the node change is posted with
                            // runLater. updateMessage already hands its messages to that thread.
                            Platform.runLater { questions.isVisible = true }
                        }
                    }
                    return null
                }//end of call
            }

            label.textProperty().bind(task.messageProperty())
            hintLabel.textProperty().bind(task.messageProperty())
            // The labels are unbound first because JavaFX refuses to set a bound property. This
            // handler runs on the JavaFX thread when call throws.
            task.setOnFailed {
                label.textProperty().unbind()
                hintLabel.textProperty().unbind()
                label.text = TERMINAL_ERROR
                hintLabel.text = task.exception.toString()
            }
            Thread(task).start()

        } else {
            label.font = font
            label.text = NOT_CONFIGURED
            label.addEventHandler(MouseEvent.MOUSE_CLICKED, object : EventHandler<MouseEvent> {
                override fun handle(event: MouseEvent) {
                    controller.setScreen(Screens.DejavooConfig.name)
                }
            })
        }
    }

    @FXML
    fun onQuestionYes(mouseEvent: MouseEvent) {
        // Overwrites the processor's result with the success code and marks the payment complete,
        // without contacting the terminal again.
        DejavooProcessor.response.success = "0"
        DejavooProcessor.paymentComplete = true
    }

    @FXML
    fun onQuestionNo(mouseEvent: MouseEvent) {
        ScreenUtil().closeWindow(1L)
    }

    override fun setScreenParent(screenParent: ScreensController) {
        controller = screenParent
    }

}
