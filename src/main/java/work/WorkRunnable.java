/*
 * A step posted to a view, chosen by kind. Kind 8, posted on the main web view once the main
 * screen is created, applies the density scale to the second web view after the main view's first
 * layout, when its size is known.
 */
package work;

import quattro.app.BossAppMainActivity;

public final class WorkRunnable implements Runnable {
	public final int kind;
	public final Object target;

	public WorkRunnable(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void run() {
		if (kind == 8) {
			BossAppMainActivity activity = (BossAppMainActivity) target;
			if (activity.webView != null)
				activity.webView.setScale(activity.getDensityScale());
		}
	}
}
