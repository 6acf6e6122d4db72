/*
 * Handles a click for OpenPanelActivity in one of two modes.
 */
package app.webview;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import quattro.Activity.OpenPanelActivity;

/** This OnClickListener either sends a back key to the panel or closes it as cancelled. */
public final class CloseClickListener implements View.OnClickListener {
  public final int mode;
  public final OpenPanelActivity activity;
  public CloseClickListener (OpenPanelActivity activity, int mode) { this.mode = mode; this.activity = activity; }
  @Override public final void onClick (View view) {
    // Mode 0 calls onKeyDown with KEYCODE_BACK and a null event, so that method must handle a
    // missing KeyEvent. Any other mode returns RESULT_CANCELED with an empty intent and finishes
    // the panel.
    if (mode == 0) activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
    else { activity.setResult(Activity.RESULT_CANCELED, new Intent()); activity.finish(); }
  }
}
