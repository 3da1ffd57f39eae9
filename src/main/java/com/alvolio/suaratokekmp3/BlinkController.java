/*
 * Keeps one self-reposting loop on the main looper: the loop runs tick and then schedules itself
 * again INTERVAL_MS later, until stop removes it.
 */
package com.alvolio.suaratokekmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class BlinkController {
    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps just one loop queued, so a second start restarts the timing instead
        // of doubling the rate.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
