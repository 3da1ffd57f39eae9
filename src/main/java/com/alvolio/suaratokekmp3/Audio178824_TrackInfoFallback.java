/*
 * Runnable that opens the track info dialog on Audio178824 with only the item's title and
 * description.
 */
package com.alvolio.suaratokekmp3;

final class Audio178824_TrackInfoFallback implements Runnable {

    final Audio178824 owner;
    final AudioItem item;

    Audio178824_TrackInfoFallback(Audio178824 owner_, AudioItem item_) {
        owner = owner_;
        item = item_;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The lookup state is cleared the same way the track info callback clears it.
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;

        // Every field is reset, so nothing from a previously shown track remains.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Scroll is reset so the dialog opens at the top.
        owner.trackInfoScrollY = 0;

        // Marked as showing before the dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
