package com.alvolio.suaratokekmp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, kept in the app's default preferences.
 */
public class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
