/*
 * Runs every AudioScreenHarness job against Audio178818, reached from launcher row 0. It routes
 * the harness's playlist get and set to Audio178818_PlaylistManager's static accessors.
 */
package com.alvolio.suaratokekmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio178818Test extends AudioScreenHarness {

    public Audio178818Test() {
        super("Audio178818", Audio178818.class, Audio178818_PlaylistManager.class, 0);
    }

    @Override
    void setCurrentPlaylist(Playlist p) {
        Audio178818_PlaylistManager.setCurrentPlaylist(p);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio178818_PlaylistManager.getCurrentPlaylist();
    }
}
