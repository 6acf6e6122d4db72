/*
 * Resolves a backend name to the factory that creates it: "cct" is the CCT backend; any other name
 * has no factory (null).
 */
package provider;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

public final class CctFactoryProvider {
	public static final String CCT = "cct";

	public final Context context;

	public CctFactoryProvider(Context context) {
		this.context = context;
	}

	public CctBackendFactory getFactory(String name) {
		return CCT.equals(name) ? new CctBackendFactory() : null;
	}
}
