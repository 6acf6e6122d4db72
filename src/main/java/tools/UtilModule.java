/*
 * The "bssUtil" module: the channel on which the main screen sends shared text to the page.
 */
package tools;

import app.bridge.BridgeHost;
import app.bridge.BridgeModule;

public final class UtilModule extends BridgeModule {
	public UtilModule(BridgeHost host) {
		super(host);
	}

	@Override
	public String scheme() {
		return "bssUtil";
	}

	@Override
	public void release() {}
}
