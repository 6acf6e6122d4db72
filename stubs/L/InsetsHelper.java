/*
 * Stand-in for an AndroidX insets helper's static table (obfuscated in package L): only the
 * members this app calls. The map is read only to load the class.
 */
package L;

import java.util.WeakHashMap;

public final class InsetsHelper {
	public static final WeakHashMap viewMap = new WeakHashMap();
}
