/*
 * Completes a track info lookup on Audio178824: clears the running lookup, copies tag results or
 * blanks into the owner's fields, then opens dialog 2.
 */
package com.alvolio.suaratokekmp3;

final class Audio178824_TrackInfoCallback implements TrackInfoListener {

    final Audio178824 owner;
    final AudioItem item;

    Audio178824_TrackInfoCallback(Audio178824 owner_, AudioItem item_) {
        owner = owner_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        owner.removeDialog(3);
        // Clearing the task and the pending item marks the lookup as done before the dialog opens.
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        // Without track info, empty strings replace the previous values so earlier results are not
        // shown for this item.
        if (trackInfo == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        // Cleared because this path gets no Shoutcast data.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Reset after every field is assigned, so the dialog opens at the top.
        owner.trackInfoScrollY = 0;

        // Set before showDialog(2), so it is already true when showDialog runs.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
