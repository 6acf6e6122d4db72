/*
 * Stand-in for the obfuscated ML Kit barcode: a wraps the raw barcode g (a Q0.c6).
 */
package K1;

public final class a_2 {
	public final Source a;

	public a_2(Q0.c6 raw) {
		a = new Source(raw);
	}

	// Where the barcode came from: g is the raw decoded barcode.
	public static final class Source {
		public final Object g;

		public Source(Object raw) {
			g = raw;
		}
	}
}
