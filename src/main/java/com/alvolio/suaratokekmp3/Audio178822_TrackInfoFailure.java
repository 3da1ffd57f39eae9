/*
 * Runnable run when a track info lookup on Audio178822 fails.
 */
package com.alvolio.suaratokekmp3;

import android.widget.Toast;

final class Audio178822_TrackInfoFailure implements Runnable {
    final Audio178822 audio;

    Audio178822_TrackInfoFailure(Audio178822 audio) {
        this.audio = audio;
    }

    /**
     * Failure path: removes the dialog and shows a long toast saying track info is unavailable.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        // hideLoadingIndicator is not called on this path, unlike in the callback and the
        // fallback.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
