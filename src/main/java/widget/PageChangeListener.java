/*
 * Told when a paged view changes: the selected page, the scroll position and a reset of the state.
 */
package widget;

public interface PageChangeListener {
	void onIndexChanged(int index);

	/** The view scrolled to `x`, `percent` of the way through its pages. */
	void onScrollChanged(int x, float percent);

	void onStateReset(int selected);
}
