/*
 * Reads the tags of one bundled asset through MediaMetadataRetriever off the calling thread, then
 * hands a TrackInfo, or null on failure, to the listener.
 */
package com.alvolio.suaratokekmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the AssetFileDescriptor the screen opened; the
 * descriptor is closed when done.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length matter because the descriptor can cover the whole package file,
            // and only that span is the track.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure; an IOException while closing is only logged and does
            // not change the result.
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfo((TrackInfo) result);
    }
}
