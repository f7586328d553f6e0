package uk.co.gallenix.controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

import screensframework.ControlledScreen;
import screensframework.ScreensController;

import uk.co.gallenix.domain.ClientApplication;
import uk.co.gallenix.service.DefaultService;

/**
 * Screen that, when clicked, compares the server's client application version with 1.4.7. It
 * downloads the client jar only when the two differ.
 */
public class SynchController implements Initializable,
        ControlledScreen {


    final static Logger logger = Logger.getLogger(SynchController.class);
    ScreensController controller;

    @FXML private ImageView synchImage;
    @FXML private ProgressBar progressBar;

    @FXML
    private void synchronise(MouseEvent event) {
        DefaultService defaultService
                = new DefaultService();
        ClientApplication clientApplication
                = defaultService.getClientApplication();

        if (!clientApplication.getAppVersion().equals(
                "1.4.7")
                ) {
            logger.debug("Upgrade Application !");

            Task task = new Task<Void>() {
                @Override protected Void call() throws Exception {
                    logger.debug("Start");

                    logger.debug("Download started");

                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(
                            "https://vendor.example/services/pos/" +
                                    "clientapplication/download/Unicenta"
                    );
                    HttpResponse response = httpClient.execute(httpGet);
                    logger.debug("End of reponse");

                    InputStream remoteContentStream = response.getEntity().getContent();
                    OutputStream localFileStream = null;

                    logger.debug("Got input stream");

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
                    // REPLACE_EXISTING is needed because the jar normally exists already. The jar
                    // is replaced only after the whole download has been written.
                    Files.move(partFile.toPath(), localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    logger.debug("Install Complete");
                    logger.debug("End");

                    return null;
                }
            };
            // Only progress is bound here. This screen has no failure handler, so a failed
            // download shows only through the progress bar stopping.
            progressBar.progressProperty().bind(task.progressProperty());
            Thread download = new Thread(task);
            download.start();
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @Override
    public void setScreenParent(ScreensController screenParent) {
        controller = screenParent;
    }

    private int getBytes(InputStream inputStream) {
        byte buffer[] = new byte[1024];
        int totalSize = 0;
        try {
            int size = 0;
            while ((size = inputStream.read(buffer)) > 0) {
                totalSize += size;
            }
        } catch (IOException ex) {
            logger.error(ex);
        }
        return totalSize;
    }
}
