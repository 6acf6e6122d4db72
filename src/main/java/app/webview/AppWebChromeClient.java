/*
 * Maps a page's media requests to Android runtime permissions and sends file inputs to the system
 * picker. In both cases the pending WebView object is kept on the activity in permissionRequest or
 * filePathCallback, and Android reports the outcome to the activity under request code 7 or 8.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;

/** WebChromeClient implementation — permissions and file chooser. */
public final class AppWebChromeClient extends WebChromeClient {
  public final ActivityContext activity;
  public AppWebChromeClient (ActivityContext activity) { super(); this.activity = activity; }

  public final void onPermissionRequest (PermissionRequest request) {
    ArrayList<String> permissions = new ArrayList();
    // Audio capture needs RECORD_AUDIO and MODIFY_AUDIO_SETTINGS, and video capture needs CAMERA;
    // other resource types add nothing.
    for (String requestedPermission : request.getResources()) {
      if (requestedPermission.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
        permissions.add(android.Manifest.permission.RECORD_AUDIO);
        permissions.add(android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
      }

      if (requestedPermission.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
        permissions.add(android.Manifest.permission.CAMERA);
      } }

    // With no permission to ask for, the request is granted in full when isAllowedUrl accepts its
    // origin and denied otherwise.
    if (permissions.size() > 0) {
      activity.permissionRequest = request;
      activity.requestPermissions(permissions.toArray(new String[permissions.size()]), 7); }
    else if (activity.isAllowedUrl(request.getOrigin().toString())) { request.grant(request.getResources()); }
    else { request.deny(); } }

  public boolean onShowFileChooser (final WebView webView
                                  , final ValueCallback<Uri[]> filePathCallback
                                  , final WebChromeClient.FileChooserParams fileChooserParams)
  { activity.filePathCallback = filePathCallback;

    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
    // Returning true tells the WebView that the kept callback will be answered, so
    // filePathCallback has to be called later, even on cancel.
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

    activity.startActivityForResult(intent, 8);
    return true; } }
