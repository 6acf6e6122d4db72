/*
 * Stand-in for the obfuscated Play-services task-call builder: the features b, method key d and
 * auto-resolve flag c describe the call; a() gives the remote call e to run.
 */
package D0;

public final class i_2 {
	public B0.c_2[] b;
	public boolean c;
	public int d;
	public I0.f e;

	public I0.f a() {
		return e;
	}
}
