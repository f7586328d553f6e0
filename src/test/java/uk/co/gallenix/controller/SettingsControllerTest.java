/*
 * Opens the Settings screen against stored properties. It checks that the controls show what was
 * saved, that Save writes back what the controls hold, and that the update action either reports
 * failure or replaces the client jar. Settings are written before the screen loads, because the
 * controller reads them while loading.
 */
package uk.co.gallenix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.jar.JarInputStream;

import org.junit.jupiter.api.Test;

import uk.co.gallenix.TestTill;
import uk.co.gallenix.common.Utilities;

// The Settings screen shows what is saved, and Save keeps what it shows
class SettingsControllerTest {

	static SettingsController show() throws Exception {
		SettingsController settings = TestTill.screen("Settings");
		TestTill.waitFor(() -> !settings.loadingOverlay.isVisible());
		return settings;
	}

	@Test
	void reopenedSettingsKeepTheEndpointHidingChoicesAndPassword() throws Exception {
		// Database credentials are placed in AppContext before the screen loads.
		TestTill.useDatabase();
		TestTill.logIn("sam@shop.example", "letmein");
		TestTill.setting("customer-api", "true");
		TestTill.setting("customer-api-endpoint", "live");
		TestTill.setting("hide-payment-processing", "true");

		SettingsController settings = show();
		assertEquals("live", settings.customerApiEndpoint.getValue());
		assertTrue(settings.hidePaymentProcessing.isSelected());
		// The stored password is encrypted, so the field showing the plain text proves the screen
		// decrypts it.
		assertEquals("letmein", settings.password.getText());

		TestTill.onFx(() -> {
			settings.hidePaymentProcessing.setSelected(false);
			settings.password.setText("changed");
			// Called directly on the FX thread, with a null event, as a button press would call
			// it.
			settings.saveSettings(null);
			return null;
		});
		assertEquals("live", PosAppsProperties.getProperties().getProperty("customer-api-endpoint"));
		assertEquals("false", PosAppsProperties.getProperties().getProperty("hide-payment-processing"));
		// The password is stored encrypted again, so it is decrypted before the comparison.
		assertEquals("changed", Utilities.decrypt(PosAppsProperties.getPassword()));
	}

	@Test
	void updateReplacesTheClientJarOrSaysItFailed() throws Exception {
		TestTill.logIn("sam@shop.example", "letmein");
		File lib = new File(System.getProperty("user.home"), ".posapps/lib");
		File jar = new File(lib, "PosApps-Client.jar");
		// The jar is deleted before its directory, because a directory can only be deleted when it
		// is empty. The first update then runs with no library directory at all.
		jar.delete();
		lib.delete();
		SettingsController settings = show();

		TestTill.onFx(() -> {
			settings.updateApplication(null);
			return null;
		});
		// The update runs in the background, so the test polls the label until the result appears.
		TestTill.waitFor(() -> settings.label.getText().startsWith("Update failed"));
		assertEquals("Update failed! Please try again", settings.label.getText());

		lib.mkdirs();
		// A placeholder jar that the update must overwrite with the real client.
		Files.write(jar.toPath(), "old".getBytes());
		TestTill.onFx(() -> {
			settings.updateApplication(null);
			return null;
		});
		TestTill.waitFor(() -> settings.label.getText().startsWith("Please restart"));
		try (JarInputStream client = new JarInputStream(new FileInputStream(jar))) {
			// The replaced jar must carry this version in its manifest, which shows the download
			// took the placeholder's place.
			assertEquals("1.5.0", client.getManifest().getMainAttributes().getValue("Implementation-Version"));
		}
		// No temporary .part file may be left once the update finishes.
		assertFalse(new File(lib, "PosApps-Client.jar.part").exists());
	}
}
