package app.webview;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import app.bridge.AppModule;

/** WebViewClient implementation. */
public final class AppWebViewClient extends WebViewClient {
  public final ActivityContext webActivity;
  public AppWebViewClient (ActivityContext webActivity) { super(); this.webActivity = webActivity; }

  public WebResourceResponse shouldInterceptRequest
    (final WebView view, final WebResourceRequest request)
  { String url_protocol = request.getUrl().getScheme(),
           url_host = request.getUrl().getHost();

    /* http://localhost is served from the bundled assets */
    if ("http".equals(url_protocol)
    && "localhost".equals(url_host)) {
      String url_path = request.getUrl().getPath();
      InputStream is;

      if (url_path != null) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url_path);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) mime = "application/octet-stream";

        // The leading slash is dropped to form the asset path, so /web/index.html opens asset
        // "web/index.html" as text/html; a missing asset throws IOException and falls through to
        // default handling.
        try {
          is = webActivity.getAssets().open(url_path.substring(1));
          Map<String, String> headers = new HashMap<String, String>();
          // The wildcard header lets pages of any origin read these responses.
          headers.put("Access-Control-Allow-Origin", "*");

          return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers, is); } catch (IOException e) {}
      } }

    return super.shouldInterceptRequest(view, request); }

  public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
  { boolean returnValue;
    ActivityContext context = webActivity;

    // A URL that isAllowedUrl rejects is blocked by returning true.
    if (!context.isAllowedUrl(request.getUrl().toString()))
    { returnValue = true; } else
    if (request.getUrl().getScheme().matches("^(file|http|https)$"))
    { String path = request.getUrl().getLastPathSegment();
      /* pages load in the WebView itself */
      if (path == null) return false;
      else
      { if (path.endsWith(".html"))
        { return false; }
        else
        { ((AppModule)context.findPlugin("app"))
            .send("download", request.getUrl().toString());

          returnValue = true; } } } else
    { returnValue = false; }

    // Every case except .html and segment-less links reaches this point. Loading stops, ready and
    // flushing are set while holding messageQueue's monitor, and a type 3 ScanTask posted through
    // mainHandler later calls v.
    view.stopLoading();
    synchronized (context.messageQueue) {
      context.ready = context.flushing = true;
      ActivityContext.mainHandler.post(new ScanTask(context, 3)); }
    return returnValue; } }
