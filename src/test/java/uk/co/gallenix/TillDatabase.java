package uk.co.gallenix;

import uk.co.gallenix.common.AppContext;

// Points PosApps at the till's database that stubs/services starts, as PosApps.init does
public class TillDatabase {

	public static void use() {
		AppContext.dbURL = "jdbc:mariadb://127.0.0.1:3306/unicentaopos";
		AppContext.dbUser = "unicenta";
		AppContext.dbPassword = "unicenta";
	}
}
