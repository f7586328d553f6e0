package uk.co.gallenix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.controller.PosAppsProperties;

// Sets PosApps up as the till and a login do, against what stubs/services starts
public class TestTill {

	public static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/unicentaopos";

	public static void useDatabase() {
		AppContext.dbURL = DB_URL;
		AppContext.dbUser = "unicenta";
		AppContext.dbPassword = "unicenta";
	}

	// Stores the credentials as RegistrationController does after a login
	public static void logIn(String emailAddress, String password) {
		new File(System.getProperty("user.home")).mkdirs();
		PosAppsProperties.setUserName(emailAddress);
		PosAppsProperties.setPassword(Utilities.encrypt(password));
		PosAppsProperties.setProperties();
	}

	// Stores a setting as the config screens do
	public static void setting(String key, String value) throws IOException {
		Properties properties = PosAppsProperties.getProperties();
		properties.setProperty(key, value);
		properties.store(new FileOutputStream(PosAppsProperties.FILE_NAME), null);
	}
}
