/*
 * Keeps a map from audio URIs to cached local files and hands downloading, saving and loading of
 * that map to the FileDownloader, AudioCacheSaver and AudioCacheLoader services, learning their
 * outcomes from broadcasts caught by three inner receivers. Each download outcome updates the
 * item's status or downloaded flag, and the listener set on the map turns every status change into
 * an ACTION_STATUS_CHANGE broadcast plus a call to the optional bound listener. Save and load
 * replies are matched against savingFilename and loadingFilename, so replies for other files are
 * ignored. requestLoad saves the current file first and loads pendingFilename once that save
 * reports back.
 */
package com.alvolio.suaratokekmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore call is forwarded to cacheMap. Once onDestroy has set cacheMap to null, the
 * call returns an empty value instead: an empty string, Status.NONE, false or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM are accepted but do nothing there.
     */
    public static final String ACTION_START         = "com.alvolio.suaratokekmp3.AudioCache.action.START";
    public static final String ACTION_DELETE        = "com.alvolio.suaratokekmp3.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD      = "com.alvolio.suaratokekmp3.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SET_ITEM      = "com.alvolio.suaratokekmp3.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE    = "com.alvolio.suaratokekmp3.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE    = "com.alvolio.suaratokekmp3.AudioCache.action.LOAD_CACHE";

    // broadcasts sent by this service
    public static final String ACTION_DOWNLOADED    = "com.alvolio.suaratokekmp3.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING   = "com.alvolio.suaratokekmp3.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_STATUS_CHANGE = "com.alvolio.suaratokekmp3.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_CANCELLED     = "com.alvolio.suaratokekmp3.AudioCache.broadcast.CANCELLED";
    /**
     * Sent by downloadFile when the item is cached, its file exists and no overwrite was asked
     * for. No download is started in that case.
     */
    public static final String ACTION_ALREADY_IN_CACHE     = "com.alvolio.suaratokekmp3.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DELETED       = "com.alvolio.suaratokekmp3.AudioCache.broadcast.DELETED";
    public static final String ACTION_SAVED         = "com.alvolio.suaratokekmp3.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED        = "com.alvolio.suaratokekmp3.AudioCache.broadcast.LOADED";
    /**
     * Sent in two shapes: with EXTRA_ERROR_MESSAGE and the URI in EXTRA_FILE, or with only an
     * empty EXTRA_FILE.
     */
    public static final String ACTION_ERROR         = "com.alvolio.suaratokekmp3.AudioCache.broadcast.ERROR";

    /**
     * EXTRA_FILE carries the source URI in error and status broadcasts, not a local path.
     */
    public static final String EXTRA_FILE            = "com.alvolio.suaratokekmp3.extra.FILE";
    public static final String EXTRA_FROM_URI        = "com.alvolio.suaratokekmp3.extra.FROM_URI";
    public static final String EXTRA_TO_PATH         = "com.alvolio.suaratokekmp3.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY        = "com.alvolio.suaratokekmp3.extra.AUTOPLAY";
    public static final String EXTRA_STATUS          = "com.alvolio.suaratokekmp3.extra.STATUS";
    public static final String EXTRA_OVERWRITE       = "com.alvolio.suaratokekmp3.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE   = "com.alvolio.suaratokekmp3.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME        = "com.alvolio.suaratokekmp3.extra.FILENAME";
    public static final String EXTRA_ACCEPT_HEADER   = "com.alvolio.suaratokekmp3.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES   = "com.alvolio.suaratokekmp3.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_AUDIO_CACHE    = "com.alvolio.suaratokekmp3.extra.AUDIO_CACHE";

    /**
     * Each receiver is non-null only between its registration in onCreate and onDestroy, so the
     * null checks double as "is registered" flags.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set by a bound client through setListener and called after each status broadcast. Null means
     * only broadcasts are sent.
     */
    private StatusListener listener;
    /**
     * Name of the file whose load last completed. requestLoad compares against it, and onDestroy
     * saves back to it. While it is empty, that final save is skipped.
     */
    private String loadedFilename = "";
    /**
     * True from the moment saveCache starts the saver until a matching SAVED, CANCELLED or ERROR
     * reply arrives.
     */
    private boolean saving;
    /**
     * Filename of the save in flight. A second saveCache for the same name is dropped, and saver
     * replies naming any other file are ignored.
     */
    private String savingFilename;
    /**
     * True from the moment loadCache starts the loader until a matching loader reply arrives.
     */
    private boolean loading;
    private String loadingFilename;
    /**
     * File to load once the current save reports back. Set by requestLoad and cleared when that
     * load is started.
     */
    private String pendingFilename = "";
    /**
     * Replaced wholesale by the map received in a LOADED reply and set to null in onDestroy, which
     * is why every forwarder checks for null.
     */
    private AudioCacheStore cacheMap = new AudioCacheMap();
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the service instance itself and call its public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {

        // A missing map, or the shared AudioCacheMap.EMPTY instance, is replaced by a fresh map,
        // so the listener below is never attached to the shared EMPTY object.
        if (cacheMap != null) {
            if (cacheMap == AudioCacheMap.EMPTY) {
                cacheMap = new AudioCacheMap();
            }
        } else {
            cacheMap = new AudioCacheMap();
        }

        // Each status change on the map is rebroadcast and then passed to the bound listener, if
        // one is set.
        this.cacheMap.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(final String fromUri, final CacheItem.Status status) {
                broadcastStatusChange(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Listens for the downloader's four result broadcasts. It is registered only once per
        // service instance.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvolio.suaratokekmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alvolio.suaratokekmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alvolio.suaratokekmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alvolio.suaratokekmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerPackageReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvolio.suaratokekmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alvolio.suaratokekmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alvolio.suaratokekmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerPackageReceiver(this.saverReceiver, filter);
                // The save-tracking state is reset only when the receiver is first registered.
                this.saving = false;
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvolio.suaratokekmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alvolio.suaratokekmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alvolio.suaratokekmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerPackageReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFilename = "";
            }
        }

    }

    /**
     * From Android 13 (TIRAMISU), runtime registration takes an export flag. RECEIVER_NOT_EXPORTED
     * limits delivery to broadcasts sent from this app. Older versions use the two-argument
     * overload, which has no flag.
     */
    private void registerPackageReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to the default cache file name. The load
            // branch below does the same.
            saveCache(filename != null && filename.length() != 0 ? filename : "com.alvolio.suaratokekmp3_cache.dat");

        } else if (action.equals(ACTION_LOAD_CACHE)) {

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            loadCache(filename != null && filename.length() != 0 ? filename : "com.alvolio.suaratokekmp3_cache.dat");

        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {

            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the extras are absent.
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            downloadFile(fromUri, overwrite, autoplay);

        } else if (action.equals(ACTION_DELETE)) {

            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);

        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start or bind arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    /**
     * Receivers are unregistered before the final save. Clearing savingFilename stops saveCache
     * from dropping that save as a repeat of an earlier one. Because saverReceiver is already
     * gone, the SAVED reply for this last save is not handled here.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFilename = "";
        }
        saveCache(this.loadedFilename);
        if (this.cacheMap != null) {
            this.cacheMap.setListener(null);
        }
        this.cacheMap = null;
    }

    /**
     * Sends the whole map as a parcelable extra, so cacheMap must really be an AudioCacheMap. A
     * null or empty filename, or a null map, does nothing. For example, saveCache("a.dat") called
     * twice before the saver replies starts AudioCacheSaver only once.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && this.cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) this.cacheMap);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.saving = true;
                this.savingFilename = filename;
                startService(intent);
            }
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Once the map is gone after onDestroy, an empty item is returned rather than null.
        return this.cacheMap != null ? this.cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemSize(String fromUri, int size) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemSize(fromUri, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String fromUri, int itemSize, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemSizeAndStatus(fromUri, itemSize, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemPath(String fromUri, String itemPath) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemPath(fromUri, itemPath);
        }
    }

    @Override
    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Example: with overwrite false, an item that is cached and whose file exists takes the else
     * branch. The item is set to READY, ACTION_ALREADY_IN_CACHE is sent, and the method returns
     * true. If the item is uncached, or its file is missing, a download is queued. It returns
     * false for a null or empty URI, a null map, or unavailable storage.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (overwrite || !this.cacheMap.isCached(fromUri) || !new File(this.cacheMap.getItemPath(fromUri)).exists()) {
                if (CacheSettings.isStorageAvailable()) {
                    // QUEUED is set before anything else, so the listener reports the change
                    // before the downloader starts.
                    this.cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                    // Creates the cache directory if needed. The boolean result is ignored, so a
                    // failure shows up only later, in the downloader.
                    new File(this.cacheMap.getCacheDirectory()).mkdirs();
                    // A fresh target path is generated and stored on the item. It is then read
                    // back for the intent, so the downloader and the map agree on the path.
                    final String pathTo = this.cacheMap.generatePath(fromUri);
                    this.cacheMap.setItemPath(fromUri, pathTo);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, this.cacheMap.getItemPath(fromUri));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // The downloader always receives false here, because the overwrite decision
                    // has already been made above.
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                    startService(intent);
                    return true;
                }
            } else {
                // Cached with the file present, so the item is marked READY and listeners get the
                // existing path straight away.
                this.cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);

                final String toPath = this.cacheMap.getItemPath(fromUri);

                Intent intent = new Intent();
                intent.setAction(ACTION_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(intent);
                return true;

            }
        }
        return false;
    }

    @Override
    public final boolean containsItem(String fromUri) {
        return this.cacheMap != null ? this.cacheMap.containsItem(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return this.cacheMap != null ? this.cacheMap.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem.Status getItemStatus(String fromUri) {
        return this.cacheMap != null ? this.cacheMap.getItemStatus(fromUri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getItemPath(String fromUri) {
        return this.cacheMap != null ? this.cacheMap.getItemPath(fromUri) : "";
    }

    @Override
    public final String getItemFileName(String fromUri) {
        return this.cacheMap != null ? this.cacheMap.getItemFileName(fromUri) : "";
    }

    @Override
    public final String generatePath(String fromUri) {
        return this.cacheMap != null ? this.cacheMap.generatePath(fromUri) : "";
    }

    /**
     * Unlike saveCache, this sends only the filename, because the loaded map comes back in the
     * LOADED reply. A repeat request for the filename already loading is dropped. Nothing happens
     * after onDestroy, since the map is null then.
     */
    final void loadCache(String filename) {

        if (filename != null && filename.length() > 0 && this.cacheMap != null) {
            if (!filename.equals(this.loadingFilename)) {

                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loading = true;
                loadingFilename = filename;
                startService(intent);

                // A load started directly also satisfies a pending request for the same file.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }

            }
        }

    }

    /**
     * filename must not be null. If nothing is loaded yet, the load starts at once. For a
     * different file, say loaded "a.dat" and requested "b.dat", "b.dat" becomes pending and
     * "a.dat" is saved. The saver reply for "a.dat" then calls loadCache("b.dat"). Requesting the
     * file that is already loaded only clears any pending load.
     */
    public final void requestLoad(String filename) {
        if (filename.length() > 0) {
            if (loadedFilename == null || loadedFilename.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFilename)) {
                pendingFilename = filename;
                // If a save of loadedFilename is already in flight, saveCache drops this one, and
                // the pending load still runs when that earlier save replies.
                saveCache(loadedFilename); // caches will be loaded upon completion
            } else {
                pendingFilename = "";
            }


        }
    }

    /**
     * Only an item whose current status is DOWNLOADING gets a cancel request. Any other status, or
     * a null or empty URI, does nothing. The item later becomes CANCELLED through the downloader's
     * reply broadcast.
     */
    public final void cancelDownload(String fromUri) {

        if (fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = this.cacheMap != null ? this.cacheMap.getItemStatus(fromUri) : CacheItem.Status.NONE;
            if (status == CacheItem.Status.QUEUED) {
                // queued downloads are not cancelled here
            } else if (status == CacheItem.Status.DOWNLOADING) {
                // Explicit intent to FileDownloader with its CANCEL action, naming the URI to
                // stop.
                Intent intent = new Intent("com.alvolio.suaratokekmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                startService(intent);
            }
        }

    }

    /**
     * Returns true whenever storage is available and the item is cached, even if the path is empty
     * or the deletion has not finished yet. The outcome arrives later as ACTION_DELETED or
     * ACTION_ERROR. If the file is already gone, the item is only reset, with no delete broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                if (this.cacheMap.isCached(fromUri)) {
                    final String path = this.cacheMap.getItemPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // When the task reports success, the item is marked as not downloaded
                            // and READY, then ACTION_DELETED is sent with the old path. On
                            // failure, an error broadcast is sent instead.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {

                                        setItemDownloaded(fromUri, false);
                                        setItemStatus(fromUri, CacheItem.Status.READY);

                                        Intent intent = new Intent();
                                        intent.setAction(ACTION_DELETED);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                                        intent.putExtra(EXTRA_TO_PATH, path);
                                        sendBroadcast(intent);

                                    } else {

                                        // The message comes from a string resource with the path
                                        // formatted in. The URI goes in EXTRA_FILE.
                                        broadcastError(getString(R.string.unable_to_delete_file, path), fromUri);

                                    }
                                }
                            }).execute(path);
                        } else {
                            // No file remains on disk, so only the map is reset, through the map's
                            // setters directly.
                            cacheMap.setItemDownloaded(fromUri, false);
                            cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used for saver, loader and message-less downloader errors, so receivers get neither a
     * message nor a URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * Same shape as the ACTION_ERROR that FileDownloaderReceiver builds inline for a downloader
     * error carrying a message.
     */
    void broadcastError(String errorMessage, String fromUri) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    /**
     * Sent only for cancelled saves and loads, keyed by filename. Cancelled downloads change the
     * item status only.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so receivers can rebuild it with Status.valueOf.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    /**
     * Turns downloader replies into map updates and this service's own broadcasts. Replies for
     * URIs that are missing, empty or not in the current map are ignored. Because it reads the
     * cacheMap field on each call, it always acts on the most recently loaded map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alvolio.suaratokekmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The status is changed before ACTION_DOWNLOADING is sent, so the status
                        // broadcast comes first.
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.alvolio.suaratokekmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheMap.containsItem(fromUri)) {

                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The downloaded flag is set before the status, so listeners that react to
                        // DOWNLOADED find the item already flagged.
                        cacheMap.setItemDownloaded(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay value is taken from the downloader's reply, which carries
                        // the flag that downloadFile sent.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        broadcastDownloaded(fromUri, toPath, autoplay);

                    }
                }
            } else if ("com.alvolio.suaratokekmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheMap.containsItem(fromUri)) {

                        // Only the status changes. No ACTION_CANCELLED is sent for downloads.
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

                    }
                }
            } else if ("com.alvolio.suaratokekmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheMap.containsItem(fromUri)) {

                        // The item is set to ERROR. Then either the downloader's message is passed
                        // on with the URI, or an ACTION_ERROR with no message is sent.
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {

                            Intent actionErrorIntent = new Intent();
                            actionErrorIntent.setAction(ACTION_ERROR);
                            actionErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            actionErrorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            actionErrorIntent.putExtra(EXTRA_FILE, fromUri);

                            sendBroadcast(actionErrorIntent);

                        } else {

                            broadcastError();

                        }

                    }
                }
            }
        }
    }

    /**
     * Each of the three outcomes clears the save state and then starts any pending load. A load
     * requested through requestLoad therefore goes ahead even when the save was cancelled or
     * failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvolio.suaratokekmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Matching on savingFilename drops replies for saves this instance did not start,
                // or that the final save in onDestroy made stale.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.alvolio.suaratokekmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.alvolio.suaratokekmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies that match loadingFilename. A cancelled or failed load keeps the
     * previous map and loadedFilename unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alvolio.suaratokekmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String filenameLoaded = intent.getStringExtra(EXTRA_FILENAME);

                if (filenameLoaded != null && filenameLoaded.equals(loadingFilename)) {

                    // Recorded first, so a later requestLoad or onDestroy saves the new map back
                    // to this same file.
                    loadedFilename = filenameLoaded;

                    // The received map replaces the current one outright. Items in the old map
                    // that were never saved are no longer visible through this service.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    if (filenameLoaded.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    // The listener goes on the new map instance, so status changes keep being
                    // rebroadcast and forwarded after the swap.
                    cacheMap.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(final String fromUri, final CacheItem.Status status) {

                            broadcastStatusChange(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }

                        }
                    });

                    // LOADED is sent only after the new map and its listener are in place, so
                    // clients that query on receipt see the loaded items.
                    broadcastLoaded(filenameLoaded);

                    loading = false;
                    loadingFilename = "";

                }

            } else if ("com.alvolio.suaratokekmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.alvolio.suaratokekmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }

        }
    }

    /**
     * Forwards the downloader's target path to listeners once the transfer is under way.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * Sent after the item is flagged downloaded and set to DOWNLOADED, carrying the autoplay flag
     * from the original request.
     */
    void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * Sent only for a save whose filename matched savingFilename.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Sent after cacheMap already holds the loaded map.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

}
