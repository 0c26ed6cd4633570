// Stand-in for the ad network's loader, which is not rebuilt here: it shows no ad and leaves the
// ad layout as it is.
package com.ValraDex.AfasyQR;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }
}
