/*
 * One-method callback through which a tag lookup hands its result to the screen that started it.
 */
package com.alvolio.suaratokekmp3;

/**
 * Gets the tags read by AssetTrackInfoTask or FileTrackInfoTask, once, on the main thread; info is
 * null when nothing was read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
