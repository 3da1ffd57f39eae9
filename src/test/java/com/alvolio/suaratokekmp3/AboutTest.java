/*
 * Builds the about activity under Robolectric and checks the texts it fills from resources and
 * that the logo view is gone. It then finds the toolbar's up button and checks that tapping it
 * finishes the activity.
 */
package com.alvolio.suaratokekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void fillsVersionDeveloperBuildAndCopyrightAndFinishesOnUp() {
        AndromoAboutActivity activity = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        // Idling the main looper runs whatever the activity posted during setup before any text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("About Suara Tokek MP3", activity.toolbar.getTitle().toString());
        assertEquals("Version 1.0", text(activity, R.id.app_version));
        assertEquals("Developed by Sample Developer", text(activity, R.id.app_developer));
        assertEquals("Build 5.0.6/411", text(activity, R.id.build_version));
        assertEquals("Copyright 2017", text(activity, R.id.copyright));
        assertEquals(View.GONE, activity.findViewById(R.id.andromo_logo).getVisibility());

        ImageButton up = null;
        // The up button is found as the toolbar child that is an ImageButton; if there were
        // several, the last one would win.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                up = (ImageButton) activity.toolbar.getChildAt(i);
            }
        }
        assertNotNull(up);
        up.performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Expects the id to name a TextView in the activity's layout; an id that is not there gives
     * NullPointerException.
     */
    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
