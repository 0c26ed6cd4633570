// Stand-in for the analytics tracker, which is not rebuilt here: it records nothing.
package com.ValraDex.AfasyQR;

import android.app.Activity;

public class ActivityMonitor {
    public static void onActivityStopped(Activity activity) {
    }
}
