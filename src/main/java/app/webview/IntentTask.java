package app.webview;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import quattro.Activity.SavePanelActivity;

/** Runnable objects for page links and directory select Dialog within the WebView. */
public final class IntentTask implements Runnable {
  public final int mode;
  public final ActivityContext activity;
  public final String url;
  public IntentTask (ActivityContext activity, String url, int mode)
  { this.mode = mode; this.activity = activity; this.url = url; }
  @Override public final void run () {
    if (mode == 0)
    { Intent intent = new Intent(activity, SavePanelActivity.class);
      intent.putExtra("chooseFolder", true);
      intent.putExtra("initDir", this.url);
      activity.startActivityForResult(intent, 3); }
    else if (mode == 1)
    { Context context = this.activity;
      Intent intent = null;
      if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
      { Uri uri = Uri.parse(url); Uri fileUri; String filePath;
        // An app-settings URL opens this app's own details screen, whatever the rest of the URL
        // says.
        if (uri.getScheme().equals("app-settings"))
        { context.startActivity(new Intent
            (android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()))); }
        else if (uri.getScheme().matches("^(http|https)$"))
        { intent = new Intent(Intent.ACTION_VIEW);
          // A new intent never has the session extra, so a null binder is always added under it;
          // the extras that follow build a Custom Tabs launch.
          if (!intent.hasExtra(androidx.browser.customtabs.CustomTabsIntent.EXTRA_SESSION))
          { Bundle extras = new Bundle();
            extras.putBinder(androidx.browser.customtabs.CustomTabsIntent.EXTRA_SESSION, null);
            intent.putExtras(extras); }
          intent.putExtra(androidx.browser.customtabs.CustomTabsIntent.EXTRA_ENABLE_INSTANT_APPS, true);
          intent.putExtras(new Bundle()); intent.putExtra(androidx.browser.customtabs.CustomTabsIntent.EXTRA_SHARE_STATE, 0);
          int sdkInt = Build.VERSION.SDK_INT;
          LocaleList locales = LocaleList.getAdjustedDefault();
          // The tag of the first adjusted default locale, such as "en-US", becomes an
          // Accept-Language header unless the headers bundle already has one; with no locales,
          // nothing is added.
          String acceptLanguage = (locales.size() > 0) ? locales.get(0).toLanguageTag() : null;
          if (!TextUtils.isEmpty(acceptLanguage))
          { Bundle headers = (intent.hasExtra("com.android.browser.headers"))
              ? intent.getBundleExtra("com.android.browser.headers") : new Bundle();
            if (!headers.containsKey("Accept-Language")) { headers.putString("Accept-Language", acceptLanguage);
            intent.putExtra("com.android.browser.headers", headers); } }
            // Options exist only on API 34 and up, with an added Api36Impl step on 36 and up; below 34
            // the bundle passed to startActivity is null.
            ActivityOptions options = null; if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { options = ActivityOptions.makeBasic(); androidx.browser.customtabs.CustomTabsIntent.Api34Impl.setShareIdentityEnabled(options); }
          if (sdkInt >= 36) { options = (options == null) ? ActivityOptions.makeBasic() : options;
            androidx.browser.customtabs.CustomTabsIntent.Api36Impl.setAllowPassThroughOnTouchOutside(options, !intent.getBooleanExtra("androidx.browser.customtabs.extra.DISABLE_BACKGROUND_INTERACTION", false)); }
          Bundle optionsBundle = (options != null) ? options.toBundle() : null;
          // Web links are started here, and clearing intent skips the shared launch below, so they
          // get neither its flags nor its error toast.
          intent.setData(uri); context.startActivity(intent, optionsBundle); intent = null; }
        else if (uri.getScheme().equals("file"))
          { if ((filePath = uri.getPath()) != null) { try { fileUri = FileProvider.getUriForFile
              (context, context.getPackageName() + ".provider", new File(filePath)); }
            catch (IllegalArgumentException e)
             { Toast.makeText(context, 2131689663, Toast.LENGTH_LONG).show(); return; }
            // The content URI comes from the package's ".provider" FileProvider, and the resolver
            // supplies its MIME type; a file outside the provider's paths makes getUriForFile
            // throw, which shows the error toast.
            intent = new Intent(Intent.ACTION_VIEW); intent.setDataAndType
              (fileUri, context.getContentResolver().getType(fileUri)); } }
        else
          { intent = new Intent(Intent.ACTION_VIEW); intent.setData(uri); }
        }

      if (intent != null)
      { intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try
         { context.startActivity(intent); }
        catch (Exception e)
         { Toast.makeText(context, 2131689663, Toast.LENGTH_LONG).show(); } }
      }
    else
    { if (activity.mainWebView != null) { if (activity.isAllowedUrl(url)) activity.mainWebView.loadUrl(url); } } }
}
