/*
 * Runs MediaMetadataRetriever off the main thread and hands the listener, on the main thread, the
 * TrackInfo built by TrackInfo.read, or null when the source cannot be read.
 */
package com.alvolio.suaratokekmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http(s) URL.
 */
class FileTrackInfoTask extends TrackInfoTask<String> {
    private final TrackInfoListener listener;

    FileTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network URLs use the overload that takes request headers, here an empty map;
            // anything else is read as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path; an IOException from release is only
                // printed.
                retriever.release();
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
