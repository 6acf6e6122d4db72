/*
 * The page host as the modules that change the activity itself see it, such as the orientation
 * module; it adds nothing to ActivityContext.
 */
package webview;

import app.webview.ActivityContext;

public abstract class WebActivity extends ActivityContext {
}
