package com.alvolio.suaratokekmp3;

final class Audio178821$17 implements TrackInfoListener {
	final Audio178821 owner;
	final AudioItem item;

	Audio178821$17(Audio178821 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens. A null trackInfo still opens dialog 2, with
		// artist, album and year blank.
		owner.removeDialog(3);
		Audio178821.access$5000(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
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
		Audio178821.access$4800(owner);
		owner.showingTrackInfo = true;
		Audio178821.access$5200(owner);
		owner.showDialog(2);
	}
}
