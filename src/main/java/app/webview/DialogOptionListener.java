/*
 * Nothing in this class reads buttonIndex, and onClick and the four private handlers have empty
 * bodies, so a click changes no state here.
 */
package app.webview;

import android.content.DialogInterface;

/** DialogInterface.OnClickListener that ignores every button. */
public final class DialogOptionListener implements DialogInterface.OnClickListener {
  public final int buttonIndex;
  public DialogOptionListener (int buttonIndex) { this.buttonIndex = buttonIndex; }
  private void onOptionOne (DialogInterface dialog, int which) { }
  private void onOptionTwo (DialogInterface dialog, int which) { }
  private void onOptionThree (DialogInterface dialog, int which) { }
  private void onOptionFour (DialogInterface dialog, int which) { }
  @Override public final void onClick(DialogInterface dialog, int which) { } }
