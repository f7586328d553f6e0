/*
 * Login screen for the receipts service. getLogin checks the credentials through DefaultService.
 * On success it stages the email, the encrypted password and receipt defaults in
 * PosAppsProperties, writes them, and switches to the app's initial screen. The screen can also
 * request a password reminder and open the registration site in a browser. It lets the user switch
 * digital receipts on or off through ResourceDao, and initialize sets the checkbox from that
 * state.
 */
package uk.co.gallenix.controller;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

import org.apache.log4j.Logger;

import screensframework.ControlledScreen;
import screensframework.ScreensController;

import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.dao.ResourceDao;
import uk.co.gallenix.dao.ResourceDaoJDBC;
import uk.co.gallenix.domain.SystemUser;
import uk.co.gallenix.service.DefaultService;

public class RegistrationController implements Initializable, ControlledScreen{
	static final Logger logger = Logger.getLogger(RegistrationController.class);
	
	public ScreensController controller;
	@FXML public TextField emailLogin;	
	@FXML public PasswordField passwordLogin;
	@FXML public Button login;
	@FXML public GridPane messagePane;
	@FXML public Label hintLabel;
	@FXML public Button register;
	@FXML public Hyperlink passwordSend;
	@FXML public CheckBox disable;
	/**
	 * getImageType compares its argument against these values.
	 */
	public static String SUCCESS = "success";
	public static String FAIL = "fail";
	
	/**
	 * toggleRegisterButton reads four of these flags; firstNameComplete and lastNameComplete play
	 * no part in it.
	 */
	public Boolean firstNameComplete = false;
	public Boolean lastNameComplete = false;
	public Boolean emailAddressComplete = false;
	public Boolean passwordComplete = false;
	public Boolean passwordCheckComplete = false;
	public Boolean termsComplete = false;
	ResourceDao resourceDao = new ResourceDaoJDBC();

	@Override
	public void setScreenParent(ScreensController screenParent) {
		this.controller=screenParent;		
	}
	
	/**
	 * The service is called only for a well-formed address. The hint appears whatever the request
	 * returns.
	 */
	public void sendPassword(ActionEvent event){
		if(Utilities.isValidEmailAddress(this.emailLogin.getText())){
			this.hintLabel.setText("Please check your ReceiptPortal account details");
			DefaultService.requestPassword(this.emailLogin.getText());
		}
		else{
			this.hintLabel.setText("Please enter a valid email adddress");
		} 
	}
	
	@FXML public void getRegistration(ActionEvent event){
		String url = "https://receipts-portal.example";
		// When the AWT Desktop is unavailable, the xdg-open command is used instead. Failures on
		// either path are only printed, and the user sees nothing.
		if (Desktop.isDesktopSupported()) {
			logger.debug("Desktop supported!");
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.browse(new URI(url));
			} catch (IOException | URISyntaxException e) {
				e.printStackTrace();
			}
		}
		else {
			logger.debug("Desktop NOT supported!");
			Runtime runtime = Runtime.getRuntime();
			try {
				runtime.exec("xdg-open " + url);
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@FXML public void checkEmail(MouseEvent event){		
		
	}
	@FXML public void validatePassword(KeyEvent event){
		
	}
	@FXML public void validateSecondPassword(KeyEvent event){		
		
	}
	@FXML public void acceptTerms(ActionEvent event){
		
	}
	
	@FXML public void getLogin(ActionEvent event){
		// The login check uses the password as typed. Only the copy written to the file is
		// encrypted.
		SystemUser systemUser = DefaultService.loginUser(this.emailLogin.getText(), this.passwordLogin.getText());
		if(systemUser != null){
			String encryptedPassword = Utilities.encrypt(this.passwordLogin.getText());
			
			AppContext.setSystemUserEmail(this.emailLogin.getText());
			// The values must be staged before setProperties runs, because it throws on a null
			// user name or password.
			PosAppsProperties.setUserName(this.emailLogin.getText());
			PosAppsProperties.setPassword(encryptedPassword);
			PosAppsProperties.setReceiptTemplate("Printer.Ticket");
			PosAppsProperties.setReceiptsEnabled(true);
			// If the save fails, the screen does not change and the user is told.
			// PosAppsProperties getters would not return the new login.
			if(!PosAppsProperties.setProperties()){
				this.hintLabel.setText("Login not saved! Please contact support");
				return;
			}
			this.controller.setScreen(AppContext.getInitScreen());
		}
		else{
			this.hintLabel.setText("No user found with details entered !");
		}
	}
	
	@FXML public void checkLoginEmail(MouseEvent event){
		
	}
	
	@FXML public void validateLoginPassword(KeyEvent event){		
		// Any key press in the password field enables login. Nothing checks the text.
		this.login.setDisable(false);
	}
	
	@Override public void initialize(URL url, ResourceBundle rb) {
		// The checkbox is named disable, so it is ticked when digital receipts are not activated.
		if(resourceDao.isDigitalReceiptActivated()) {
			disable.setSelected(false); 
		}
		else {
			disable.setSelected(true);
		}
	}
	public Image getImageType(String type){
		if(type == null){
			return null;
		}
		Image image = null;
		// A null type gives null. Any other value that is not SUCCESS, including FAIL, gets the
		// delete image.
		if(type.equals(SUCCESS)){
			image = new Image("/uk/co/gallenix/view/images/check_32.png");			
		}
		else{
			image = new Image("/uk/co/gallenix/view/images/delete_32.png");
		}
		return image;
	}
	
	public void toggleRegisterButton() {
		// The register button is enabled only when all four flags are true.
		if(emailAddressComplete && passwordComplete && passwordCheckComplete && termsComplete) {
			this.register.setDisable(false);
		}
		else{
			this.register.setDisable(true);
		}			
	}

	public void toggleDigitalReceipts(ActionEvent event) {
		// A ticked box disables receipts and an unticked box enables them. Both paths ask for a
		// restart for the change to take effect.
		if(this.disable.isSelected()) {
			resourceDao.disableDigitalReceipt();
			hintLabel.setText("Please restart uniCenta oPOS");
		}
		else {
			resourceDao.enableDigitalReceipt();
			hintLabel.setText("Please restart uniCenta oPOS");
		}
	}
}
