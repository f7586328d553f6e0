package uk.co.gallenix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.controller.PosAppsProperties;

// Sets PosApps up as the till and a login do, against what stubs/services starts
public class TestTill {

	/**
	 * The tests expect a local database with user and password unicenta.
	 */
	public static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/unicentaopos";

	public static void useDatabase() {
		AppContext.dbURL = DB_URL;
		AppContext.dbUser = "unicenta";
		AppContext.dbPassword = "unicenta";
	}

	// Stores the credentials as RegistrationController does after a login
	public static void logIn(String emailAddress, String password) {
		// Makes sure user.home exists before the properties are stored.
		new File(System.getProperty("user.home")).mkdirs();
		PosAppsProperties.setUserName(emailAddress);
		// The password is stored encrypted, in the form that decrypt reads back.
		PosAppsProperties.setPassword(Utilities.encrypt(password));
		PosAppsProperties.setProperties();
	}

	// Stores a setting as the config screens do
	public static void setting(String key, String value) throws IOException {
		Properties properties = PosAppsProperties.getProperties();
		properties.setProperty(key, value);
		// Writes straight to the file, so a screen loaded afterwards reads this setting.
		properties.store(new FileOutputStream(PosAppsProperties.FILE_NAME), null);
	}

	// Runs the step on the JavaFX thread, once it is started, and waits for its result
	public static <T> T onFx(Callable<T> step) throws Exception {
		CompletableFuture<T> done = new CompletableFuture<T>();
		Platform.runLater(() -> {
			try {
				// Exceptions and failed assertions both reach the caller through get.
				done.complete(step.call());
			} catch (Throwable e) {
				done.completeExceptionally(e);
			}
		});
		// Fails with a timeout if JavaFX was never started or the step hangs.
		return done.get(30, TimeUnit.SECONDS);
	}

	// Waits, up to 20 seconds, until a screen's background task has shown its result
	public static void waitFor(Callable<Boolean> shown) throws Exception {
		// Makes 200 polls 100 ms apart, each run on the FX thread. If the result never shows, this
		// returns without an error, so callers assert afterwards.
		for (int i = 0; i < 200 && !onFx(shown); i++) {
			Thread.sleep(100);
		}
	}

	// Loads a screen's view into a scene of its own and gives its controller
	public static <T> T screen(String name) throws Exception {
		new JFXPanel(); // starts JavaFX, as the posApps dialog does
		return onFx(() -> {
			FXMLLoader loader = new FXMLLoader(TestTill.class.getResource("/uk/co/gallenix/view/" + name + ".fxml"));
			// Putting the view in a Scene lets tests apply CSS to its controls.
			new Scene(loader.<Parent>load());
			return loader.<T>getController();
		});
	}
}
