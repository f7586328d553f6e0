package screensframework;

import java.io.IOException;
import java.util.HashMap;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

// Shows one screen at a time by name, loading its view the first time it is asked for
public class ScreensController extends StackPane {

	/**
	 * Loaded views by name; a name is only kept once its view has loaded and been handed this
	 * controller.
	 */
	private final HashMap<String, Node> screens = new HashMap<String, Node>();

	public boolean setScreen(String name) {
		Node screen = screens.get(name);
		if (screen == null) {
			try {
				// The name must match a view file, e.g. "Email" loads
				// /uk/co/gallenix/view/Email.fxml.
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/uk/co/gallenix/view/" + name + ".fxml"));
				screen = loader.load();
				((ControlledScreen) loader.getController()).setScreenParent(this);
				screens.put(name, screen);
			} catch (IOException | RuntimeException e) {
				// A missing view or a controller that is not a ControlledScreen ends here too, and
				// nothing is cached, so the next call tries again.
				System.err.println("Screen " + name + " could not be loaded: " + e);
				return false;
			}
		}
		// setAll removes the screen shown before.
		getChildren().setAll(screen);
		return true;
	}

	// Forgets the screen, so that the next setScreen loads it afresh
	public boolean unloadScreen(String name) {
		return screens.remove(name) != null;
	}
}
