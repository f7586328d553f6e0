package uk.co.gallenix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import uk.co.gallenix.TestTill;

// The Settings screen shows what is saved, and Save keeps what it shows
class SettingsControllerTest {

	@Test
	void reopenedSettingsKeepTheEndpointAndHidingChoices() throws Exception {
		TestTill.useDatabase();
		TestTill.logIn("sam@shop.example", "letmein");
		TestTill.setting("customer-api", "true");
		TestTill.setting("customer-api-endpoint", "live");
		TestTill.setting("hide-payment-processing", "true");

		SettingsController settings = TestTill.screen("Settings");
		TestTill.waitFor(() -> !settings.loadingOverlay.isVisible());
		assertEquals("live", settings.customerApiEndpoint.getValue());
		assertTrue(settings.hidePaymentProcessing.isSelected());

		TestTill.onFx(() -> {
			settings.hidePaymentProcessing.setSelected(false);
			settings.saveSettings(null);
			return null;
		});
		assertEquals("live", PosAppsProperties.getProperties().getProperty("customer-api-endpoint"));
		assertEquals("false", PosAppsProperties.getProperties().getProperty("hide-payment-processing"));
	}
}
