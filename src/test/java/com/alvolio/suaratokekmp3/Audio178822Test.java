/*
 * Runs every AudioScreenHarness job against Audio178822, reached from launcher row 3. It routes
 * the harness's playlist get and set to Audio178822_PlaylistManager's static accessors.
 */
package com.alvolio.suaratokekmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio178822Test extends AudioScreenHarness {

    public Audio178822Test() {
        super("Audio178822", Audio178822.class, Audio178822_PlaylistManager.class, 3);
    }

    @Override
    void setCurrentPlaylist(Playlist p) {
        Audio178822_PlaylistManager.setCurrentPlaylist(p);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio178822_PlaylistManager.getCurrentPlaylist();
    }
}
