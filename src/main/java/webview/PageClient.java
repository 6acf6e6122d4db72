/*
 * The "page" module: lets the main page drive the second web view. load opens an allowed URL in
 * it, show and hide set its visibility, post hands it text and wakes its page; the second page's
 * answers come back as "page" events (loaded, message). The web view calls run on the main thread.
 */
package webview;

import android.view.View;
import android.webkit.JavascriptInterface;

import app.bridge.BridgeHost;
import app.bridge.BridgeModule;
import app.webview.ActivityContext;

public final class PageClient extends BridgeModule {
	public BossWebView webView = null;

	public PageClient(BridgeHost host) {
		super(host);
	}

	@Override
	public String scheme() {
		return "page";
	}

	@Override
	public void release() {
		webView = null;
	}

	/**
	 * Loads the URL when the allow-list admits it; returns whether it did.
	 */
	@JavascriptInterface
	public boolean load(final String url) {
		final BossWebView view = webView;
		if (view == null || !((ActivityContext) host).isAllowedUrl(url))
			return false;
		ActivityContext.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				view.loadUrl(url);
			}
		});
		return true;
	}

	@JavascriptInterface
	public void show() {
		setVisibility(View.VISIBLE);
	}

	@JavascriptInterface
	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * Stores the text for the second page's bts.receive() and, once that page has loaded, runs
	 * its window.$event.trigger().
	 */
	@JavascriptInterface
	public void post(String text) {
		final BossWebView view = webView;
		if (view == null || view.bridge == null)
			return;
		final JsBridge bridge = view.bridge;
		synchronized (bridge) {
			bridge.message = text;
		}
		ActivityContext.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (bridge.ready)
					view.evaluateJavascript("window.$event.trigger()", null);
			}
		});
	}

	private void setVisibility(final int visibility) {
		final BossWebView view = webView;
		if (view == null)
			return;
		ActivityContext.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(visibility);
			}
		});
	}
}
