/*
 * Stand-in for Material's CarouselLayoutManager (obfuscated member names): only the members this
 * app uses. `q` is the carousel's axis; A0() is true for a horizontal carousel.
 */
package com.google.android.material.carousel;

import app.list.ListLayout;
import app.ui.CarouselAxis;

public class CarouselLayoutManager extends ListLayout {
	public final CarouselAxis q;

	/** `orientation` 0 lays the items out horizontally, any other value vertically. */
	public CarouselLayoutManager(int orientation) {
		this.q = new CarouselAxis(orientation, this);
	}

	public boolean A0() {
		return q.orientation == 0;
	}
}
