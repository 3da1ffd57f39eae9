/*
 * Runnable for a failed track info lookup on Audio178824.
 */
package com.alvolio.suaratokekmp3;

import android.widget.Toast;

final class Audio178824_TrackInfoFailure implements Runnable {

    final Audio178824 owner;

    Audio178824_TrackInfoFailure(Audio178824 owner_) {
        owner = owner_;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay open after the failure.
        owner.removeDialog(3);
        // trackInfoTask and pendingTrackItem are not cleared on this path, unlike in the callback
        // and the fallback.
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
