/*
 * Stand-in for the obfuscated Play-services module request: the APIs f whose modules are asked for.
 */
package I0;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
	public final List f;
	public final boolean b;

	private a_2(List apis, boolean withListener) {
		f = apis;
		b = withListener;
	}

	public static a_2 a(List apis, boolean withListener) {
		return new a_2(new ArrayList(apis), withListener);
	}
}
