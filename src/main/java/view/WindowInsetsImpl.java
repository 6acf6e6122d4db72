/*
 * The platform WindowInsets behind a WindowInsetsCompat; two are equal when their insets are.
 */
package view;

import android.view.WindowInsets;

import java.util.Objects;

public class WindowInsetsImpl {
	public final WindowInsets insets;

	public WindowInsetsImpl(WindowInsets insets) {
		this.insets = insets;
	}

	/** True once the insets were consumed, so no further view should apply them. */
	public boolean isConsumed() {
		return insets.isConsumed();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WindowInsetsImpl && Objects.equals(insets, ((WindowInsetsImpl) o).insets);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(insets);
	}
}
