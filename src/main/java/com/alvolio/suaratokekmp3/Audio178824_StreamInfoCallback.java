/*
 * Carries one item's metadata fetch results back to Audio178824: Shoutcast info goes to
 * showTrackInfo, and the URI for codes -3 and -1 goes to lastBadStreamUri.
 */
package com.alvolio.suaratokekmp3;

final class Audio178824_StreamInfoCallback implements MetadataFetchTask.TrackCallback {

    final Audio178824 owner;
    final AudioItem item;

    Audio178824_StreamInfoCallback(Audio178824 owner_, AudioItem item_) {
        owner = owner_;
        item = item_;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // Forwards the info unchanged, together with the item this callback was created for.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onFileReady(String uri, int code) {
        // Only codes -3 and -1 record the URI; any other code is ignored.
        switch (code) {
        case -3:
        case -1: {
            // Overwrites any earlier value, so only the most recent qualifying URI is kept.
            owner.lastBadStreamUri = uri;
            break;
        }
        default: {
            break;
        }
        }
    }
}
