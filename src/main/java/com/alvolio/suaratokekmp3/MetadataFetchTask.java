/*
 * doInBackground returns either the parsed ShoutcastInfo or an Integer result code, so the task's
 * result type is Object, and onPostExecute tells them apart with instanceof on the main thread.
 * The stream URI is kept in a field so that it can be passed back with a code. Every path ends in
 * exactly one onShoutcastInfo call.
 */
package com.alvolio.suaratokekmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page "7.html" from a live stream's host and parses it into a ShoutcastInfo.
 * On failure the callback gets onFileReady(uri, -1) when the page could not be read, or
 * onFileReady(uri, -3) when it could not be parsed, and then onShoutcastInfo(null).
 */
class MetadataFetchTask extends TrackInfoTask<String> {

    interface TrackCallback {
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * Does nothing by default, so callers that need only the info implement just
         * onShoutcastInfo.
         */
        default void onFileReady(String uri, int code) {
        }
    }

    private final TrackCallback callback;
    private String uri;

    MetadataFetchTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // The server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The whole body is buffered and decoded as UTF-8 before parsing; a null parse result
            // becomes code -3.
            ShoutcastInfo info = ShoutcastInfo.parse(out.toString("UTF-8"));
            if (info == null) {
                return -3;
            }
            return info;
        } catch (IOException e) {
            // Also covers a malformed URI, since MalformedURLException is an IOException.
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            callback.onShoutcastInfo((ShoutcastInfo) result);
        } else {
            // Here result is always an Integer, since doInBackground returns only a ShoutcastInfo
            // or a code.
            callback.onFileReady(uri, (Integer) result);
            callback.onShoutcastInfo(null);
        }
    }
}
