/*
 * Stand-in for Material's CarouselLayoutManager: only the members this app uses. `axis` is the
 * carousel's axis; isHorizontal() is true for a horizontal carousel.
 */
package com.google.android.material.carousel;

import app.list.ListLayout;
import app.ui.CarouselAxis;

public class CarouselLayoutManager extends ListLayout {
	public final CarouselAxis axis;

	/** `orientation` 0 lays the items out horizontally, any other value vertically. */
	public CarouselLayoutManager(int orientation) {
		this.axis = new CarouselAxis(orientation, this);
	}

	public boolean isHorizontal() {
		return axis.orientation == 0;
	}
}
