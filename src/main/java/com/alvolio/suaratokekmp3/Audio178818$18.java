package com.alvolio.suaratokekmp3;

/**
 * Same outcome as a null track info result: only title and description are set, and the other
 * fields are blanked.
 */
final class Audio178818$18 implements Runnable {
    final Audio178818 this$0;
    final AudioItem val$track;

    Audio178818$18(Audio178818 audio178818, AudioItem audioItem) {
        this.this$0 = audio178818;
        this.val$track = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackTitle = this.val$track.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
