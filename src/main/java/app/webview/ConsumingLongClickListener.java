package app.webview;

import android.view.View;

/** Consumes every long click. */
public final class ConsumingLongClickListener implements View.OnLongClickListener
  { public boolean onLongClick (View view) { return true; } }
