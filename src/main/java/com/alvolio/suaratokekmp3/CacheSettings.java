/*
 * Fixed answers: both switches always return true, so only the storage check varies, and it is
 * true only while the state is MEDIA_MOUNTED.
 */
package com.alvolio.suaratokekmp3;

import android.os.Environment;

/**
 * The app's cache settings: downloads are kept, and downloads left queued are started again.
 * Downloads go to external storage, so they need it mounted.
 */
public class CacheSettings {

    static boolean isCachingEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return true;
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
