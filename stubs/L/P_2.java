/*
 * Stand-in for an AndroidX view helper's static table (obfuscated as L.P_2): only the members
 * this app calls. The map is read only to load the class.
 */
package L;

import java.util.WeakHashMap;

public final class P_2 {
	public static final WeakHashMap a = new WeakHashMap();
}
