/*
 * The main screen's second web view. scale is the zoom percentage last applied; bridge is the
 * "bts" object that is both its page's script interface and its web view client.
 */
package webview;

import android.content.Context;

import app.web.ScalableWebView;

public final class BossWebView extends ScalableWebView {
	public double scale = 100d;
	public JsBridge bridge = null;

	public BossWebView(Context context) {
		super(context);
	}

	@Override
	public void setScale(double scale) {
		this.scale = scale;
		super.setScale(scale);
	}
}
