/*
 * A step posted to a view, chosen by kind and acting on target. Kind 6 lays a carousel's items out
 * again after its view's bounds changed (target: the CarouselLayoutManager); other kinds do
 * nothing.
 */
package app.work;

import app.list.ListLayout;

public final class PostedTask implements Runnable {
	public final int kind;
	public final Object target;

	public PostedTask(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void run() {
		if (kind == 6) {
			((ListLayout) target).requestLayout();
		}
	}
}
