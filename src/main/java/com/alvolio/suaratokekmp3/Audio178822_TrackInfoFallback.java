/*
 * Runnable that opens the track info dialog on Audio178822 from the item alone.
 */
package com.alvolio.suaratokekmp3;

final class Audio178822_TrackInfoFallback implements Runnable {
    final Audio178822 audio;
    final AudioItem item;

    Audio178822_TrackInfoFallback(Audio178822 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the track info dialog from the item alone. Only the title and description are filled
     * in, and artist, album, year and shoutcast are blank.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Follows the callback's order: dialog 3 is removed and the loading indicator hidden
        // before any field is written.
        audio.hideLoadingIndicator();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Opened last, after every field and the showing flag are set.
        audio.showDialog(2);
    }
}
