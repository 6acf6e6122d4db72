/*
 * Stand-in for AndroidX's Fragment: only its view, which a special-effects operation finishes.
 */
package androidx.fragment.app;

import android.view.View;

public class Fragment {
	// Its view, or null.
	public View view;

	public Fragment(View view) {
		this.view = view;
	}
}
