/*
 * Stand-in for the obfuscated ML Kit code-scanner options: the barcode formats to accept
 * (256 = QR code).
 */
package L1;

public final class a_2 {
	public final int a;

	public a_2(int formats) {
		a = formats;
	}
}
