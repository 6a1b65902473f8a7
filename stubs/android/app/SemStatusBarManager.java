// Stand-in for the vendor device framework's status bar service (the status bar belongs to the
// host system, not to this project): only logs each call.
package android.app;

import android.util.Log;

public class SemStatusBarManager {
    private static final String TAG = "SemStatusBarManager";

    public void setIndicatorBgColor(int color) {
        Log.i(TAG, "setIndicatorBgColor " + Integer.toHexString(color));
    }

    public void collapsePanels() {
        Log.i(TAG, "collapsePanels");
    }
}
