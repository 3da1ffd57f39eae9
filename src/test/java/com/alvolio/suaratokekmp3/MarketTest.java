/*
 * Checks that Market125959.runIntent falls back to the web store page when no app handles a market
 * link, and uses the market link once one does. handle registers a fake viewer activity for one
 * URI scheme in Robolectric's package manager, so a test can choose which links resolve.
 */
package com.alvolio.suaratokekmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    @Test
    public void runIntentOpensTheStoreAppOrElseTheWebPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checking on, startActivity throws when no registered activity matches,
        // which is what drives the fallback to the web page.
        shadowOf(activity.getApplication()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Only http links resolve at first, so the market link fails and the web page is opened.
        handle(packages, "browser", "http");

        new Market125959().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/details?id=com.alvolio.suaratokekmp3",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Once a market handler exists, the same call must open the market link.
        handle(packages, "store", "market");
        new Market125959().runIntent(activity);
        assertEquals("market://details?id=com.alvolio.suaratokekmp3",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Registers an activity with a VIEW filter for the given scheme; the DEFAULT category is
     * needed because implicit startActivity intents only match filters that declare it.
     */
    private static void handle(ShadowPackageManager packages, String name, String scheme) {
        ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".View");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter("android.intent.action.VIEW");
        filter.addCategory("android.intent.category.DEFAULT");
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(component, filter);
    }
}
