/*
 * Runnable that opens the track info dialog on the Audio178818 screen using only the item's own
 * texts.
 */
package com.alvolio.suaratokekmp3;

/**
 * Same outcome as a null track info result: only title and description are set, and the other
 * fields are blanked.
 */
final class Audio178818_TrackInfoFallback implements Runnable {
    final Audio178818 owner;
    final AudioItem item;

    Audio178818_TrackInfoFallback(Audio178818 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same order as the track info callback: dialog 3 goes first, then the lookup state is
        // cleared, then the fields are set and dialog 2 opens.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
