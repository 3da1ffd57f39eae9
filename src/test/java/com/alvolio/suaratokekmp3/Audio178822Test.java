package com.alvolio.suaratokekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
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

    /** This copy names the blinker's start and stop the other way round; the time must still blink only in a pause. */
    @Test
    public void currentTimeBlinksOnlyWhilePaused() throws Exception {
        open();
        list().getChildAt(0).performClick();
        flush();
        View time = screen.findViewById(R.id.time_current);
        for (int i = 0; i < 4; i++) {
            tick(250);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        click(R.id.pause);
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            tick(250);
            hidden |= time.getVisibility() != View.VISIBLE;
        }
        assertTrue(hidden);
    }
}
