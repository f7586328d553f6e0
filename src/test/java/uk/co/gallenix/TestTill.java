package uk.co.gallenix;

import java.io.File;

import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.controller.PosAppsProperties;

// Sets PosApps up as the till and a login do, against what stubs/services starts
public class TestTill {

	public static void useDatabase() {
		AppContext.dbURL = "jdbc:mariadb://127.0.0.1:3306/unicentaopos";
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
}
