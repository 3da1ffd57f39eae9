/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. A single static current playlist is shared between
 * requests: a successful load or expand replaces it, and expand and save read it, so an expand or
 * save with no current playlist ends in an error status. Each step records a status both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static getStatus helpers. Cancel intents are handled in onStartCommand on the main thread, which
 * sets flags and cancels the active loader or expander that the worker checks afterwards.
 */
package com.alvolio.suaratokekmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178821_PlaylistManager extends IntentService {
    public static final String ACTION_SAVE = "com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD = "com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_ERROR = "com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alvolio.suaratokekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE = "com.alvolio.suaratokekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.alvolio.suaratokekmp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =  "com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREF_NAME = "com.alvolio.suaratokekmp3.Audio178821.PlaylistManager";
    private static final String PREF_STATUS  = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces and uses them on the worker thread; each new load or save puts a
     * fresh loader here.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only onStartCommand sets this, and only to true, so after one cancel it stays true for the
     * rest of this instance; load and expand requests check it, save requests do not.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS, so it must be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance of this service in the process and outlives a
     * single request; the LOAD and EXPAND branches replace it only on success.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() { return Audio178821_PlaylistManager.currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { Audio178821_PlaylistManager.currentPlaylist = playlist; }

    /**
     * Returns null if loading was cancelled, failed, stale, missing or unreadable. On cancel the
     * status is left unchanged here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader == null) {
            return null;
        }
        try {
            // The clock is read before the file is read, so time spent reading does not add to the
            // computed age.
            long currentMilliSecs = System.currentTimeMillis();
            // A missing file throws FileNotFoundException and ends in NOT_FOUND; other read errors
            // either throw IOException or mark the loader as failed, both giving ERROR_LOADING.
            playlistLoader.read(this, filename);
            if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }
            // A saved playlist older than the allowed age (or dated in the future) counts as stale
            long age = currentMilliSecs - playlistLoader.timestamp;
            // Example with the default one-day limit of 86,400,000 ms: a file stamped 90,000,000
            // ms ago gives age 90,000,000, which is over the limit, so STALE; a limit of 0 or less
            // skips the age check entirely.
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Status becomes FRESH once the age check passes, even if getPlaylist yields null.
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Success returns early inside the try, so the ERROR_SAVING status and error broadcast at the
     * end are reached only for a null playlist, a null or empty filename, or an IOException from
     * write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist being written; it also replaces any earlier loader,
            // which matters because onDestroy skips cancelling the loader while status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio178821_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio178821_PlaylistManager.EXTRA_FILENAME, filename);
                // Sent only after SAVED is stored, so a receiver that polls getStatus sees the
                // final status.
                this.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first and preferences are written with commit, which writes synchronously,
     * so a getStatus call made right after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences(Audio178821_PlaylistManager.PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString(Audio178821_PlaylistManager.PREF_STATUS, status.name());
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * Reads the status from preferences rather than the field, so callers need only a context; an
     * absent key gives UNKNOWN, and the stored text is always an enum name because setStatus is
     * its only writer here.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(Audio178821_PlaylistManager.PREF_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(Audio178821_PlaylistManager.PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(Audio178821_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every caller sets the failing status first, so EXTRA_STATUS tells receivers which step
     * failed; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio178821_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio178821_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio178821_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio178821_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers compare against the persisted status, so they reflect the last step recorded,
     * not whether the worker thread is busy right now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audio178821_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio178821_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio178821_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The name passed to super labels the worker thread that runs onHandleIntent.
     */
    public Audio178821_PlaylistManager() { super("Audio178821_PlaylistManager"); }

    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so an in-progress write is not marked cancelled;
        // the expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                    this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // An absent EXTRA_MAX_AGE defaults to one day; an empty or null filename fails at once
            // without touching the loader.
            if (Audio178821_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio178821_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(Audio178821_PlaylistManager.EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // discarded if a cancel arrived meanwhile; the expander check can also match
                    // an expander left from an earlier expand request on this instance.
                    if (this.cancelled ||
                            (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                            (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio178821_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the newly loaded one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio178821_PlaylistManager.EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio178821_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist recorded, such as NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(Audio178821_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Audio178821_PlaylistManager.EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (Audio178821_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local, so a concurrent change to the static field does not
                // affect this request.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept so error broadcasts can name the source playlist even when expansion
                    // yields nothing.
                    final String existingPlaylistId = sourcePlaylist.id;
                    // An absent extra gives 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(Audio178821_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio178821_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio178821_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio178821_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio178821_PlaylistManager.EXTRA_FILENAME);
                    // A null filename is not equal to "", so saveAfter can be true with no
                    // filename; savePlaylist then records ERROR_SAVING. For example,
                    // EXTRA_SAVE_AFTER_EXPANDING true and no filename: expand succeeds, then the
                    // save fails.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(Audio178821_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.playlistExpander != null) {
                                final String[] tracks = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander copies the source playlist's limits and play
                                // settings so the expanded playlist keeps them.
                                this.playlistExpander.maxItems = sourcePlaylist.maxItems;
                                this.playlistExpander.shuffleFlag = sourcePlaylist.shuffleFlag;
                                this.playlistExpander.sortOrder = sourcePlaylist.sortOrder;
                                this.playlistExpander.repeatFlag = sourcePlaylist.repeatFlag;

                                playlist = this.playlistExpander.expand(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // When a cancel was seen before expanding, the expander is not created and
                    // playlist stays null, so the final !cancelled test keeps that request from
                    // being reported a second time as ERROR_EXPANDING.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio178821_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast and before the optional save, so the
                            // save writes the expanded playlist and receivers see it at once.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio178821_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.sendBroadcast(broadcastIntent);
                        }
                        // Status then moves from EXPANDED to SAVING and ends as SAVED or
                        // ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                }
            } else if (Audio178821_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this request runs; with none,
                // savePlaylist records ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audio178821_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (Audio178821_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Nothing, because any cancel action will be intercepted by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so a cancel can
        // reach the request the worker is running now instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio178821_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    // The loader state is set directly here, while the expander is cancelled
                    // through its own method; both are polled by the running work.
                    this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued as well; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
