/*
 * Runs every AudioScreenHarness job against Audio178821, reached from launcher row 2. It routes
 * the harness's playlist get and set to Audio178821_PlaylistManager's static accessors.
 */
package com.alvolio.suaratokekmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio178821Test extends AudioScreenHarness {

    public Audio178821Test() {
        super("Audio178821", Audio178821.class, Audio178821_PlaylistManager.class, 2);
    }

    @Override
    void setCurrentPlaylist(Playlist p) {
        Audio178821_PlaylistManager.setCurrentPlaylist(p);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio178821_PlaylistManager.getCurrentPlaylist();
    }
}
