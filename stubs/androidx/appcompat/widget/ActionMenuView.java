/*
 * Stand-in for AndroidX ActionMenuView: only the members this app uses. A view holding the menu
 * callback and the item click listener it reports to.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

import widget.OnMenuItemClickListener;
import widget.ToolbarMenuCallback;

public class ActionMenuView extends View {
	public ToolbarMenuCallback mMenuBuilderCallback;
	public OnMenuItemClickListener mOnMenuItemClickListener;

	public ActionMenuView(Context context) {
		super(context);
	}
}
