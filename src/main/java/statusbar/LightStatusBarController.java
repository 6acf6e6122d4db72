/*
 * Switches the status bar between light (dark icons) and dark (light icons) appearance.
 */
package statusbar;

public abstract class LightStatusBarController {
	public abstract void setLight(boolean light);
}
