/*
 * Plain int codes, 0 to 3, one for each moment a callback can run; compare them with ==.
 */
package com.alvolio.suaratokekmp3;

/**
 * When an interstitial helper runs the caller's callback (compared with getState()).
 */
public final class InterstitialState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_DISMISS = 2;
    public static final int ON_FAIL = 3;
}
