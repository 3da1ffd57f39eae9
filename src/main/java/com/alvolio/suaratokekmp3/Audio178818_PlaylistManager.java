/*
 * Background service that loads, expands and saves a playlist one request at a time on a worker
 * thread and reports each outcome as a broadcast. Each status change is kept in memory and also
 * written to a shared preferences file, so other components can query it through getStatus and the
 * is... helpers without binding to the service. Load and expand leave their result in the static
 * currentPlaylist, which later expand and save requests read. A playlist must therefore be loaded,
 * or set through setCurrentPlaylist, first. Cancel requests are handled in onStartCommand, which
 * flags the loader and expander the worker is using.
 */
package com.alvolio.suaratokekmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist actions
 */
public class Audio178818_PlaylistManager extends IntentService {
    /**
     * Serves as the preferences file name for the persisted status and as the prefix of every
     * action and broadcast string.
     */
    public static final String PREFERENCES = "com.alvolio.suaratokekmp3.Audio178818.PlaylistManager";
    public static final String ACTION_LOAD = PREFERENCES + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFERENCES + ".action.EXPAND";
    public static final String ACTION_SAVE = PREFERENCES + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFERENCES + ".action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFERENCES + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFERENCES + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFERENCES + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_NOT_LOADED = PREFERENCES + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PREFERENCES + ".broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.alvolio.suaratokekmp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.alvolio.suaratokekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alvolio.suaratokekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so the playlist outlives any one service instance within the process and can be read
     * or replaced through the package-level accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read or changed on the main thread in
     * onStartCommand and onDestroy; volatile makes those cross-thread writes visible.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status set; sendErrorBroadcast and the NOT_LOADED broadcast read
     * it, while other components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; each new service instance starts with it
     * false.
     */
    private volatile boolean cancelled;

    /**
     * An {@link IntentService} subclass for handling asynchronous task requests in a service on a
     * separate handler thread.
     */
    public Audio178818_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio178818_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on cancel, failure, a stale file or a missing file. A cancel inside read sets no
     * status, leaving the caller's LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // A fresh loader is stored in the field on each call, so onStartCommand or onDestroy can
        // mark it CANCELLED while read is running.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before reading, so the file's age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistLoader.isCancelled()
                        || playlistLoader.hasFailed()) {
                    return null;
                }
                long age = now - playlistLoader.timestamp;
                // A maxAge of 0 or less turns the check off, and a timestamp in the future
                // (negative age) counts as stale. Example: with the 24-hour default of 86,400,000
                // ms, a file written 25 hours earlier has an age of 90,000,000 and yields STALE
                // with no playlist.
                if (maxAgeMilliseconds > 0L && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component; it returns UNKNOWN when nothing
     * has been stored. valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an
        // error broadcast, and no file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onDestroy can see it; onDestroy skips cancelling the loader while
        // status is SAVING.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so once this returns on the worker thread, getStatus callers
     * see the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", status.name());
                prefsEdit.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers which failure occurred, for example CANCELLED_LOADING
        // or ERROR_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // ensure that work in progress is cancelled, but don't cancel if it's currently saving
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isRunning()
                || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning()
                || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is ever processed at a time, but the processing happens
     * on a worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // load a playlist
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 hours: 24 x 60 x 60 x 1000 = 86,400,000 ms.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so CANCELLED_LOADING is reported
                    // even if a playlist was read.
                    if (cancelled
                            || (playlistLoader != null
                            && playlistLoader.isCancelled())
                            || (playlistExpander != null
                            && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        // send broadcast
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers can fetch
                            // it with getCurrentPlaylist; the status stays FRESH, as loadPlaylist
                            // set it.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // send broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist, which tells receivers why nothing loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
            // expand a playlist
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each array id defaults to 0 when the extra is absent, and getStringArray
                    // rejects 0 with Resources.NotFoundException, so callers must pass all four
                    // ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test and is then refused by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this point skips the expansion; newPlaylist
                    // stays null, and the !cancelled test below prevents a second error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else if (playlist != null) {
                        // get resources
                        Resources resources = this.getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                // get arrays
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // expander
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // The expander is built from the id and name only, so the
                                // remaining metadata is copied onto it before expanding.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.genre = playlist.genre;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes priority over any result.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (newPlaylist != null) {
                        // send broadcast
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before receivers are
                            // notified and before it is saved.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The status then moves to SAVING, and then to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            // save a playlist
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever load or expand last stored; if nothing has been stored yet,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            // cancel
            else if (ACTION_CANCEL.equals(action)) {
                // nothing here since it's handled in onStartCommand below
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents and handles them one at a time, so a cancel is acted on
        // here, on the main thread, where it can reach work that is already running.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy. The intent still goes
            // to super, and the CANCEL branch in onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
