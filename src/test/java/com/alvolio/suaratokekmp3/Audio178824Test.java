package com.alvolio.suaratokekmp3;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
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

    @Test
    public void elapsedTimeShowsWhilePlayingAndBlinksWhilePaused() throws Exception {
        open();
        list().getChildAt(0).performClick();
        flush();
        View time = screen.findViewById(R.id.time_current);
        tick(1000);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.pause);
        assertEquals(View.INVISIBLE, time.getVisibility());
        tick(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        tick(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
