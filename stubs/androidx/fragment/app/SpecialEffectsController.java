/*
 * Stand-in for AndroidX's fragment special-effects controller: only its role as the owner of
 * posted transition steps (DispatchRunnable's kind-14 constructor, which drops it), and its
 * operation awaiting a transition: the fragment and the final state that finishing the
 * transition gives the fragment's view (api.Closer.finishTransition: Closer.REMOVED or a View
 * visibility).
 */
package androidx.fragment.app;

public class SpecialEffectsController {
	public static class Operation {
		public final Fragment fragment;
		public final int finalState;

		public Operation(Fragment fragment, int finalState) {
			this.fragment = fragment;
			this.finalState = finalState;
		}
	}
}
