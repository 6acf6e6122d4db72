/*
 * Stand-in for Material's SwipeDismissBehavior: only the drag helper that settles the swiped view
 * (DispatchRunnable kind 13 reposts while it settles).
 */
package com.google.android.material.behavior;

import drag.DragHelper;

public class SwipeDismissBehavior {
	// The helper settling the view, or null before a drag starts.
	public DragHelper viewDragHelper;
}
