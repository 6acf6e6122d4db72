/*
 * The axis a carousel lays its items along: orientation 0 is horizontal, any other value
 * vertical. `layout` gives the size and padding of the laid-out area.
 */
package app.ui;

import app.list.ListLayout;

public final class CarouselAxis {
	public final int orientation;
	public final ListLayout layout;

	public CarouselAxis(int orientation, ListLayout layout) {
		this.orientation = orientation;
		this.layout = layout;
	}
}
