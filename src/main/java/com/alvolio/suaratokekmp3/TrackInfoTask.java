package com.alvolio.suaratokekmp3;

import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's info for the track info dialog; the screens keep the
 * running one so that they can cancel it.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
