/*
 * Drives ScreensController on the JavaFX thread through one view name. It checks that a view is
 * cached once loaded, that unloading it forces a fresh load, and that an unknown name is reported
 * as false rather than thrown.
 */
package screensframework;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;

import org.junit.jupiter.api.Test;

import uk.co.gallenix.TestTill;

class ScreensControllerTest {

	@Test
	void loadsAViewByNameAndAfreshAfterUnload() throws Exception {
		new JFXPanel(); // starts JavaFX, as the posApps dialog does

		TestTill.onFx(() -> {
			ScreensController screens = new ScreensController();
			assertTrue(screens.setScreen("DejavooConfig"));
			Node first = screens.getChildren().get(0);
			// The second request hits the map, so the same node instance is shown again.
			assertTrue(screens.setScreen("DejavooConfig"));
			assertSame(first, screens.getChildren().get(0));

			// Removing the cache entry returns true only because the view was loaded above.
			assertTrue(screens.unloadScreen("DejavooConfig"));
			assertTrue(screens.setScreen("DejavooConfig"));
			assertNotSame(first, screens.getChildren().get(0));

			// No view file exists for this name, so loading throws. setScreen catches that and
			// returns false.
			assertFalse(screens.setScreen("NoSuchScreen"));
			return null;
		});
	}
}
