/*
 * The second web view's client and its page's "bts" script object. ready turns true when a page
 * has finished loading; message holds the text the main page last sent, which the second page
 * reads with receive(); send() passes the second page's text to the main page through the page
 * client as a "message" event.
 */
package webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class JsBridge extends WebViewClient {
	public boolean ready = false;
	public String message = "";
	public PageClient pageClient = null;

	@Override
	public void onPageFinished(WebView view, String url) {
		ready = true;
		PageClient client = pageClient;
		if (client != null)
			client.queueMessage(client.scheme() + "\floaded\f" + url);
	}

	/**
	 * Returns the main page's last text and clears it.
	 */
	@JavascriptInterface
	public synchronized String receive() {
		String text = message;
		message = "";
		return text;
	}

	@JavascriptInterface
	public void send(String text) {
		PageClient client = pageClient;
		if (client != null)
			client.queueMessage(client.scheme() + "\fmessage\f" + text);
	}
}
