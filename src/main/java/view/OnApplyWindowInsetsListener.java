/*
 * Applies window insets to a view and returns the insets that remain for the rest of the tree.
 */
package view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
	WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
