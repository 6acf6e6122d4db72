/*
 * Pads itself for system insets each time insets are dispatched, after passing the insets
 * unchanged to its children.
 */
package quattro.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;

import androidx.constraintlayout.widget.ConstraintLayout;

import compat.InsetsWrapper;

public class SystemNavigationLayout extends ConstraintLayout {
public SystemNavigationLayout(Context ctx, AttributeSet attrs)
{
super(ctx, attrs);
}

@Override
public final WindowInsets dispatchApplyWindowInsets(WindowInsets insets)
{
var helper = InsetsWrapper.wrap(this, insets);
final var holder = helper.impl;
var insets1 = holder.getInsets(2);
var insets2 = holder.getInsets(64);
var insets3 = holder.getInsets(128);
var result = super.dispatchApplyWindowInsets(insets);
// Each side takes the larger of the type-128 inset and the smaller of types 2 and 64, so left
// insets of 48, 0 and 0 give 0; top padding stays 0.
super.setPadding(
Math.max(Math.min(insets1.left, insets2.left), insets3.left),
0,
Math.max(Math.min(insets1.right, insets2.right), insets3.right),
Math.max(Math.min(insets1.bottom, insets2.bottom), insets3.bottom));
return result;
}
}
