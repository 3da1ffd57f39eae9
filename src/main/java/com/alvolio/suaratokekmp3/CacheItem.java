/*
 * Plain holder that its users fill in; empty() gives status NONE, an empty path, size 0 and
 * downloaded false.
 */
package com.alvolio.suaratokekmp3;

/**
 * One entry of the audio cache: where the download of a URI went and what state it is in.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

    boolean downloaded;
    Status status = Status.NONE;
    String path = "";
    int size;

    static CacheItem empty() {
        return new CacheItem();
    }
}
