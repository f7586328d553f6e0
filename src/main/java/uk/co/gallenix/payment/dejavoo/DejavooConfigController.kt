/*
 * Edits and saves the Dejavoo terminal settings. initialize fills the three text fields from the
 * shared application properties. saveTerminalAddress copies the fields back and writes the whole
 * property set to PosAppsProperties.FILE_NAME. It then leaves this screen for
 * AppContext.initScreen through the ScreensController given by setScreenParent, so setScreenParent
 * must be called before any save.
 */
package uk.co.gallenix.payment.dejavoo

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

open class DejavooConfigController : Initializable, ControlledScreen {

    /**
     * Property keys for the three settings; initialize reads them and saveTerminalAddress writes
     * them under the same names.
     */
    val PAYMENT_TERMINAL_ADDRESS = "payment-terminal-address"
    val AUTH_KEY = "auth-key"
    val REGISTER_ID = "register-id"

    lateinit var controller: ScreensController
    lateinit var save: Button
    lateinit var terminalAddress: TextField
    lateinit var hintLabel: Label
    lateinit var authKey: TextField
    lateinit var registerId: TextField

    fun saveTerminalAddress(event: ActionEvent) {
        val properties = PosAppsProperties.getProperties()
        properties.setProperty(PAYMENT_TERMINAL_ADDRESS, terminalAddress.text)
        properties.setProperty(AUTH_KEY, authKey.text)
        properties.setProperty(REGISTER_ID, registerId.text)

        try {
            // Overwrites the file with every entry in the properties object, not only these three.
            // use closes the stream even if store fails.
            FileOutputStream(PosAppsProperties.FILE_NAME).use { properties.store(it, null) }
            hintLabel.text = "Configuration saved!"
            controller.unloadScreen(Screens.Dejavoo.name)
            controller.setScreen(AppContext.initScreen)
        } catch (ex: IOException) {
            // On a write failure the screen stays open with this hint, and the in-memory
            // properties keep the new values.
            hintLabel.text = "An error occurred! Please contact support"
            println(ex)
        }
    }

    override fun initialize(url: URL?, rb: ResourceBundle?) {
        terminalAddress.text = PosAppsProperties.getProperties()?.getProperty(PAYMENT_TERMINAL_ADDRESS)
        authKey.text = PosAppsProperties.getProperties()?.getProperty(AUTH_KEY)
        registerId.text = PosAppsProperties.getProperties()?.getProperty(REGISTER_ID)
    }

    override fun setScreenParent(screenParent: ScreensController) {
        controller = screenParent
    }

}
