/*
 * Truncates to whole seconds, so 61999 ms shows "1:01". Minutes go past 59, so 3600000 ms shows
 * "60:00".
 */
package com.alvolio.suaratokekmp3;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss".
 */
public class TimeFormatter {
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
