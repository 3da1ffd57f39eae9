/*
 * Contract of the audio cache index, implemented by AudioCacheMap; each entry is keyed by the
 * source URI and holds a size, a status, a local path and a downloaded flag.
 */
package com.alvolio.suaratokekmp3;

/**
 * The audio cache index, keyed by the URI a file was downloaded from.
 */
public interface AudioCacheStore {
    CacheItem getItem(String fromUri);
    String getCacheDirectory();
    void setListener(StatusListener listener);
    void setItemSize(String fromUri, int size);
    void setItemSizeAndStatus(String fromUri, int itemSize, CacheItem.Status status);
    void setItemStatus(String fromUri, CacheItem.Status status);
    void setItemPath(String fromUri, String itemPath);
    void setItemDownloaded(String fromUri, boolean downloaded);
    boolean containsItem(String fromUri);
    boolean isCached(String fromUri);
    CacheItem.Status getItemStatus(String fromUri);
    String getItemPath(String fromUri);
    String getItemFileName(String fromUri);
    String generatePath(String fromUri);
}
