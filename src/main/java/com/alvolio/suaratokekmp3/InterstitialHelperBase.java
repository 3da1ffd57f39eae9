/*
 * Base class that shows an interstitial through subclass hooks and runs the caller's completion
 * callback at a point chosen by getState(): before showing, after showing, on dismissal or on
 * failure. show() stores the callback, and subclasses later report the outcome through
 * onDismissed() or onFailed(). Each path that completes the callback also asks InterstitialLoader
 * to prepare the next one. A single static broadcast receiver listens for playback state changes
 * and stores the current item in lastItem on a pause, but only while awaitingItem is set.
 */
package com.alvolio.suaratokekmp3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
    boolean enabled = true;

    static boolean showRequested;

    static AudioItem lastItem;
    static boolean awaitingItem;

    private Runnable callback;

    private static AudioServiceReceiver stateReceiver;
    static Context appContext;

    protected abstract int getState ();

    protected abstract boolean canShow (Activity activity);

    protected abstract boolean isReady ();

    protected abstract boolean showAd (Activity activity);

    protected void onShow (Activity activity)
    {

    }

    protected final void onDismissed()
    {
        // The callback fires on dismissal in both ON_DISMISS and ON_FAIL modes, and runCallback
        // clears it, so a later onFailed cannot run it twice.
        if (getState() == InterstitialState.ON_DISMISS || getState() == InterstitialState.ON_FAIL)
            runCallback();
        InterstitialLoader.prepareNext();
    }

    protected final void onFailed()
    {
        // A failure completes the callback only in ON_FAIL mode, so in ON_DISMISS mode the
        // callback stays pending until dismissal.
        if (getState() == InterstitialState.ON_FAIL)
            runCallback();
        InterstitialLoader.prepareNext();
    }

    static void registerStateReceiver(Context context)
    {
        // Keeps one shared registration, so repeated calls do nothing until
        // unregisterStateReceiver clears the field.
        if (stateReceiver == null)
        {
            final IntentFilter stateFilter = new IntentFilter("com.alvolio.suaratokekmp3.broadcast.STATE_CHANGED");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, stateFilter);
        }
    }

    static void unregisterStateReceiver(Context context)
    {
        if (stateReceiver != null)
        {
            try
            {
                // Throws IllegalArgumentException when the receiver is not registered with this
                // context, and the field is cleared either way.
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    private void runCallback ()
    {
        if (callback != null)
        {
            callback.run();
            // The callback is cleared after it runs, so each one runs at most once.
            callback = null;
        }
    }

    public final boolean show (Activity activity, Runnable onDone)
    {
        callback = onDone;

        // In BEFORE_SHOW mode the caller continues at once and the callback is used up, so the
        // later paths find it null.
        if (getState() == InterstitialState.BEFORE_SHOW)
        {
            runCallback();
            InterstitialLoader.prepareNext();
        }

        boolean result = showAd(activity);

        // The method returns with the callback still pending only when the ad was shown and the
        // mode waits for a later event. For example, if showAd returns false in ON_DISMISS mode,
        // the callback runs and prepareNext is called right away.
        if (result && getState() != InterstitialState.AFTER_SHOW)
            return true;

        runCallback();
        InterstitialLoader.prepareNext();

        return result;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            if (intent == null || !"com.alvolio.suaratokekmp3.broadcast.STATE_CHANGED".equals(intent.getAction()))
                return;

            final String state = intent.getStringExtra("com.alvolio.suaratokekmp3.extra.STATE");

            switch (AudioService.PlaybackState.valueOf(state))
            {
                case Paused:
                {
                    // Only the first Paused broadcast after awaitingItem is set stores the item,
                    // and resetting the flag keeps later pauses from overwriting it.
                    if (awaitingItem)
                    {
                        lastItem = intent.getParcelableExtra("com.alvolio.suaratokekmp3.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
