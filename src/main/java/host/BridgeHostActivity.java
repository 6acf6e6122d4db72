/*
 * The page host the main screen extends. luaResX and luaResY are the page's design resolution,
 * against which the second web view is scaled; 0 until set, which leaves the density fallback.
 */
package host;

import webview.WebActivity;

public abstract class BridgeHostActivity extends WebActivity {
	public int luaResX = 0;
	public int luaResY = 0;
}
