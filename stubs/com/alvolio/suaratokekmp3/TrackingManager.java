// Stand-in for the analytics tracker: plain, it records and sends nothing.
package com.alvolio.suaratokekmp3;

public class TrackingManager {

    static class Holder {
        static final TrackingManager INSTANCE = new TrackingManager();
    }
}
