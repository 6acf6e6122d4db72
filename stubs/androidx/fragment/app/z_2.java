/*
 * Stand-in for an obfuscated AndroidX fragment class: a menu provider of a menu host, only the
 * member this app reads. `a` is the fragment host behind it; `a.o()` is true when its fragments
 * take the selected menu item.
 */
package androidx.fragment.app;

public class z_2 {
	public final Host a;

	public z_2(Host a) {
		this.a = a;
	}

	public interface Host {
		boolean o();
	}
}
