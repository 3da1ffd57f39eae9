/*
 * Reads this app's version name from the package manager.
 */
package com.alvolio.suaratokekmp3;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersion {

    /**
     * The version name of this app, as the package manager has it.
     */
    static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException yields an empty string instead of propagating to the caller.
            return "";
        }
    }
}
