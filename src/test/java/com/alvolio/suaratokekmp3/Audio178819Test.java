/*
 * Runs every AudioScreenHarness job against Audio178819, reached from launcher row 1. It routes
 * the harness's playlist get and set to Audio178819_PlaylistManager's static accessors.
 */
package com.alvolio.suaratokekmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio178819Test extends AudioScreenHarness {

    public Audio178819Test() {
        super("Audio178819", Audio178819.class, Audio178819_PlaylistManager.class, 1);
    }

    @Override
    void setCurrentPlaylist(Playlist p) {
        Audio178819_PlaylistManager.setCurrentPlaylist(p);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio178819_PlaylistManager.getCurrentPlaylist();
    }
}
