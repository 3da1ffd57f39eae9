/*
 * Finishes a track info lookup for one item on the Audio178818 screen by copying its results into
 * the owner's fields and opening the info dialog.
 */
package com.alvolio.suaratokekmp3;

/**
 * Swaps dialog 3 for dialog 2 with the track fields filled in. A null result blanks artist, album
 * and year.
 */
final class Audio178818_TrackInfoCallback implements TrackInfoListener {
    final Audio178818 owner;
    final AudioItem item;

    Audio178818_TrackInfoCallback(Audio178818 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog also drops the cached dialog, so a later showDialog(3) builds it anew.
        owner.removeDialog(3);
        // Clearing the task and the pending item marks the lookup as finished.
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Always cleared here, so stream info from an earlier track is not shown.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Scroll is reset so the dialog opens at the top; every field is set before showDialog(2).
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
