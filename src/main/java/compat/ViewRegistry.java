/*
 * Static view table of the insets helpers; the main screen reads it only to load the class.
 */
package compat;

import java.util.WeakHashMap;

public final class ViewRegistry {
	public static final WeakHashMap viewMap = new WeakHashMap();
}
