/*
 * Runs one action chosen by taskType. Type 0 opens BLEDeviceListActivity once Bluetooth permission
 * is held. Type 1 starts a barcode scan whose outcome reaches three BarcodeResultHandler
 * callbacks. Type 2 ends the app, and type 3 hands a script to the activity's v. Any other type
 * only touches activity.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.Executor;

import quattro.Activity.BLEDeviceListActivity;

public final class ScanTask implements Runnable {
  public final int taskType;
  public final ActivityContext activity;
  /**
   * The label is not stored; this constructor always sets type 4.
   */
  public ScanTask (ActivityContext activity, String label) { this.taskType = 4; this.activity = activity; }
  public ScanTask (ActivityContext activity, int taskType) { this.taskType = taskType; this.activity = activity; }
  @Override public final void run () {
    switch (taskType) {
      case 0: ActivityContext activity = this.activity;
        // From Android 12 the check is BLUETOOTH_SCAN, and before that it is fine location. When
        // the permission is not granted, the permissions are requested with code 0 and the list is
        // not opened on this run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        { if (activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
          { activity.requestPermissions(new String[] { android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT }, 0); return; } }
        else
        { if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
          { activity.requestPermissions(new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 0); return; } } activity.midiController.getClass();
        activity.startActivity(new Intent(activity, BLEDeviceListActivity.class)); return;
      case 1: ActivityContext activity2 = this.activity; L1.a_2 barcodeView = new L1.a_2(256); M1.c_2 scanner = new M1.c_2(activity2, barcodeView); B0.f availability = B0.f.b;
        Context context = scanner.a;
        availability.getClass(); int i = B0.g.c;
        boolean useOptFeature;
        { int versionCode;
          // A missing com.google.android.gms package counts as version 0, so it falls below
          // 221500000 and takes the unsupported branch.
          try { versionCode = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode; }
          catch (PackageManager.NameNotFoundException e) { Log.w("GooglePlayServicesUtil", "Google Play services is missing."); versionCode = 0; }
          useOptFeature = versionCode >= 221500000; }
        W0.m_2 resultTask;
        if (!useOptFeature)
        { long elapsedRealtime = SystemClock.elapsedRealtime(), timeMillis = System.currentTimeMillis();
          // That branch reports code 207 through scanner.b and gives resultTask an E1.a_2 through
          // d, without building moduleClient.
          scanner.b(207, elapsedRealtime, timeMillis); E1.a_2 error;
          error = new E1.a_2
            (207, "Code scanner module is not supported on current Google Play Services version, please upgrade.");
          resultTask = new W0.m_2(); resultTask.d(error);
        }
        else
        { C0.a_2 apiOptions = C0.b_2.a; C0.e_2 apiSettings = C0.e_2.b; A.m_2 api = I0.h_2.i;
          I0.h_2 moduleClient = new I0.h_2(context, api, apiOptions, apiSettings);
          C0.j_2[] apis = { M1.b_2.a }; E0.t_2.e(apis[0], "Requested API must not be null.");
          I0.a_2 moduleRequest = I0.a_2.a(Arrays.asList(apis), false); W0.m_2 availabilityTask;
          // An empty API list completes availabilityTask at once with H0.a_2(0, true).
          if (moduleRequest.f.isEmpty())
          { H0.a_2 availableResponse = new H0.a_2(0, true); availabilityTask = new W0.m_2(); availabilityTask.e(availableResponse); }
          else
          { D0.i_2 taskBuilder = new D0.i_2(); taskBuilder.b = new B0.c_2[] { O0.d_2.c }; taskBuilder.d = 27301;
            taskBuilder.c = false; taskBuilder.e = new I0.f(moduleClient, moduleRequest, 1);
            availabilityTask = moduleClient.b(0, taskBuilder.a());
          }
          B1.c_2 continuation = new B1.c_2(8, scanner); D0.k_2 executor = W0.i_2.a;
          resultTask = new W0.m_2();
          // The continuation feeds resultTask, so the handlers below attach to the same task
          // object in either branch.
          availabilityTask.b.d(new W0.j_2(executor, continuation, resultTask));
          availabilityTask.i(); }
        D0.k_2 executor = W0.i_2.a; W0.k_2 listeners = resultTask.b;
        // One handler class is registered three times, each time cast to a different interface it
        // implements, so g, b and a are all wired.
        listeners.d(new W0.j_2((Executor)executor, (W0.f)new BarcodeResultHandler(this))); resultTask.i();
        listeners.d(new W0.j_2((Executor)executor, (W0.c_2)new BarcodeResultHandler(this))); resultTask.i();
        listeners.d(new W0.j_2((Executor)executor, (W0.e_2)new BarcodeResultHandler(this))); resultTask.i();
        return;
      // System.exit(0) follows finishAffinity, so control never reaches the return.
      case 2: this.activity.finishAffinity(); System.exit(0); return;
      case 3: this.activity.runScript("window.$event.trigger()"); return;
    } this.activity.getClass(); return;
  }
}
