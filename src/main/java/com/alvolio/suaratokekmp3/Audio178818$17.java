package com.alvolio.suaratokekmp3;

/**
 * Swaps dialog 3 for dialog 2 with the track fields filled in. A null result blanks artist, album
 * and year.
 */
final class Audio178818$17 implements TrackInfoListener {
    final Audio178818 this$0;
    final AudioItem val$track;

    Audio178818$17(Audio178818 audio178818, AudioItem audioItem) {
        this.this$0 = audio178818;
        this.val$track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackTitle = this.val$track.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // Always cleared here, so stream info from an earlier track is not shown.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
