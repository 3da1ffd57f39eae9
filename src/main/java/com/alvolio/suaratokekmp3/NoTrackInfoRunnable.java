/*
 * Ends a failed track-details lookup on the owner, which serves both as the host of the dialog
 * being removed and as the context of the long error toast.
 */
package com.alvolio.suaratokekmp3;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {
	final Audio178821 owner;

	NoTrackInfoRunnable(Audio178821 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports failure without opening dialog 2.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
