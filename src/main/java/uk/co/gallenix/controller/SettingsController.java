package uk.co.gallenix.controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

import screensframework.ControlledScreen;
import screensframework.ScreensController;

import uk.co.gallenix.common.Screens;
import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.dao.ResourceDao;
import uk.co.gallenix.dao.ResourceDaoJDBC;
import uk.co.gallenix.domain.ClientApplication;
import uk.co.gallenix.service.DefaultService;

/**
 * Controller for the settings screen. It loads the stored properties into the form on a background
 * task, writes the form back on save, and can download a new client jar.
 */
public class SettingsController implements Initializable,
        ControlledScreen {

    final static Logger logger = Logger.getLogger(SettingsController.class);
    public ScreensController controller;
    public ResourceDao resourceDao = new ResourceDaoJDBC();

    public
    @FXML
    TextField emailAddress;
    public
    @FXML
    PasswordField password;
    public
    @FXML
    Label version;
    public
    @FXML
    CheckBox receipts;
    public
    @FXML
    Button save;
    public
    @FXML
    ProgressBar progressBar;
    public
    @FXML
    Label label;
    public
    @FXML
    StackPane loadingOverlay;
    public
    @FXML TextField terminalAddress;
    public
    @FXML TextField authKey;
    public
    @FXML TextField registerId;
    public
    @FXML
    CheckBox hidePaymentProcessing;
    public
    @FXML TextField psTerminalAddress;
    public
    @FXML TextField psAuthKey;
    public
    @FXML TextField psRegisterId;
    public
    CheckBox customerApi;
    public
    @FXML
    ChoiceBox<String> customerApiEndpoint;

    /**
     * Downloads the client jar on a worker thread. The progress bar and the label are bound to the
     * task, so the task drives them from its own thread.
     */
    @FXML
    public void updateApplication(ActionEvent e) {
        logger.debug("Start");
        Task task = new Task<Void>() {
            @Override protected Void call() throws Exception {
                logger.debug("Start");
                // The task does not run on the FX thread, so this change to a node is handed to
                // Platform.runLater.
                Platform.runLater(() -> progressBar.setVisible(true));
                logger.debug("Start of download");

                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(
                        "https://vendor.example/services/pos/clientapplication/download/Unicenta");
                HttpResponse response = httpClient.execute(httpGet);
                logger.debug("End of reponse");

                InputStream remoteContentStream = response.getEntity().getContent();
                OutputStream localFileStream = null;

                logger.debug("Got input stream");

                // This is negative when the server sends no content length, so the progress then
                // cannot be shown as a fraction of the whole file.
                long fileSize = response.getEntity().getContentLength();
                File localFile = new File(
                        System.getProperty("user.home") + "/.posapps/lib/PosApps-Client.jar");
                // the download goes to a file of its own, which replaces the jar once it is whole
                File partFile = new File(localFile.getPath() + ".part");
                try {
                    localFileStream = new FileOutputStream(partFile);

                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];

                    int amountComplete = 0;
                    int sizeOfChunk;
                    while ((sizeOfChunk = remoteContentStream.read(buffer)) != -1) {
                        localFileStream.write(buffer, 0, sizeOfChunk);
                        amountComplete += sizeOfChunk;
                        updateProgress(amountComplete, fileSize);
                    }
                } finally {
                    if (localFileStream != null) {
                        localFileStream.close();
                    }
                    remoteContentStream.close();
                    httpClient.getConnectionManager().shutdown();
                }
                // REPLACE_EXISTING is needed because the jar normally exists already. Without it
                // the move would throw FileAlreadyExistsException.
                Files.move(partFile.toPath(), localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                logger.debug("Install Complete");
                logger.debug("End");
                // The label is bound to the message property, so this text shows on the label.
                updateMessage("Please restart uniCenta oPOS");
                return null;
            }
        };
        progressBar.progressProperty().bind(task.progressProperty());
        // While this binding holds, calling setText on the label throws. Every direct write to the
        // label therefore unbinds it first.
        label.textProperty().bind(task.messageProperty());
        // Task handlers run on the FX thread, so the label can be changed here directly.
        task.setOnFailed(new EventHandler() {
            @Override public void handle(Event t) {
                logger.error(task.getException());
                label.textProperty().unbind();
                label.setText("Update failed! Please try again");
            }
        });
        Thread download = new Thread(task);
        download.start();
    }

    @FXML
    public void toggleSaveButton() {}

    /**
     * Receipts go to both the database and the properties, and everything else goes to the
     * properties only. Nothing is persisted until setProperties runs at the end.
     */
    @FXML
    public void saveSettings(ActionEvent e) {
        // Update receipts
        if (receipts.isSelected()) {
            resourceDao.enableDigitalReceipt();
            PosAppsProperties.setReceiptsEnabled(true);
        } else {
            resourceDao.disableDigitalReceipt();
            PosAppsProperties.setReceiptsEnabled(false);
        }

            // Set email address
            PosAppsProperties.setUserName(emailAddress.getText());
            // Set password
            PosAppsProperties.setPassword(Utilities.encrypt(password.getText()));

        // Hide payment processing
        if (hidePaymentProcessing.isSelected()) {
            PosAppsProperties.setHidePaymentProcessing(true);
        } else {
            PosAppsProperties.setHidePaymentProcessing(false);
        }

        // Set payment terminal settings

        if (terminalAddress.getText()!=null) {
            PosAppsProperties.setPaymentTerminalAddress(terminalAddress.getText());
        }

        if (authKey.getText()!=null) {
            PosAppsProperties.setAuthKey(authKey.getText());
        }

        if (registerId.getText()!=null) {
            PosAppsProperties.setRegisterId(registerId.getText());
        }

        // Set ps payment terminal settings
        if (psTerminalAddress.getText()!= null) {
            PosAppsProperties.setPsPaymentTerminalAddress(psTerminalAddress.getText());
        }

        if (psAuthKey.getText()!= null) {
            PosAppsProperties.setPsAuthKey(psAuthKey.getText());
        }

        if (psRegisterId.getText()!= null) {
            PosAppsProperties.setPsRegisterId(psRegisterId.getText());
        }

        // The endpoint is written only while the customer API is enabled. Disabling the API leaves
        // the last stored endpoint in place.
        if (customerApi.isSelected()) {
            PosAppsProperties.setCustomerApiEnabled(true);
            // initialize selects the first option, so this is "test" unless the user or a stored
            // value changed it.
            PosAppsProperties.setCustomerApiEndpoint(customerApiEndpoint.getSelectionModel().getSelectedItem());
        } else {
            PosAppsProperties.setCustomerApiEnabled(false);
        }

        // A download started earlier may still have the label bound to its message. Without this
        // unbind the setText calls below would throw.
        label.textProperty().unbind();
        // The return value reports whether the properties were saved, and the label tells the user
        // which case occurred.
        if (PosAppsProperties.setProperties()) {
            label.setText("Update successful! Please restart uniCenta oPOS");
        } else {
            label.setText("Settings not saved! Please contact support");
        }

    }

    @FXML
    public void toggleReceipts(ActionEvent e) {
        toggleSaveButton();
    }

    @FXML
    public void toggleCustomerApi(ActionEvent e) {
        toggleSaveButton();
    }

    /**
     * Fills the endpoint choices and defaults them to "test" before the stored values are loaded.
     * The stored values then override that default in onSucceeded.
     */
    @Override public void initialize(URL url, ResourceBundle rb) {
        save.setDisable(false);

        ObservableList<String> options =
                FXCollections.observableArrayList(
                        "test",
                        "live"
                );
        customerApiEndpoint.setItems(options);
        customerApiEndpoint.getSelectionModel().select(0);

        final Task<String[]> task = new Task<String[]>() {
            @Override protected String[] call() throws Exception {
                String[] values = new String[10];
                DefaultService defaultService
                        = new DefaultService();
                ClientApplication clientApplication
                        = defaultService.getClientApplication();

                // A null client application skips the version check, and the task still succeeds.
                if (clientApplication != null) {
                    String version = clientApplication.getAppVersion();
                    if (!version.equals(
                            "1.4.7")) {
                        // Version mismatch is currently not acted upon
                    }
                }


                return values;
            }
        };
        // This runs on the FX thread only when call() completes. If call() throws, the form stays
        // empty and the loading overlay stays visible.
        task.setOnSucceeded(new EventHandler() {

            @Override public void handle(Event t) {
                // With no stored user name, the label becomes a link to the registration screen.
                if (PosAppsProperties.getUserName() == null) {
                    label.setText("Not logged in! Click here to login");
                    label.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                        @Override
                        public void handle(MouseEvent e) {
                            controller.setScreen(Screens.Registration.name());
                        }
                    });
                }
                version.setText("1.4.7");
                emailAddress.setText(PosAppsProperties.getUserName());
                password.setText(Utilities.decrypt(PosAppsProperties.getPassword()));
                receipts.setSelected(PosAppsProperties.isReceiptsEnabled());
                customerApi.setSelected(PosAppsProperties.isCustomerApiEnabled());
                // The stored endpoint should be one of "test" or "live" so that it matches an item
                // in the choice box.
                if (PosAppsProperties.getProperties().getProperty("customer-api-endpoint") !=null) {
                    customerApiEndpoint.getSelectionModel().select(PosAppsProperties.getProperties().getProperty("customer-api-endpoint"));
                }
                hidePaymentProcessing.setSelected(PosAppsProperties.hidePaymentProcessing());
                // Keys that are absent leave the field at its empty default rather than setting it
                // to null.
                if (PosAppsProperties.getProperties().getProperty("payment-terminal-address") !=null) {
                    terminalAddress.setText(PosAppsProperties.getProperties().getProperty("payment-terminal-address"));
                }
                if (PosAppsProperties.getProperties().getProperty("auth-key") !=null) {
                    authKey.setText(PosAppsProperties.getProperties().getProperty("auth-key"));
                }
                if (PosAppsProperties.getProperties().getProperty("register-id") !=null) {
                    registerId.setText(PosAppsProperties.getProperties().getProperty("register-id"));
                }
                if (PosAppsProperties.getProperties().getProperty("ps-payment-terminal-address") !=null) {
                    psTerminalAddress.setText(PosAppsProperties.getProperties().getProperty("ps-payment-terminal-address"));
                }
                if (PosAppsProperties.getProperties().getProperty("ps-auth-key") !=null) {
                    psAuthKey.setText(PosAppsProperties.getProperties().getProperty("ps-auth-key"));
                }
                if (PosAppsProperties.getProperties().getProperty("ps-register-id") !=null) {
                    psRegisterId.setText(PosAppsProperties.getProperties().getProperty("ps-register-id"));
                }
                // The overlay is hidden only after every field has been filled, so the user never
                // edits a half-loaded form.
                loadingOverlay.setVisible(false);
            }

        });
        Thread thread = new Thread(task);
        thread.start();
    }

    @Override
    public void setScreenParent(ScreensController screenParent) {
        controller = screenParent;
    }
}
