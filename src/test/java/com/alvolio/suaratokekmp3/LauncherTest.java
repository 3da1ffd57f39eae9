/*
 * Robolectric tests for the launcher's list. launch builds the activity through setup and visible
 * and then drains the main looper, and click performs an item click and returns the intent the
 * activity then started. The tests check that the list holds five screen entries followed by a
 * store entry and that each screen entry starts its activity class by name. They also check that
 * the store entry opens a market address, and that Up on the about screen finishes that screen
 * while the launcher stays open.
 */
package com.alvolio.suaratokekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static LauncherActivity launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().visible().get();
        // Runs the work posted to the main looper during setup, so the list is filled before a
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    private static Intent click(LauncherActivity launcher, int position) {
        ListView list = (ListView) launcher.findViewById(R.id.launcher_list);
        // getChildAt only finds a row once the list is laid out, which the visible() call in
        // launch arranges; the position also serves as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        // Takes the intent off the shadow's queue, so each click's intent is read only once; it is
        // null when the click started nothing.
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void listsTheFiveScreensAndTheStoreAndOpensAScreenByClass() {
        LauncherActivity launcher = launch();
        ListView list = (ListView) launcher.findViewById(R.id.launcher_list);
        String[] screens = { "Audio178818", "Audio178819", "Audio178821", "Audio178822", "Audio178824" };
        int[] titles = { R.string.Audio178818_activity_title, R.string.Audio178819_activity_title,
                R.string.Audio178821_activity_title, R.string.Audio178822_activity_title,
                R.string.Audio178824_activity_title };
        // Five screens plus the store entry, which sits last at position 5.
        assertEquals(6, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            assertEquals(launcher.getString(titles[i]), list.getItemAtPosition(i));
            // Each entry's intent must name the class "com.alvolio.suaratokekmp3." plus the screen
            // name, so entry 0 must start com.alvolio.suaratokekmp3.Audio178818.
            assertEquals("com.alvolio.suaratokekmp3." + screens[i], click(launcher, i).getComponent().getClassName());
        }
        assertEquals(launcher.getString(R.string.launcher_store_link), list.getItemAtPosition(5));
    }

    @Test
    public void storeEntryOpensTheStoreLink() {
        LauncherActivity launcher = launch();
        Intent store = click(launcher, 5);
        assertEquals("market://" + launcher.getString(R.string.Market125959_sublink), store.getDataString());
    }

    @Test
    public void upFromAboutReturnsToTheLauncher() {
        LauncherActivity launcher = launch();
        // clickMenuItem returns true only when the activity handled the About item.
        assertTrue(shadowOf(launcher).clickMenuItem(R.id.about));
        Intent about = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), about.getComponent().getClassName());

        // Robolectric does not launch started activities itself, so the about screen is built from
        // the captured intent.
        AndromoAboutActivity aboutScreen = Robolectric.buildActivity(AndromoAboutActivity.class, about).setup().get();
        shadowOf(aboutScreen).clickMenuItem(android.R.id.home);
        assertTrue(aboutScreen.isFinishing());
        // Up must close only the about screen and leave the launcher running beneath it.
        assertFalse(launcher.isFinishing());
    }
}
