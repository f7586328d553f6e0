/*
 * Opens a Swing dialog titled "posApps" that hosts a JavaFX panel, and builds its scene later on
 * the JavaFX thread from mainContainer. closeWindow finds these dialogs by the same title.
 * getPaymentWindow picks a window from a given list.
 */
package uk.co.gallenix.common

import com.openbravo.pos.forms.JRootFrame
import com.openbravo.pos.payment.JPaymentSelect
import java.awt.Window
import java.util.Timer
import java.util.TimerTask
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.Group
import javafx.scene.Scene
import javax.swing.JDialog
import screensframework.ScreensController
import uk.co.gallenix.controller.PosAppsProperties

class ScreenUtil {

    internal var mainContainer = ScreensController()

    fun initAndShowGUI(rootWindow: Window?) {

        Thread.sleep(500)
        val jDialog = JDialog(rootWindow)
        val fxPanel = JFXPanel()

        jDialog.title = "posApps"
        jDialog.add(fxPanel)
        jDialog.setSize(600, 430)
        jDialog.setLocationRelativeTo(rootWindow)

        // Every screen gets 600x430 except Email, which gets 425x360; PaymentSense also drops the
        // window frame.
        if (AppContext.initScreen == Screens.PaymentSense.name) {
            jDialog.isUndecorated = true
            jDialog.setSize(600, 430)
        }

        if (AppContext.initScreen == Screens.Dejavoo.name) {
            jDialog.setSize(600, 430)
        }

        if (AppContext.initScreen == Screens.Email.name) {
            jDialog.setSize(425, 360)
        }

        val point = jDialog.location
        point.x = point.x + 80
        point.y = point.y + 50

        jDialog.location = point
        jDialog.isVisible = true

        // Keeps the JavaFX runtime alive after its windows close, so later dialogs can reuse it.
        Platform.setImplicitExit(false)
        Platform.runLater { initFX(fxPanel) }
    }


    fun getPaymentWindow(allWindows: Array<Window>): Window? {

        var returnWindow: Window? = null

        // Scans from the end and skips JRootFrame; a focused or active window, or a JPaymentSelect
        // with a valid root pane, ends the search. Otherwise each visited window overwrites the
        // result, so with no match the earliest non-root window wins.
        for (window in allWindows.reversed()) {

            if (window is JRootFrame) {
                continue
            } else if (window.isFocused || window.isActive) {
                returnWindow = window
                break
            } else if (window is JPaymentSelect) {
                val rootPane = window.rootPane
                if (rootPane.isValid) {
                    returnWindow = window
                    break
                }
            }
            returnWindow = window
        }
        return returnWindow
    }

    fun closeWindow(seconds: Long) {
        // A daemon timer: after seconds*1000 ms (3 gives 3000) it disposes every JDialog titled
        // "posApps", then cancels itself.
        val timer = Timer(true)
        timer.schedule(
            object : TimerTask() {
                override fun run() {
                    var windows = Window.getWindows()

                    for (window in windows.reversed()) {
                        if (window is JDialog) {
                            println(" is JDialog " + (window is JDialog) + " | window : " + window + " ")
                            if (window.title == "posApps") {
                                println("closing window " + window + " ")
                                window.dispose()
                            }
                        }
                    }
                    timer.cancel()
                }
            },
            seconds * 1000
        )
    }

    @Throws(Exception::class)
    private fun createScene(): Scene {

        if (PosAppsProperties.isPresent()) {
            mainContainer.setScreen(AppContext.initScreen)
        } else {
            mainContainer.setScreen(Screens.Registration.name)
        }
        val root = Group()
        root.children.addAll(mainContainer)

        return Scene(root)
    }

    @Throws(Exception::class)
    private fun initFX(fxPanel: JFXPanel) {
        fxPanel.scene = createScene()
    }
}
