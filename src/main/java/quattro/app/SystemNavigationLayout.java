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
final var holder = InsetsWrapper.wrap(this, insets).impl;
var navigationBars = holder.getInsets(WindowInsets.Type.navigationBars());
var tappableElement = holder.getInsets(WindowInsets.Type.tappableElement());
var displayCutout = holder.getInsets(WindowInsets.Type.displayCutout());
var result = super.dispatchApplyWindowInsets(insets);
// Each side takes the larger of the display-cutout inset and the smaller of the navigation-bar
// and tappable-element insets, so left insets of 48, 0 and 0 give 0; top padding stays 0.
super.setPadding(
Math.max(Math.min(navigationBars.left, tappableElement.left), displayCutout.left),
0,
Math.max(Math.min(navigationBars.right, tappableElement.right), displayCutout.right),
Math.max(Math.min(navigationBars.bottom, tappableElement.bottom), displayCutout.bottom));
return result;
}
}
