package com.alvolio.suaratokekmp3;

/**
 * Stores the status text only for codes -3 and -1. All other codes are dropped.
 */
final class Audio178818$16 implements MetadataFetchTask.TrackCallback {
    final Audio178818 this$0;
    final AudioItem val$track;

    Audio178818$16(Audio178818 audio178818, AudioItem audioItem) {
        this.this$0 = audio178818;
        this.val$track = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$track, info);
    }

    @Override
    public final void onFileReady(String status, int statusCode) {
        switch (statusCode) {
            case -3 :
            case -1 :
                this.this$0.lastStatusHtml = status;
                break;
            default :
                break;
        }
    }
}
