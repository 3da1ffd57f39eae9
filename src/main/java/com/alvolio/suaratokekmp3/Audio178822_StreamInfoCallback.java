/*
 * Routes one item's metadata fetch results back to Audio178822.
 */
package com.alvolio.suaratokekmp3;

final class Audio178822_StreamInfoCallback implements MetadataFetchTask.TrackCallback {
    final Audio178822 audio;
    final AudioItem item;

    Audio178822_StreamInfoCallback(Audio178822 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // The info is forwarded unchanged with the item this callback was built for.
        audio.showTrackInfo(item, info);
    }

    /**
     * Codes -3 and -1 both record the uri in lastBadStreamUri. Every other code is ignored.
     */
    @Override
    public final void onFileReady(String uri, int code) {
        switch (code) {
            default:
                // return ends the call for every code other than -3 and -1; the order of cases in
                // a switch does not change which one matches.
                return;
            // Code -3 falls through to the same handling as -1.
            case -3:
            case -1:
                audio.lastBadStreamUri = uri;
        }
    }
}
