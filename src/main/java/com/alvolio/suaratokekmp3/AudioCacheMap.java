/*
 * In-memory cache index that maps a source URI to its CacheItem, with every public read and write
 * synchronized on the map. Setters create entries on demand through item(), while readers fall
 * back to CacheItem.empty() and never add entries. Status changes are pushed to one optional
 * listener. The map travels two ways: writeTo and readFrom for the file used by the saver and the
 * loader, and Parcelable for intents, both using the same field order.
 */
package com.alvolio.suaratokekmp3;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index in memory. Setting anything on a URI it does not know yet adds an entry for it.
 * AudioCacheSaver and AudioCacheLoader keep it in the app's files with writeTo/readFrom.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * At most one listener: a new one replaces the old, and null turns notification off.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Not synchronized itself: callers hold the lock, or own the map alone as readFrom and
     * createFromParcel do.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets a detached empty item, so queries do not grow the map; containsItem
        // tells the two cases apart.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // Fixed path under external storage for this package.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.alvolio.suaratokekmp3/cache/audio").getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    @Override
    public synchronized void setItemSizeAndStatus(String fromUri, int itemSize, CacheItem.Status status) {
        item(fromUri).size = itemSize;
        // Calls the synchronized setItemStatus while already holding the same lock, which Java
        // monitors allow, so the listener still fires.
        setItemStatus(fromUri, status);
    }

    @Override
    public synchronized void setItemStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        // Only status changes notify; size, path and the downloaded flag are set silently. The
        // listener runs on the caller's thread with the map's lock held.
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized void setItemPath(String fromUri, String itemPath) {
        item(fromUri).path = itemPath;
    }

    @Override
    public synchronized void setItemDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public synchronized CacheItem.Status getItemStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public synchronized String getItemPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public synchronized String getItemFileName(String fromUri) {
        // Last part of the stored path; for example, '/x/cache/audio/abc.mp3' gives 'abc.mp3'.
        return new File(getItemPath(fromUri)).getName();
    }

    /**
     * A new file name under the cache directory for each call, keeping the extension of the URI.
     */
    @Override
    public String generatePath(String fromUri) {
        // The last path segment is null for a URI without a path, which yields no extension.
        String name = Uri.parse(fromUri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return new File(getCacheDirectory(), UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "")).getPath();
    }

    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Record layout: the count, then for each entry the key, path, size, downloaded flag and
        // status name; readFrom reads in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeBoolean(item.downloaded);
            // Status is stored by constant name, so renaming a Status constant makes older files
            // fail to load.
            out.writeUTF(item.status.name());
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no entries; a key repeated in the stream overwrites the
        // earlier entry.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.size = in.readInt();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.size);
            // The boolean is written as 1 or 0, and createFromParcel treats any non-zero value as
            // true.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = source.readInt(); n > 0; n--) {
                CacheItem item = map.item(source.readString());
                item.path = source.readString();
                item.size = source.readInt();
                item.downloaded = source.readInt() != 0;
                item.status = CacheItem.Status.valueOf(source.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
