/*
 * Exposes the activity's screen orientation to page script through a JavaScript interface. Script
 * sees three codes: 0 for a fixed orientation other than sensor landscape, 16 for sensor landscape
 * and 32 for unspecified. setOrientation takes one of those codes as a string, finds the
 * OrientationCodes value with that script code, and requests the matching Android orientation on
 * the host WebActivity. release holds no resources and does nothing.
 */
package bridge;

import android.content.pm.ActivityInfo;
import android.webkit.JavascriptInterface;

import app.bridge.BridgeHost;
import app.bridge.BridgeModule;

import linearsolver.OrientationCodes;

import util.Closer;

import webview.WebActivity;

public final class OrientationBridge extends BridgeModule {
    @Override
    public final String scheme() {
        // Name under which this module is registered with the page.
        return "bssDevice";
    }

    @Override
    public final void release() {
    }

    @JavascriptInterface
    public int orientation() {
        // The host passed to the constructor must be a WebActivity, or this cast throws
        // ClassCastException.
        WebActivity webActivity = (WebActivity) this.host;
        int requestedOrientation = webActivity.getRequestedOrientation();
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            // Any explicit orientation other than sensor landscape, such as portrait, reports 0.
            return requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ? 0 : 16;
        }
        return 32;
    }

    @JavascriptInterface
    public void setOrientation(String value) {
        WebActivity webActivity = (WebActivity) this.host;
        // Anything other than a decimal integer string throws NumberFormatException before any
        // orientation changes.
        int requested = Integer.parseInt(value);
        // Copies the first three OrientationCodes values. Each maps to a script code: 1 to 0, 2 to
        // 16 and 3 to 32.
        int[] orientations = new int[3];
        System.arraycopy(OrientationCodes.values, 0, orientations, 0, 3);
        // Find the orientation whose script code (0, 16 or 32) matches the argument
        for (int orientation : orientations) {
            int code;
            if (orientation != 1) {
                if (orientation != 2) {
                    if (orientation != 3) throw null;
                    code = 32;
                } else {
                    code = 16;
                }
            } else {
                code = 0;
            }
            if (code == requested) {
                // The ordinal of the matched value selects the Android request: portrait, sensor
                // landscape or unspecified. Any other ordinal returns without changing anything.
                int ordinal = OrientationCodes.ordinal(orientation);
                if (ordinal == 0) {
                    webActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (ordinal == 1) {
                    webActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    if (ordinal != 2) return;
                    webActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                return;
            }
        }
        // Reached only when the argument matches none of 0, 16 or 32; for example, "8" ends here.
        throw new IllegalArgumentException(Closer.concat(requested, "InvalidOrientationArg: "));
    }

    public OrientationBridge(BridgeHost host) {
        super(host);
    }
}
