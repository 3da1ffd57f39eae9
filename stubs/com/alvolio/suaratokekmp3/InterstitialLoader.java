// Stand-in for the interstitial ad loader: plain, it loads and shows no ads.
package com.alvolio.suaratokekmp3;

public class InterstitialLoader {

    static void init() {
    }

    static void prepareNext() {
    }
}
