/*
 * Stand-in for the obfuscated Play-services availability helper: b is its singleton. (ScanTask
 * itself asks the PackageManager for com.google.android.gms and its version.)
 */
package B0;

public final class f {
	public static final f b = new f();

	private f() {
	}
}
