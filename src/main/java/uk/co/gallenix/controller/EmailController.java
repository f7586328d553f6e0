/*
 * Emails the current receipt to a customer and shows how much of the user's email allowance is
 * left. When the screen loads, a background task fetches the subscription and fills in the plan
 * name, remaining emails, emails sent and a progress ratio. On send, the address is checked and a
 * worker thread uploads the receipt file. The worker then saves one ReceiptProduct per ticket
 * line, each tagged with the returned receiptId. Back on the FX thread, the window closes on
 * success or the button is re-enabled on failure. The receiptId field is written by the worker and
 * read inside a runLater callback.
 */
package uk.co.gallenix.controller;

import com.openbravo.pos.ticket.TicketLineInfo;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

import screensframework.ControlledScreen;
import screensframework.ScreensController;

import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.ScreenUtil;
import uk.co.gallenix.common.Screens;
import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.domain.ReceiptProduct;
import uk.co.gallenix.domain.Subscription;
import uk.co.gallenix.service.DefaultService;

public class EmailController implements Initializable,ControlledScreen{
	static final Logger logger = Logger.getLogger(EmailController.class);
	private ScreenUtil screenUtil = new ScreenUtil();
	
	public ScreensController controller;
	
	@FXML public TextField emailAddress;
	@FXML public Label messageLabel;
	DefaultService defaultService = new DefaultService();
	
	@FXML public ProgressIndicator progressIndicator;
	@FXML public Label subscriptionName;
	@FXML public Label maxEmails;
	@FXML public Label currentEmailCount;
	@FXML public ProgressIndicator sendProgress;
	@FXML public Button sendEmail;
	@FXML public StackPane loadingOverlay;
		
	/**
	 * These are read from the properties file once, when the controller is created. A login saved
	 * afterwards is not seen until a new controller is built.
	 */
	public String systemUserEmail = PosAppsProperties.getUserName();
	/**
	 * This is the stored password value with HTML escaping applied. Unlike initialize, it is not
	 * passed through Utilities.decrypt.
	 */
	public String password = StringEscapeUtils.escapeHtml(PosAppsProperties.getPassword());
	/**
	 * The background upload sets this, and the FX-thread callback reads it to decide between
	 * success and showNoResponse.
	 */
	public String receiptId = null;
	public File receipt;
	
	public void goToPortal(ActionEvent event){
		this.messageLabel.setText("Please go to https://receipts-portal.example and login");
	}
	
	@FXML public void goToSettings(ActionEvent event){
		this.controller.setScreen(Screens.Settings.name());
	}
	
	@FXML public void sendEmail(ActionEvent event){		
		//print the ticket if no receipt image exists yet
		this.receipt = AppContext.RECEIPT_FILE;
		// A receipt file that already exists is reused as it is, so the ticket is printed only
		// when there is none.
		if(!this.receipt.exists()){
			Utilities.printTicket(AppContext.getTicketInfo());
		}
		
		logger.debug("Current Locale !! : " + Locale.getDefault());
		
		final String customerEmail = this.emailAddress.getText();
		// The null check comes first, so the validator never receives null. Any invalid address
		// leaves the button enabled and only marks the field.
		if(customerEmail != null && Utilities.isValidEmailAddress(customerEmail)){
			// Removing one class before adding the other lets the CSS style the field by the
			// latest check only.
			this.emailAddress.getStyleClass().remove("fail");
			this.emailAddress.getStyleClass().add("success");
			this.messageLabel.setText("Sending email receipt");
			this.sendProgress.setVisible(true);
			// Disabling the button stops a second send while the task runs. Only showNoResponse
			// enables it again.
			this.sendEmail.setDisable(true);
			
			// The upload and save run off the FX thread. Any control change inside call() must
			// therefore go through Platform.runLater.
			Task<String> task = new Task<String>() {									
				@Override protected String call() throws Exception {
					receiptId = defaultService.uploadFile(AppContext.RECEIPT_FILE,customerEmail,systemUserEmail,password);
					List<TicketLineInfo> products = AppContext.getTicketInfo().getLines();
					logger.debug(" ***** Products ! *****");
					// If the default locale has no country, Currency.getInstance throws. The task
					// then fails and setOnFailed reports it.
					Currency currency = Currency.getInstance(Locale.getDefault());
					String currencySymbol = currency.getSymbol();
					List<ReceiptProduct> receiptProducts = new ArrayList<ReceiptProduct>();
					
					for(TicketLineInfo product : products){
						ReceiptProduct receiptProduct = new ReceiptProduct();
						
						receiptProduct.setName(product.printName());
						receiptProduct.setQuantity(product.printMultiply());
						// Every amount passes through getNumberValue, so for example a tax of
						// 1.236 is stored as "1.24".
						receiptProduct.setReceiptTax(getNumberValue(product.getTax()));
						logger.debug("Tax"+product.getTax());
						receiptProduct.setReceiptTotal(getNumberValue(product.getValue()));
						logger.debug("Total"+product.getValue());
						receiptProduct.setNetUnitPrice(getNumberValue(product.getPrice()));
						logger.debug("NetUnitPrice"+product.getPrice());
						receiptProduct.setGrossUnitPrice(getNumberValue(product.getPriceTax()));
						logger.debug("GrossUnitPrice"+product.getPriceTax());
						receiptProduct.setCurrencySymbol(currencySymbol);
						receiptProduct.setReceiptEmailId(receiptId);
						
						receiptProducts.add(receiptProduct);
					}
					defaultService.saveReceiptProducts(receiptProducts);
					Platform.runLater(new Runnable() {										
						@Override public void run(){
							// A null or empty id from the upload counts as no response, even
							// though the products were already saved.
							if(receiptId != null && !receiptId.equalsIgnoreCase("")){
								EmailController.this.messageLabel.setText("Email sent! Bye");
								screenUtil.closeWindow(1);
							}
							else{
								showNoResponse();
							}
						}
					});
					return receiptId;
				}
			};
			// setOnFailed runs on the FX thread, so showNoResponse may touch the controls
			// directly. It covers exceptions from the upload, the save or building the products.
			task.setOnFailed(new EventHandler() {
				@Override public void handle(Event event) {
					logger.error(task.getException());
					showNoResponse();
				}
			});
			new Thread(task).start();
		}
		else{
			this.emailAddress.getStyleClass().remove("success");
			this.emailAddress.getStyleClass().add("fail");
			this.messageLabel.setText("Please enter a valid email address");
		}			
	}
	
	/**
	 * Loads the subscription figures without blocking the screen. The send button stays usable
	 * unless the fetch throws.
	 */
	@Override public void initialize(URL url, ResourceBundle rb) {
		Task<String[]> task = new Task<String[]>() {									
			@Override protected String[] call() throws Exception {
				// Only slots 0 to 2 are filled. A null in slot 0 tells the success handler that
				// the fetch failed.
				final String[] values = new String[10];
				try{					
					String userName = PosAppsProperties.getUserName();
					String password = Utilities.decrypt(PosAppsProperties.getPassword());
					Subscription subscription = DefaultService.getSubscription(userName,password);
					values[0] = subscription.getName();
					values[1] = ""+subscription.getMaxEmails();
					values[2] = ""+subscription.getEmailsSent();								
				}
				catch(Exception ex){
					logger.error(ex);
					Platform.runLater(new Runnable() {
						@Override public void run(){
							subscriptionName.setText("Not Online");
							maxEmails.setText("Not Online");
							currentEmailCount.setText("Not Online");
							messageLabel.setText("Services not available! Please check your internet connection");
							sendEmail.setDisable(true);
						}
					});
				}
				return values;
			}
		};
		
		task.setOnSucceeded(new EventHandler() {
			@Override public void handle(Event event) {
				emailAddress.setAlignment(Pos.CENTER);
				emailAddress.setText(AppContext.customerEmail);
				// This early return keeps the "Not Online" texts and skips the number parsing
				// below, which would fail on null.
				if(task.getValue()[0] == null){
					loadingOverlay.setVisible(false);
					return;
				}
				subscriptionName.setText(task.getValue()[0]);
				// The maxEmails label shows what is left, not the maximum. For example, max 500
				// and sent 120 give 380 remaining and a progress of 120/500 = 0.24.
				int remainingEmails = Integer.parseInt(task.getValue()[1]) - Integer.parseInt(task.getValue()[2]);
				maxEmails.setText(""+remainingEmails);
				currentEmailCount.setText(task.getValue()[2]);
				progressIndicator.setProgress((Double.parseDouble(currentEmailCount.getText())/(Double.parseDouble(task.getValue()[1]))));
				loadingOverlay.setVisible(false);
			}
		});
		new Thread(task).start();
	}
	
	@Override public void setScreenParent(ScreensController screenParent) {
		controller = screenParent;
	}
	
	// A send that got no receipt id: say so and let the user send again
	private void showNoResponse(){
		messageLabel.setText("Error! No Response");
		sendProgress.setVisible(false);
		sendEmail.setDisable(false);
	}
	
	/**
	 * Locale.UK fixes the decimal point whatever the default locale is. The pattern "#.##" allows
	 * at most two decimals, drops trailing zeros and adds no grouping: 3.0 gives "3", 2.5 gives
	 * "2.5" and 1234.567 gives "1234.57".
	 */
	public String getNumberValue(double value){
		DecimalFormat twoDecimal = (DecimalFormat)NumberFormat.getInstance(Locale.UK);
		twoDecimal.applyPattern("#.##");		
		return twoDecimal.format(value);
	}
}
