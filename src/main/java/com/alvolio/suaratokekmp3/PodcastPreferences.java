/*
 * The context is never read, so any context, or null, gives the same answer.
 */
package com.alvolio.suaratokekmp3;

import android.content.Context;

/**
 * The player settings: the app has no settings screen, so the player type is always STREAM.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
