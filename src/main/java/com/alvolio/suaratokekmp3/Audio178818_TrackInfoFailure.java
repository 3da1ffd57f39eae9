/*
 * Runnable for a failed track info lookup on the Audio178818 screen.
 */
package com.alvolio.suaratokekmp3;

import android.widget.Toast;

/**
 * Failure path: drops dialog 3 and reports the failure with a long toast.
 */
final class Audio178818_TrackInfoFailure implements Runnable {
    final Audio178818 owner;

    Audio178818_TrackInfoFailure(Audio178818 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Unlike the fallback, it leaves metadataTask and pendingItem untouched and opens no info
        // dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
