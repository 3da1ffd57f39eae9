/*
 * Callback that reports a cache item's new status, together with the uri the item came from.
 */
package com.alvolio.suaratokekmp3;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
