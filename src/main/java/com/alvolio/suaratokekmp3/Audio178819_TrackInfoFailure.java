/*
 * Runnable run when a track info lookup on Audio178819 fails.
 */
package com.alvolio.suaratokekmp3;

import android.widget.Toast;

final class Audio178819_TrackInfoFailure implements Runnable {
	final Audio178819 owner;

	Audio178819_TrackInfoFailure(Audio178819 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports failure without opening dialog 2.
		owner.removeDialog(owner.GETTING_TRACK_INFO_DIALOG_ID);
		// trackInfoTask and gettingTrackItem are left as they are on this path.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
