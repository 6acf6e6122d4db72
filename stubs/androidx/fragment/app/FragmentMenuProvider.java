/*
 * Stand-in for the menu provider that AndroidX's fragment manager gives a menu host: only the
 * member this app reads. `host` is the fragment host behind it; `host.dispatchOptionsItemSelected()`
 * is true when its fragments take the selected menu item.
 */
package androidx.fragment.app;

public class FragmentMenuProvider {
	public final Host host;

	public FragmentMenuProvider(Host host) {
		this.host = host;
	}

	public interface Host {
		boolean dispatchOptionsItemSelected();
	}
}
