/*
 * Copies four metadata tags from a media retriever into a plain holder. It returns null rather
 * than an all-null holder, so a caller can test for "no tags" with a single check.
 */
package com.alvolio.suaratokekmp3;

import android.media.MediaMetadataRetriever;

/**
 * Title, artist, album and year tags of a track; a tag that is not there is null.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;

    /**
     * Reads the tags from a retriever whose data source is set; null when it has none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One present tag is enough to keep the object; the missing ones stay null rather than
        // becoming empty strings.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
