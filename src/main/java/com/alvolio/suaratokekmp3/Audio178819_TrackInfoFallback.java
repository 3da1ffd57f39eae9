/*
 * Runnable that shows the track info dialog on Audio178819 from the item's own title and
 * description.
 */
package com.alvolio.suaratokekmp3;

final class Audio178819_TrackInfoFallback implements Runnable {
	final Audio178819 owner;
	final AudioItem item;

	Audio178819_TrackInfoFallback(Audio178819 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// This ends in the same state as the listener given null info: only title and description
		// are filled before dialog 2 opens.
		owner.removeDialog(owner.GETTING_TRACK_INFO_DIALOG_ID);
		// The lookup state is cleared just as the track info listener clears it.
		owner.trackInfoTask = null;
		owner.gettingTrackItem = null;
		owner.trackTitleText = item.title;
		owner.trackArtistText = "";
		owner.trackAlbumText = "";
		owner.trackYearText = "";
		owner.trackShoutcastText = "";
		owner.trackDescriptionText = item.description;
		owner.trackInfoScrollY = 0;
		// The flag is set before the dialog opens.
		owner.showingTrackInfo = true;
		owner.showDialog(owner.TRACK_INFO_DIALOG_ID);
	}
}
