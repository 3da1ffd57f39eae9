/*
 * Finishes a failed track info lookup on the owner screen. It drops the pending task and item,
 * fills the dialog fields from the item alone with blank tags, and shows dialog 2.
 */
package com.alvolio.suaratokekmp3;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio178821 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio178821 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// This ends in the same state as the listener given null info: only title and description
		// are filled before dialog 2 opens.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
