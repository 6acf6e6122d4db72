/*
 * Sets up the main screen: onCreate applies edge-to-edge insets, the status bar style and
 * keep-awake, fills plugins with bridge modules and, when webEnabled, builds a second web view
 * with its own script bridge, page client and chrome client. Each module is exposed to the main
 * web view under its scheme, found again by scheme through findPlugin, and released in onDestroy.
 * BLE activity and permission results go to the "bssBle" module, picked files go to the chrome
 * client's pending callback, and shared plain text is queued to the "bssUtil" module.
 */
package quattro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import bluetooth.BleModule;
import app.bridge.BridgeModule;
import callbacks.BackCallback;
import callbacks.InsetsListener;
import compat.InsetsWrapper;
import compat.LightStatusBarApi26;
import compat.LightStatusBarApi30;
import compat.LightStatusBarBase;
import compat.WindowHelper;
import constraint.ConstraintLayoutParams;
import cutout.WindowCutoutHelper;
import decoration.DecorHelper;
import device.DeviceModule;
import host.BridgeHostActivity;
import app.ui.LayoutChangeListener;
import bridge.OrientationBridge;
import statusbar.LightStatusBarController;
import tools.UtilModule;
import webview.BossWebView;
import webview.ChromeClient;
import webview.JsBridge;
import webview.PageClient;
import work.WorkRunnable;

import java.util.Vector;

public class BossAppMainActivity extends BridgeHostActivity {
public static final int defaultMode;
/**
 * Read once in onCreate; the second web view and its clients exist only if this is true when
 * onCreate runs, and onActivityResult ignores picked files otherwise.
 */
public boolean webEnabled = false;
public boolean edgeToEdge = true;
public boolean backCallbackEnabled = false;
/**
 * Holds BridgeModule instances in the order added; findPlugin returns the first one with a
 * matching scheme, and onDestroy sets this to null.
 */
public Vector plugins = new Vector();
public BossWebView webView = null;
public ChromeClient chromeClient = null;
public InsetsWrapper insetsHelper = null;

private static final int INTENT_BLE = 256;
private static final int INTENT_EXPLORER = 11;
private static final int REQUEST_BLE = 257;

static {
defaultMode = 0;
}

@Override
public final void onActivityResult(
int request, int result, Intent data)
{
super.onActivityResult(request, result, data);
// A cancelled or refused result does not scan; it stops the BLE module's active session, if any,
// and resets the module.
if (request == INTENT_BLE) {
var ble = (BleModule) findPlugin("bssBle");
if (result == Activity.RESULT_OK)
ble.startScan();
else if (ble.activeSession != null) {
ble.activeSession.stop();
ble.reset();
}
}
else if (request == INTENT_EXPLORER && webEnabled) {
var uri = result == Activity.RESULT_OK ? data.getDataString() : null;
var uris = uri != null ? new Uri[] { Uri.parse(uri) } : null;
ValueCallback callback = chromeClient.filePathCallback;

/*
 * Hand the picked file (or none) to the pending chooser once.
 */

if (callback != null) {
// Cleared after one delivery so a later result cannot answer the same chooser a second time; a
// cancelled result, or one with no data string, arrives as null.
callback.onReceiveValue(uris);
chromeClient.filePathCallback = null;
}
}
}

@Override
public final void onCreate(Bundle state)
{
/*
 * Base.
 */

super.onCreate(state);

/*
 * Window.
 */

if (edgeToEdge) {
var decor = findViewById(android.R.id.content);
var contentListener = new InsetsListener(this, 1);
ViewCompat.setOnApplyWindowInsetsListener(decor, contentListener);
ViewCompat.setOnApplyWindowInsetsListener(mainWebView, new InsetsListener(this, 2));
getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
WindowCutoutHelper.applyCutoutMode(getWindow());
WindowHelper.setup(decor);
var rootView = findViewById(R.id.root);
ViewCompat.setOnApplyWindowInsetsListener(rootView, new InsetsListener(this, 0));
}

/*
 * Back callback.
 */

if (backCallbackEnabled)
getOnBackPressedDispatcher().addCallback(this, new BackCallback(true));

/*
 * Status bar theme.
 */

final Window window = getWindow();
var decorView = getWindow().getDecorView();
final var helper = new DecorHelper(decorView);
LightStatusBarController ui;
// API 30 and up use the window's insets controller, 26 to 29 one wrapper and older levels a base
// one; all share the same DecorHelper on the decor view.
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
var controller = new LightStatusBarApi30(window.getInsetsController(), helper);
controller.window = window;
ui = controller;
}
else ui = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
new LightStatusBarApi26(window, helper) :
new LightStatusBarBase(window, helper);
final var tv = new TypedValue();
// Light only when the theme defines windowLightStatusBar and its resolved data is non-zero; a
// theme without the attribute yields false.
final boolean light =
getTheme().resolveAttribute(android.R.attr.windowLightStatusBar, tv, true) &&
tv.data != 0;
ui.setLight(light);

/*
 * Keep awake.
 */

getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

/*
 * Plug-ins.
 */

plugins.addElement(new UtilModule(this));
plugins.addElement(new OrientationBridge(this));
plugins.addElement(new BleModule(this));
plugins.addElement(new DeviceModule(this));

/*
 * Web view.
 */

if (webEnabled) {
// Falls back to density times 100 unless the main web view already has a positive size.
var scale = getDensityScale();
webView = new BossWebView(this);
webView.scale = scale;
final var bridge = new JsBridge();
bridge.ready = false;
bridge.message = "";
bridge.pageClient = null;
// The same JsBridge object is both the script interface named "bts" and the WebViewClient, so
// script calls and page callbacks reach one instance.
webView.addJavascriptInterface(bridge, "bts");
webView.bridge = bridge;
webView.setWebViewClient(bridge);
var settings = webView.getSettings();
var userAgent = settings.getUserAgentString();
settings.setJavaScriptEnabled(true);
settings.setJavaScriptCanOpenWindowsAutomatically(true);
settings.setSupportMultipleWindows(true);
settings.setUseWideViewPort(true);
settings.setLoadWithOverviewMode(true);
settings.setDomStorageEnabled(true);
settings.setUserAgentString(userAgent + " roland.quattro(Android)");
settings.setAllowUniversalAccessFromFileURLs(false);
settings.setAllowFileAccessFromFileURLs(false);
settings.setMediaPlaybackRequiresUserGesture(false);
settings.setSupportMultipleWindows(true);
webView.clearCache(true);
webView.setVisibility(View.GONE);

/*
 * Page client.
 */

var pageClient = new PageClient(this);
pageClient.webView = webView;
var jsBridge = webView.bridge;
if (jsBridge != null)
jsBridge.pageClient = pageClient;
if (jsBridge != null)
jsBridge.pageClient = pageClient;

/*
 * Chrome client and layout.
 */

chromeClient = new ChromeClient();
chromeClient.filePathCallback = null;
chromeClient.activity = this;
webView.setWebChromeClient(chromeClient);
var webViewLayout = new ConstraintLayoutParams(
ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
webViewLayout.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
webViewLayout.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
webView.setLayoutParams(webViewLayout);
var root = (ConstraintLayout) findViewById(R.id.root);
root.addView(webView);

/*
 * Zoom and visibility.
 */

webView.getSettings().setTextZoom(100);
webView.setVisibility(View.GONE);

/*
 * Main view hooks.
 */

mainWebView.addOnLayoutChangeListener(new LayoutChangeListener(1, this));
mainWebView.post(new WorkRunnable(8, this));
// The page client is appended after the four fixed modules, so the loop at the end of onCreate
// exposes it too.
plugins.addElement(pageClient);
}

/*
 * Text zoom.
 */

mainWebView.getSettings().setTextZoom(100);

/*
 * Interface.
 */

var it = plugins.iterator();

while (it.hasNext()) {
var plugin = (BridgeModule) it.next();
// Each module becomes a script object named "$$" plus its scheme, for example "$$bssBle" for
// scheme "bssBle"; here modules are registered on mainWebView only.
mainWebView.addJavascriptInterface(
plugin, "$$".concat(plugin.scheme()));
}
}

@Override
public final void onDestroy()
{
var it = plugins.iterator();

while (it.hasNext())
{
var plugin = (BridgeModule) it.next();
plugin.release();
}

plugins.clear();
plugins = null;
if (webView != null)
webView.destroy();
webView = null;
super.onDestroy();
}

@Override
public final void onNewIntent(Intent intent)
{
super.onNewIntent(intent);
if (Intent.ACTION_SEND.equals(intent.getAction()) &&
"text/plain".equals(intent.getType())) {
var subj = intent.getStringExtra(Intent.EXTRA_TEXT);

/*
 * "Subj" not null.
 */

if (subj == null)
return;
var util = (UtilModule) findPlugin("bssUtil");
// Fields are joined by form feeds: sharing "hi" queues bssUtil, onShareOpen, text/plain and hi,
// separated by \f.
if (util != null)
util.queueMessage("bssUtil\fonShareOpen\f" +
intent.getType() + "\f" + subj);
}
}

@Override
public final void onPause()
{
super.onPause();
var it = plugins.iterator();

while (it.hasNext())
{
var plugin = (BridgeModule) it.next();
plugin.onPause();
}
}

@Override
public final void onRequestPermissionsResult(
int request, String perms[], int grants[])
{
// An empty grants array returns early and never reaches the base class handler.
if (grants == null || grants.length == 0)
return;
if (request == REQUEST_BLE) {
var ble = (BleModule) findPlugin("bssBle");
if (ble != null) {
// Only the first grant decides: granted starts a scan, anything else stops the active session, if any,
// and resets the module.
if (grants[0] == PackageManager.PERMISSION_GRANTED)
ble.startScan();
else if (ble.activeSession != null) {
ble.activeSession.stop();
ble.reset();
}
}
}
else super.onRequestPermissionsResult(
request, perms, grants);
}

@Override
public final void onResume()
{
super.onResume();
var it = plugins.iterator();

while (it.hasNext())
{
var plugin = (BridgeModule) it.next();
plugin.getClass();
}
}

@Override
public final BridgeModule findPlugin(String scheme)
{
var it = plugins.iterator();
BridgeModule plugin;

while (it.hasNext()) {
plugin = (BridgeModule) it.next();
if (scheme.equals(plugin.scheme()))
return plugin;
}

// Modules in the activity's own list win over sharedPlugins entries with the same scheme; null
// means neither list matches.
for (int i = 0; i < sharedPlugins.size(); i++)
if (scheme.equals(((BridgeModule) sharedPlugins.elementAt(i)).scheme()))
return (BridgeModule) sharedPlugins.elementAt(i);
return null;
}

/**
 * Returns a zoom percentage: how large the main web view is relative to luaResX by luaResY, or the
 * display density times 100 as a fallback.
 */
public final double getDensityScale()
{
var density = getResources().getDisplayMetrics().density;

/*
 * Default result.
 */

if (mainWebView == null ||
luaResX <= 0 || luaResY <= 0)
return density * 100d;
int w = mainWebView.getWidth();
int h = mainWebView.getHeight();
// A view not yet laid out also takes the fallback, so density 2.75 gives 275.
if (w <= 0 || h <= 0)
return density * 100d;

/*
 * Get safe density.
 */

w = (int) (100d * w / luaResX);
h = (int) (100d * h / luaResY);
// Each axis is truncated to a whole percent and the smaller wins: a 1000 by 500 view over luaResX
// 800 and luaResY 600 gives 125 and 83, so 83.
return Math.min(w, h);
}
}
