package com.alvolio.suaratokekmp3;

final class Audio178821$18 implements Runnable {
	final Audio178821 owner;
	final AudioItem item;

	Audio178821$18(Audio178821 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// This ends in the same state as the listener given null info: only title and description
		// are filled before dialog 2 opens.
		owner.removeDialog(3);
		Audio178821.access$5000(owner);
		Audio178821.access$5200(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio178821.access$4800(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
