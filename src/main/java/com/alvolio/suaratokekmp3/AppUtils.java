package com.alvolio.suaratokekmp3;

import android.content.Context;

/**
 * The app's label, shown by the screens when no track names what is playing.
 */
public class AppUtils {

    /** The resource id of the app's label, 0 when the label is not a resource. */
    public static int getThemeResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int themeResId) {
        if (themeResId != 0) {
            return context.getString(themeResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
