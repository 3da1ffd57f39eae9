/*
 * Runs every AudioScreenHarness job against Audio178824, reached from launcher row 4. It routes
 * the harness's playlist get and set to Audio178824_PlaylistManager's static accessors.
 */
package com.alvolio.suaratokekmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio178824Test extends AudioScreenHarness {

    public Audio178824Test() {
        super("Audio178824", Audio178824.class, Audio178824_PlaylistManager.class, 4);
    }

    @Override
    void setCurrentPlaylist(Playlist p) {
        Audio178824_PlaylistManager.setCurrentPlaylist(p);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio178824_PlaylistManager.getCurrentPlaylist();
    }
}
