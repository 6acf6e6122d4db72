/*
 * Colour blending helpers: `cache` is a per-thread scratch buffer for the colour channels being
 * blended.
 */
package colors;

public final class ColorBlender {
	public static final ThreadLocal<double[]> cache = ThreadLocal.withInitial(() -> new double[3]);
}
