/*
 * Stand-in for an obfuscated AndroidX fragment operation awaiting its transition: the fragment c
 * (its view J) and the final state a that finishing the transition gives the view
 * (api.Closer.finishTransition: Closer.REMOVED or a View visibility).
 */
package androidx.fragment.app;

import android.view.View;

public class S_2 {
	public final Fragment c;
	public final int a;

	public S_2(Fragment c, int a) {
		this.c = c;
		this.a = a;
	}

	// The fragment the operation applies to.
	public static class Fragment {
		// Its view, or null.
		public View J;

		public Fragment(View view) {
			J = view;
		}
	}
}
