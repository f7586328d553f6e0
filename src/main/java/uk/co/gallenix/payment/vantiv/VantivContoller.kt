/*
 * Decides what the Vantiv payment screen shows when it loads: a prompt to log in, a prompt to
 * configure the terminal, or the status messages of a background payment task. The checks run in
 * that order, so a missing user name is reported before any missing terminal setting. Clicking
 * either prompt label switches to the registration or the configuration screen through the
 * controller set by setScreenParent.
 */
package uk.co.gallenix.payment.vantiv

import java.net.URL
import java.util.ResourceBundle

import javafx.event.EventHandler
import javafx.fxml.Initializable
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.text.Font

import screensframework.ControlledScreen
import screensframework.ScreensController

import uk.co.gallenix.common.Screens
import uk.co.gallenix.controller.PosAppsProperties

class VantivContoller : Initializable, ControlledScreen {
    /**
     * Label texts for the three states; TERMINAL_ERROR replaces the task's status text only when
     * the task fails.
     */
    val NOT_LOGGED_IN = "Not logged in! Click here"
    val NOT_CONFIGURED = "Terminal not configured! Click here"
    val TERMINAL_ERROR = "Error connecting to terminal! Check it and its settings"

    lateinit var controller: ScreensController
    val font = Font(20.0)

    lateinit var label: Label
    lateinit var hintLabel: Label

    /**
     * Sets the ScreensController.
     */
    override fun setScreenParent(screenParent: ScreensController) {
        controller = screenParent
    }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        println("2. Initializing Vantiv Payment")
        if (PosAppsProperties.getUserName() == null) {
            label.font = font
            label.text = NOT_LOGGED_IN
            label.addEventHandler(MouseEvent.MOUSE_CLICKED, object : EventHandler<MouseEvent> {
                override fun handle(event: MouseEvent) {
                    controller.setScreen(Screens.Registration.name)
                }
            })
        } else if (PosAppsProperties.getPaymentTerminalAddress() == null ||
                PosAppsProperties.getAuthKey() == null ||
                PosAppsProperties.getRegisterId() == null) {
            // A null in any one of the three terminal settings is enough to show this prompt
            // instead of starting a payment.
            label.font = font
            label.text = NOT_CONFIGURED
            label.addEventHandler(MouseEvent.MOUSE_CLICKED, object : EventHandler<MouseEvent> {
                override fun handle(event: MouseEvent) {
                    controller.setScreen(Screens.VantivConfig.name)
                }
            })
        } else {
            val task = VantivPaymentTask()
            // Both labels follow the background task's status messages
            label.textProperty().bind(task.messageProperty())
            hintLabel.textProperty().bind(task.messageProperty())
            // JavaFX runs setOnFailed on the application thread. The bindings must be released
            // first, because setting the text of a bound property throws.
            task.setOnFailed {
                label.textProperty().unbind()
                hintLabel.textProperty().unbind()
                label.text = TERMINAL_ERROR
                hintLabel.text = task.exception.toString()
            }

            // The task runs on its own thread, so initialize returns without waiting for it.
            Thread(task).start()
        }
    }
}
