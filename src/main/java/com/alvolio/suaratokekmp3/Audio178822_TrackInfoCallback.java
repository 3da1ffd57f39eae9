/*
 * Completes a track info lookup on Audio178822 by filling the owner's trackInfo fields and opening
 * dialog 2 in place of dialog 3.
 */
package com.alvolio.suaratokekmp3;

final class Audio178822_TrackInfoCallback implements TrackInfoListener {
    final Audio178822 audio;
    final AudioItem item;

    Audio178822_TrackInfoCallback(Audio178822 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the track info dialog with the looked-up artist, album and year. If trackInfo is null,
     * those three fields are blanked and the title and description are still shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // This screen calls hideLoadingIndicator at this step; no task or item field is cleared
        // here.
        audio.hideLoadingIndicator();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always blanked on this path, so Shoutcast text from an earlier stream does not carry
        // over.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so the dialog starts scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
