/*
 * Holds the menu providers of a toolbar: each gets a say on the items selected in its menu.
 */
package widget;

import androidx.fragment.app.FragmentMenuProvider;

import java.util.concurrent.CopyOnWriteArrayList;

public class MenuHostHelper {
	public final CopyOnWriteArrayList<FragmentMenuProvider> menuProviders = new CopyOnWriteArrayList<>();
}
