/*
 * The second web view's chrome client: a file input opens the system picker with request code 11
 * (the main screen's INTENT_EXPLORER), and the page's callback waits in filePathCallback until the
 * main screen hands it the picked file. A newer chooser answers a still-waiting one with null.
 */
package webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class ChromeClient extends WebChromeClient {
	public ValueCallback filePathCallback = null;
	public Activity activity = null;

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
			WebChromeClient.FileChooserParams params) {
		if (filePathCallback != null)
			filePathCallback.onReceiveValue(null);
		filePathCallback = callback;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		activity.startActivityForResult(intent, 11);
		return true;
	}
}
