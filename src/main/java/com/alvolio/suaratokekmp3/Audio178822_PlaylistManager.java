package com.alvolio.suaratokekmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing a playlist.
 *
 * Activities can communicate with this service using an {@link android.content.Intent} with one of
 * the following actions:
 * <ul>
 * <li/><em>com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.action.LOAD</em>
 * <li/><em>com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.action.SAVE</em>
 * <li/><em>com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.action.CANCEL</em>
 * <li/><em>com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.action.EXPAND</em>
 * </ul>
 * <p>
 * The service reports the outcome of its operation using broadcast intents.  The actions of
 * these broadcast intents are:
 * <ul>
 * <li/><em>com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_LOADED</em>
 * <li/><em>com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</em>
 * <li/><em>com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_SAVED</em>
 * <li/><em>com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_EXPANDED</em>
 * <li/><em>com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.ERROR</em>
 * </ul>
 * <p>
 * The service only supports operation on one {@link Playlist} at a time, which is kept in
 * the {@link #currentPlaylist currentPlaylist} field.
 */
public class Audio178822_PlaylistManager extends IntentService {

    /**
     * Field where the current playlist is stored.
     */
    private static Playlist currentPlaylist;

    /**
     * Status, or in the case of an error, reason for an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     * Object used to store and retrieve playlist files.
     * It is cancelled when the operation is cancelled.
     */
    private volatile Playlist.PlaylistFile playlistStore;

    /*
     * Object used to expand playlists.
     * It is cancelled when the operation is cancelled.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set to {@code true} when a cancel action is received.
     */
    private volatile boolean cancelled;


    public Audio178822_PlaylistManager() {
        super("Audio178822_PlaylistManager");
    }


    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here, not in onHandleIntent, because IntentService runs queued
            // intents one at a time on a single worker thread. Handled there, a cancel would wait
            // behind the operation it is meant to stop. The flags set here are read by that worker
            // thread, which is why they are volatile.
            if ("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;
                if (playlistStore != null) {
                    // Only the state is set here; the running read or write is expected to notice
                    // CANCELLED and stop on its own.
                    playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Once the service stops, IntentService's onDestroy quits its worker looper, so
                // intents still queued may never be handled.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, onDestroy leaves the store alone so a write in progress is not cut off
        // here. An explicit CANCEL action still marks it CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        long maxAge;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so pollers of getStatus see
                // the request as started.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME");
                maxAge = intent.getLongExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null filename leaves the FILENAME extra out of the error broadcast; an empty
                // one sends it as "".
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel seen through any of the three flags reports CANCELLED_LOADING, even
                    // if the file was read, and currentPlaylist is not replaced.
                    if (!cancelled
                            && (playlistStore == null || !playlistStore.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING if the read failed or was cancelled
                        // without an exception.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if ("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so a concurrent setCurrentPlaylist cannot change
                // the playlist partway through expanding.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    String playlistId = current.id;
                    // All four resource ids must be supplied; the default 0 is never a valid
                    // resource id.
                    int filesResId = intent.getIntExtra(
                            "com.alvolio.suaratokekmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.alvolio.suaratokekmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.alvolio.suaratokekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.alvolio.suaratokekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns the save off here. A null filename with the
                    // flag set still reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent
                            .getBooleanExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    current.id,
                                    current.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.author = current.author;
                                expander.category = current.category;
                                expander.description = current.description;
                                expander.imageUrl = current.imageUrl;
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled expander takes priority over a missing result, so cancellation
                    // is never reported as ERROR_EXPANDING.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (cancelled) {
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before the broadcast so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save follows the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }

            } else if ("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME");
                // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if ("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    /**
     * Retrieves the current status of this service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Status is read from shared preferences, so it is available after the service has stopped
        // and from any component.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.alvolio.suaratokekmp3.Audio178822.PlaylistManager",
                MODE_PRIVATE);
        if ((sharedPreferences != null)
                && sharedPreferences.contains("STATUS")) {
            // valueOf throws if the stored text is not a constant name; setStatus only ever stores
            // name().
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Indicates if this PlaylistManager service is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates if this PlaylistManager service is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates if this PlaylistManager service is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Saves the given playlist to a file under the given name.  When the arguments are
     * valid the {@link #status status} is set to {@link PlaylistStatus#SAVING SAVING}
     * first.  If the save operation succeeds then the status becomes
     * {@link PlaylistStatus#SAVED SAVED} and a saved broadcast is sent; otherwise the
     * status becomes {@link PlaylistStatus#ERROR_SAVING ERROR_SAVING} and an error is
     * broadcast.
     *
     * @param playlist the playlist to save.
     *
     * @param filename the name of the file to which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again because this method is also reached from EXPAND, where status was
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a CANCEL action can mark the write as cancelled.
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore == null) {
                // Nothing more can be done here.
            } else {
                try {
                    playlistStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Reads a playlist from the file with the given name.
     *
     * @param filename the name of the file from which to read the playlist.
     *
     * @param maxAge the maximum age to allow in the retrieved playlist, in
     * milliseconds. If the retrieved playlist is older than this age, it is
     * not used.
     *
     * @return the playlist, if the file is read successfully; otherwise
     * {@code null} is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore == null) {
            // There's nowhere to go after this
        } else {
            try {
                // Time is taken before the read, so a slow read does not add to the measured age.
                long time = System.currentTimeMillis();
                playlistStore.read(this, filename);
                // A cancelled or failed read returns null; only a failure changes the status.
                if (playlistStore.isCancelled()) {
                    // No playlist is returned.
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: timestamp 3600000 ms before time gives age 3600000, within the
                    // default 86400000, so the playlist is used. A negative age means a timestamp
                    // in the future and counts as stale. A maxAge of 0 or less turns the check
                    // off.
                    long age = time - playlistStore.timestamp;
                    if ((maxAge > 0)
                            && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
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
     * Sets the status of this service in the {@link #status status}
     * field as well as a shared preference, to allow other code to access
     * the status after the service has finished.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcastError, which reads this.status, reports the new
        // value.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.alvolio.suaratokekmp3.Audio178822.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows. Blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a message that the PlaylistManager service encountered an error.
     * The message contains the name() of the {@link #status status} field, the
     * filename if it is not {@code null}, and the playlist id if it is not {@code null}.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name serves as the error reason for receivers.
        broadcastIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

}
