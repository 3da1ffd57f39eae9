/*
 * Receives the results of one metadata fetch for a single item and passes them back to the owning
 * Audio178818 screen.
 */
package com.alvolio.suaratokekmp3;

/**
 * Stores the stream URI only for codes -3 and -1. All other codes are dropped.
 */
final class Audio178818_StreamInfoCallback implements MetadataFetchTask.TrackCallback {
    final Audio178818 owner;
    final AudioItem item;

    Audio178818_StreamInfoCallback(Audio178818 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // The info goes to the owner together with the item this callback was made for.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onFileReady(String uri, int code) {
        switch (code) {
            case -3 :
            case -1 :
                // Each qualifying call overwrites the previous value, so only the latest URI is
                // kept.
                owner.lastBadStreamUri = uri;
                break;
            default :
                break;
        }
    }
}
