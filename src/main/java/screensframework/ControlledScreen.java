package screensframework;

/**
 * Each view's controller implements this, since ScreensController casts every loaded controller to
 * it.
 */
public interface ControlledScreen {

	// Hands the screen the controller that shows it
	public void setScreenParent(ScreensController screenParent);
}
