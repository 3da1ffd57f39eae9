/*
 * Runs playlist loading, expansion and saving on a worker thread, keeps the resulting playlist in
 * a static field shared with other components, and reports each outcome by broadcast.
 * onHandleIntent dispatches on the action: LOAD reads and age-checks a file through
 * Playlist.PlaylistFile, EXPAND builds a new playlist from four string-array resources plus the
 * current playlist's metadata, and SAVE writes the current playlist. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers such as
 * isLoading can query it from any ContextWrapper. CANCEL is caught in onStartCommand, which runs
 * on the main thread before the intent is queued, so it can flag the task already running on the
 * worker.
 */
package com.alvolio.suaratokekmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178819_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives a single service instance; set after a successful load or expand, and
	 * read by SAVE and EXPAND as their source.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Preferences file and key under which setStatus stores the status enum name and getStatus
	 * reads it back.
	 */
	final static String SHARED_PREFS_NAME = "com.alvolio.suaratokekmp3.Audio178819" + ".PlaylistManager",
			PLAYLIST_STATUS_KEY = "STATUS";

	final static String EXTRA_FILENAME = "com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME",
			EXTRA_FILES_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_MAX_AGE_MILLISECS = "com.alvolio.suaratokekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_SAVE_AFTER_EXPANDING = "com.alvolio.suaratokekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = "com.alvolio.suaratokekmp3.PlaylistManager.extra.STATUS",
			EXTRA_PLAYLIST_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.PLAYLIST_ID";

	final static String BROADCAST_ERROR_PLAYLIST = "com.alvolio.suaratokekmp3.Audio178819" + ".PlaylistManager.broadcast.ERROR",
			BROADCAST_PLAYLIST_LOADED = "com.alvolio.suaratokekmp3.Audio178819" + ".PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = "com.alvolio.suaratokekmp3.Audio178819"
					+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = "com.alvolio.suaratokekmp3.Audio178819" + ".PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_NOT_LOADED = "com.alvolio.suaratokekmp3.Audio178819"
					+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	final static String ACTION_LOAD = "com.alvolio.suaratokekmp3.Audio178819" + ".PlaylistManager.action.LOAD",
			ACTION_EXPAND = "com.alvolio.suaratokekmp3.Audio178819" + ".PlaylistManager.action.EXPAND",
			ACTION_SAVE = "com.alvolio.suaratokekmp3.Audio178819" + ".PlaylistManager.action.SAVE",
			ACTION_CANCEL = "com.alvolio.suaratokekmp3.Audio178819" + ".PlaylistManager.action.CANCEL";

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * broadcastError and the NOT_LOADED broadcast copy this field's name, so it must be set before
	 * they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio178819_PlaylistManager() {
		super("Audio178819_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancel, failure, stale or missing file, or I/O error. A cancel without an
	 * exception leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so the file's age is measured against the
				// moment loading started.
				long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
					// success
				{
					// Example with the default one-day maxAge of 86,400,000 ms: a file stamped
					// 90,000,000 ms earlier gives a diff above maxAge and is STALE, and a
					// timestamp in the future gives a negative diff and is also STALE; a maxAge of
					// zero or less turns the check off.
					long diff = now - playlistLoader.timestamp;
					if (maxAge > 0L && (diff < 0 || diff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf expects an enum name, which is what
	 * setStatus stores.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename falls straight through to ERROR_SAVING and an
	 * error broadcast, as does an IOException; success returns early so that tail runs only on
	 * failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader with a writer lets onDestroy and CANCEL see the save in
			// progress.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so once it returns another component calling getStatus
		// reads the new value.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR_PLAYLIST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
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

	/**
	 * EXPANDING counts as loading here and as saving below, since an expansion may be followed by
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load or expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than one day is treated as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A loaded playlist is discarded if cancellation was requested or either task
					// was cancelled, and the result is reported as CANCELLED_LOADING instead.
					if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static is set before broadcasting so receivers can fetch the
								// playlist through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// The status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, travels in EXTRA_STATUS so receivers can tell why
							// nothing was loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Working from a local copy keeps the source fixed even if setCurrentPlaylist
				// replaces the static during expansion.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename passes
					// this check and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (!cancelRequested) {
						if (oldPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander receives the id and name in its constructor, and
								// the remaining metadata is copied onto it before expand runs.
								playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (playlistExpander != null) {
									String[] fileNames = res.getStringArray(files);
									String[] titleNames = res.getStringArray(titles);
									String[] descNames = res.getStringArray(descs);
									String[] typeNames = res.getStringArray(types);
									Playlist.PlaylistExpander expander = playlistExpander;
									expander.description = oldPlaylist.description;
									expander.language = oldPlaylist.language;
									expander.genre = oldPlaylist.genre;
									expander.category = oldPlaylist.category;
									newPlaylist = expander.expand(fileNames, titleNames, descNames, typeNames).build();
								}
							}
						}
					}
					else {
						// Cancellation requested before this intent started means no expansion is
						// attempted.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					// Checked before the result so that a cancelled expansion is reported as
					// cancelled even if it produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save uses the new playlist directly, and its outcome is reported
						// separately through savePlaylist's own broadcasts.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else if (!cancelRequested) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here also covers the early
				// error path.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag, the loader state and the expander's cancel all take effect on the
				// worker thread's current task, and stopSelf ends the service once it is idle.
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call also queues the CANCEL intent, which then reaches onHandleIntent and does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
