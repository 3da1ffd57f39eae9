// Stand-in for the ad network's banner helper: no ads are loaded, so the banner container stays empty.
package com.alvolio.suaratokekmp3;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
