/*
 * Completes a track info lookup on Audio178819: clears the running task and item, fills the
 * owner's text fields from the result and the item, and opens the info dialog.
 */
package com.alvolio.suaratokekmp3;

final class Audio178819_TrackInfoCallback implements TrackInfoListener {
	final Audio178819 owner;
	final AudioItem item;

	Audio178819_TrackInfoCallback(Audio178819 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens. A null trackInfo still opens dialog 2, with
		// artist, album and year blank.
		owner.removeDialog(owner.GETTING_TRACK_INFO_DIALOG_ID);
		// Clearing both fields marks the lookup as finished.
		owner.trackInfoTask = null;
		owner.gettingTrackItem = null;
		owner.trackTitleText = item.title;
		if (trackInfo != null) {
			owner.trackArtistText = trackInfo.artist;
			owner.trackAlbumText = trackInfo.album;
			owner.trackYearText = trackInfo.year;
		}
		else {
			owner.trackArtistText = "";
			owner.trackAlbumText = "";
			owner.trackYearText = "";
		}
		// Always blanked here, so a value from an earlier stream lookup is not shown.
		owner.trackShoutcastText = "";
		owner.trackDescriptionText = item.description;
		// Scroll position is reset so the new text starts at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(owner.TRACK_INFO_DIALOG_ID);
	}
}
