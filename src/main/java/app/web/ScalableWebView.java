/*
 * A web view whose page zoom is set as a percentage (100 shows the page at its own size).
 */
package app.web;

import android.content.Context;
import android.webkit.WebView;

public class ScalableWebView extends WebView {
	public ScalableWebView(Context context) {
		super(context);
	}

	/**
	 * Applies the zoom percentage, truncated to a whole percent.
	 */
	public void setScale(double scale) {
		setInitialScale((int) scale);
	}
}
