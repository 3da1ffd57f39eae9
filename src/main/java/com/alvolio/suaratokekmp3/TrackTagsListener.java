/*
 * Moves one item's title and description, plus any tags the lookup read, into the owner's dialog
 * fields. It then clears the pending lookup and shows dialog 2.
 */
package com.alvolio.suaratokekmp3;

final class TrackTagsListener implements TrackInfoListener {
	final Audio178821 owner;
	final AudioItem item;

	TrackTagsListener(Audio178821 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens. A null trackInfo still opens dialog 2, with
		// artist, album and year blank.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			// Tags are copied as they are, so a tag missing from a partly tagged track stays null
			// here, unlike the blank strings of the null case.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
