/*
 * A JavaFX screen controller for editing three payment terminal settings kept in the shared
 * PosAppsProperties set. initialize fills the text fields from the stored values.
 * saveTerminalAddress copies the fields back, writes the whole property set to
 * PosAppsProperties.FILE_NAME, then unloads this screen and shows the initial screen.
 * setScreenParent must run before a save, because controller is lateinit.
 */
package uk.co.gallenix.payment.paymentsense

import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.ResourceBundle

import javafx.event.ActionEvent
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField

import screensframework.ControlledScreen
import screensframework.ScreensController

import uk.co.gallenix.common.AppContext
import uk.co.gallenix.common.Screens
import uk.co.gallenix.controller.PosAppsProperties

open class PaymentSenseConfigController: Initializable, ControlledScreen {


    /**
     * Both initialize and saveTerminalAddress use these keys, so each field reads back exactly
     * what was saved under its key.
     */
    val PAYMENT_TERMINAL_ADDRESS: String = "ps-payment-terminal-address"
    val AUTH_KEY: String = "ps-auth-key"
    val REGISTER_ID: String = "ps-register-id"

    lateinit var controller: ScreensController
    lateinit var save: Button
    lateinit var psTerminalAddress: TextField
    lateinit var hintLabel: Label
    lateinit var psAuthKey: TextField
    lateinit var psRegisterId: TextField

    fun saveTerminalAddress(event: ActionEvent) {
        val properties = PosAppsProperties.getProperties()

        properties.setProperty(PAYMENT_TERMINAL_ADDRESS, psTerminalAddress.text)
        properties.setProperty(AUTH_KEY, psAuthKey.text)
        properties.setProperty(REGISTER_ID, psRegisterId.text)

        try {
            // use closes the stream even if store throws. The screen changes only after a
            // successful write; on an IOException the user stays here and sees the error hint.
            FileOutputStream(PosAppsProperties.FILE_NAME).use { properties.store(it, null) }
            hintLabel.text = "Configuration saved successfully"
            controller.unloadScreen(Screens.PaymentSense.name)
            controller.setScreen(AppContext.getInitScreen())

        } catch (ex: IOException) {
            hintLabel.text = "An error occurred. Please contact support!"
            println(ex)
        }
    }

    override fun initialize(url: URL?, rb: ResourceBundle?) {
        psTerminalAddress.text = PosAppsProperties.getProperties()?.getProperty(PAYMENT_TERMINAL_ADDRESS)
        psAuthKey.text = PosAppsProperties.getProperties()?.getProperty(AUTH_KEY)
        psRegisterId.text = PosAppsProperties.getProperties()?.getProperty(REGISTER_ID)
    }

    override fun setScreenParent(screenParent: ScreensController) {
        controller = screenParent
    }
}
