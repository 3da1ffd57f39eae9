/*
 * Holds one stream status parsed from a comma-separated status page. parse strips markup and
 * splits the text into seven fields. It fills six integer counters and the title, or returns null
 * when the page does not fit. empty() always hands out the same instance for "no info", so a
 * status with all counters at 0 is still a different object from it.
 */
package com.alvolio.suaratokekmp3;

/**
 * A live stream's status as its server's status page "7.html" gives it: current listeners,
 * online (non-zero when the source is connected), peak, max and unique listeners, bitrate and the
 * stream title, comma-separated.
 */
class ShoutcastInfo {
    /**
     * Created once and returned by every empty() call, which is what makes the identity comparison
     * work.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String streamTitle = "";

    /**
     * The one instance that stands for "no info"; the screens compare it with ==.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses the status page; null when it does not hold the seven fields.
     */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 keeps any commas in the title
        // inside the last field: "<body>3,1,9,50,7,128,Song, Live</body>" gives current 3, online
        // 1, peak 9, max 50, unique 7, bitrate 128 and title "Song, Live". A null page throws
        // NullPointerException here.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamTitle = fields[6].trim();
        return info;
    }
}
