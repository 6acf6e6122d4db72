/*
 * Sends a scan outcome to the page through the "app" module's send under the key "barcode". On
 * success it sends the result's string h, and both other callbacks send an empty string.
 */
package app.webview;

import Q0.c6;
import app.bridge.AppModule;

//Callback functions for barcode scan completion.
public final class BarcodeResultHandler implements W0.f, W0.c_2, W0.e_2
{ public final ScanTask scanTask;
  public BarcodeResultHandler (ScanTask taskRunnable) { this.scanTask = taskRunnable; }
  @Override public void g (Object o) {
    K1.a_2 barcode = (K1.a_2)o;
    AppModule module = (AppModule)scanTask.activity.findPlugin("app");
    String json = ((c6)barcode.a.g).h;
    module.send("barcode", json); }

  @Override public void b (Exception e) {
    AppModule module = (AppModule)scanTask.activity.findPlugin("app");
    module.send("barcode", ""); }

  @Override public void a () {
    AppModule module = (AppModule)scanTask.activity.findPlugin("app");
    module.send("barcode", ""); }
}
