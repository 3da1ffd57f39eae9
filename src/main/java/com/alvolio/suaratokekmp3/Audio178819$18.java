package com.alvolio.suaratokekmp3;

final class Audio178819$18 implements Runnable {
	final Audio178819 owner;
	final AudioItem item;

	Audio178819$18(Audio178819 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// This ends in the same state as the listener given null info: only title and description
		// are filled before dialog 2 opens.
		owner.removeDialog(3);
		Audio178819.access$5000(owner);
		Audio178819.access$5200(owner);
		owner.trackTitleText = item.title;
		owner.trackArtistText = "";
		owner.trackAlbumText = "";
		owner.trackYearText = "";
		owner.trackShoutcastText = "";
		owner.trackDescriptionText = item.description;
		Audio178819.access$4800(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
