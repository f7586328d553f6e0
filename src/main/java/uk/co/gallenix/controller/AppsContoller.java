/*
 * Screen controller that does no setup of its own and only keeps the ScreensController it is
 * given, so the screen holds a reference to its parent.
 */
package uk.co.gallenix.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

import screensframework.ControlledScreen;
import screensframework.ScreensController;

public class AppsContoller implements Initializable,ControlledScreen {

	public ScreensController controller;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {	
	}

	@Override
	public void setScreenParent(ScreensController screenParent) {
		this.controller=screenParent;
	}
		
}
