/*
 * Looks up the app's label: one method returns its resource id from the application info, the
 * other resolves any string id.
 */
package com.alvolio.suaratokekmp3;

import android.content.Context;

/**
 * The app's label, shown by the screens when no track names what is playing.
 */
public class AppUtils {

    /** The resource id of the app's label. */
    public static int getThemeResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelId) {
        return context.getString(labelId);
    }
}
