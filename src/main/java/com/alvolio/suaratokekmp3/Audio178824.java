/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download and status records.
 * onStart binds both services and registers receivers for playback, ringtone and playlist-manager
 * broadcasts, and onStop undoes all of it, so the services are only driven while the screen is
 * visible. The playlist is either built at once from resource arrays or, when expandable, loaded
 * or expanded by the Audio178824_PlaylistManager service, which hands the result back through a
 * static holder plus a broadcast. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the local and the service's playlist. Context-menu actions cover ringtones (after
 * permission checks), sharing, downloads and a track info dialog that background tasks fill in.
 */
package com.alvolio.suaratokekmp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvolio.suaratokekmp3.Playlist.PlaylistExpander;
import com.alvolio.suaratokekmp3.Playlist.ExpandPolicy;
import com.alvolio.suaratokekmp3.Playlist.RepeatMode;
import com.alvolio.suaratokekmp3.Playlist.ShuffleMode;
import com.alvolio.suaratokekmp3.Playlist.AdvanceReason;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the transport buttons (onClick) and for the adapter's row
 * taps and long presses (onTrackSelected and onCreateTrackContextMenu). Row taps go to
 * playTrackAt. Long presses build a context menu whose choices come back through
 * onContextItemSelected.
 */
public class Audio178824 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable passes it
     * this activity and the "material" key.
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();
    /**
     * -1 means the theme label has not been resolved yet. onCreate fills it from
     * AppUtils.getThemeResId. The share actions use it to get the app name when they have no track
     * text.
     */
    int labelId = -1;
    /**
     * pendingPermissionType holds 1 (ringtone), 2 (notification) or 3 (alarm), or -1 when nothing
     * is pending. The same number is also the request code given to requestPermissions, so
     * onRequestPermissionsResult can route the answer by switching on it.
     */
    private int toolbarColor,
            pendingPermissionType = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Playlist index of the track waiting for a permission answer. It is set and cleared together
     * with pendingPermissionType, and -1 means none.
     */
    private int pendingItemIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the return value of bindService in onStart. It is cleared in onStop and by the cache
     * connection's disconnect callback, so a later onStart binds again.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Created only once the cache service connects, because the task reads host.cacheService.
     * onStop cancels it.
     */
    private CacheCleanupTask cacheCleanupTask;
    /**
     * One Toast instance is reused so that a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors start as a placeholder until applyThemeColors runs. accentColor tints the
     * transport controls and any "on" indicator. primaryColor tints the shuffle and repeat
     * indicators when they are off.
     */
    private int accentColor = 0xdfffffff,
            primaryColor = 0xdfffffff;
    /**
     * serviceBound becomes true when the audio service connects. serviceBinding marks a bind that
     * has been started, so onStart and playTrackAt do not start a second bind. The allow flags
     * decide which context-menu entries are offered and honoured. blinkVisible is flipped on each
     * blink tick.
     */
    private boolean serviceBound = false,
            serviceBinding = false,
            allowRingtone = true,
            allowNotification = true,
            allowAlarm = true,
            allowShare = true,
            showShareAction = true,
            blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main looper. showTrackInfo and
     * onPrepareDialog use it to run dialog and toast work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation taken in onCreate from the default display. It stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The texts shown in the track info dialog. showTrackInfo fills them, onSaveInstanceState
     * saves them and onCreate restores them, so a dialog that was open comes back with the same
     * content after the activity is recreated.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Track whose info is being fetched. If it is non-null in the saved state, onCreate treats it
     * as a fetch in progress and loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The info task currently running. It is cancelled when the progress dialog is cancelled and
     * in onDestroy. showTrackInfo sets it to null once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewMetadataSource compares stream URIs against this value. It is saved and restored under
     * the "LastBad7Html" key.
     */
    volatile String lastBadStreamUri;
    /**
     * playlistExpandable means the track arrays must go through the playlist manager rather than
     * being built directly. When refreshPending is true, the next service connection or list
     * refresh starts playing track 0. configChangeRetained is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean playlistExpandable,
            refreshPending,
            configChangeRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null when the menu has not been created yet or the action was
     * removed. showRefreshProgress needs it to put the spinner in place.
     */
    private MenuItem refreshItem;
    /**
     * progressPending records a spinner request that came in while refreshItem was null, so
     * onCreateOptionsMenu can show it later. refreshNeeded decides whether the refresh action
     * stays in the menu. Both are saved across recreation.
     */
    private boolean progressPending,
            refreshNeeded;
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. When the service already holds a playlist that isSameAs this
     * one, the reference is swapped for the service's instance, so both sides then share one
     * object.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    private SeekBar seekBar;
    private TextView timeCurrentView,
            timeTotalView,
            trackTitleView;
    private ImageButton playButton,
            pauseButton;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * On connect, the service is taken from the binder and the seek bar is synced. The two
     * playlists are then reconciled. An empty service is given this screen's list. A service
     * holding the same list has its instance adopted here and in the adapter, so current index and
     * state stay shared. A service holding some other list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that was already paused before binding starts the current-time text
            // blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serverPlaylist = audioService.getPlaylist();
                if (serverPlaylist == null || serverPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serverPlaylist)) {
                    playlist = serverPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serverPlaylist);
                    }
                }
                // refreshPending asks for playback from track 0 once the service is there. It is
                // cleared right away so a later reconnect does not start playback again.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are drawn from the stored preferences, not from the service, so they
            // match what the menus show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null, so checks against null still pass after a disconnect.
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is told to load this screen's cache file. On disconnect, the
     * cached reference to the cache store is dropped along with the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = ((AudioCacheService) binder.serviceReference.get());
            cacheBound = true;
            cacheService.requestLoad("Audio178824_cache.dat");
            // The host field must be set before execute(), because doInBackground dereferences
            // host right away on the worker thread.
            cacheCleanupTask = new CacheCleanupTask();
            cacheCleanupTask.host = Audio178824.this;
            cacheCleanupTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };
    /**
     * Each run flips blinkVisible and sets the current-time text to match, so repeated ticks make
     * it blink. It is started when playback pauses. On Preparing, Stopped and Playing it is
     * stopped and the text is forced back to visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time from the service, then posts itself again after 1000
     * ms for as long as the service reports playing. The first tick where playback is not running
     * ends the loop. A position of -1 (unknown) is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. If it has a title, the artist, album and year that are
     * present follow in parentheses, joined by ", ". For example, title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". Web URL items then get a space and their URI
     * appended. An item without a title uses its URI alone. The result is always wrapped in the
     * listening_to string resource.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlaying = "";
        if (currentItem != null) {
            String streamTitle = currentItem.title;
            if (streamTitle != null && streamTitle.length() > 0) {
                nowPlaying = streamTitle;
                String streamArtist = currentItem.artist,
                        streamAlbum = currentItem.album,
                        streamYear = currentItem.year;
                boolean hasArtist = streamArtist != null && streamArtist.length() > 0,
                        hasAlbum = streamAlbum != null && streamAlbum.length() > 0,
                        hasYear = streamYear != null && streamYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += streamArtist;
                        if (hasAlbum) {
                            nowPlaying += ", " + streamAlbum;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + streamYear;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += streamAlbum;
                        if (hasYear) {
                            nowPlaying += ", " + streamYear;
                        }
                    } else if (hasYear) {
                        nowPlaying += streamYear;
                    }
                    nowPlaying += ")";
                }
                if (currentItem.isWebUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else {
                String streamUri = currentItem.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    nowPlaying = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of a ringtone request, reached once WRITE_SETTINGS is allowed. Without
     * WRITE_EXTERNAL_STORAGE it stores type and index and asks for the permission, first showing a
     * rationale dialog when Android says one is due. The type doubles as the request code. With
     * the permission it maps 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm
     * types and clears the pending state.
     */
    private void checkPermissionAndSetRingtone(final int type, final int index) {
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            pendingPermissionType = type;
            pendingItemIndex = index;
            if (needRationale) {
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingPermissionType rather than the captured type, so
                                // the request code is whatever was stored when the dialog was
                                // shown.
                                ActivityCompat.requestPermissions(Audio178824.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            // Any button other than positive, and cancelling the dialog, drops the
                            // pending request so a later permission result is not applied to a
                            // stale track.
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist.
     *
     * @param maxAge the max age in milliseconds
     */
    private void loadPlaylistFile(long maxAge) {
        // The manager service is expected to answer with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast. PlaylistManagerReceiver handles it, and a NOT_LOADED answer leads to
        // expandPlaylist.
        Intent pmIntent = new Intent("com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.action.LOAD", null, this, Audio178824_PlaylistManager.class);
        pmIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", "Audio178824_playlist.json");
        pmIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(pmIntent);
    }

    /**
     * Called by the info-task callbacks with the fetched data. It clears trackInfoTask and
     * pendingTrackItem first, so saved state no longer reports a fetch in progress. The dialog
     * work is posted to the main-thread handler: the progress dialog (3) is removed, the texts are
     * filled, and the info dialog (2) is shown. Artist, album and year are always reset to empty
     * here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Stream data is used only when info is non-null and is not the object
                    // returned by ShoutcastInfo.empty(); the test is a reference comparison. A
                    // non-empty stream title is added below the item title after a blank line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String online = info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        // Five lines: online or offline status, then current and unique listeners,
                        // peak listeners, max listeners and bitrate, each filled into its own
                        // string resource and joined with the platform line separator.
                        trackInfoShoutcast = online + crlf +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadataSource(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, shuffling each
     * when the mode is SHUFFLE. The service list is only shuffled if its order does not already
     * match the local list, or if there is no local list. The mode name is then written
     * synchronously (commit) under PLAYLIST_MODE, which getShuffleMode reads back, and a non-empty
     * toastText is shown.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serverPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (serverPlaylist != null) {
            serverPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !serverPlaylist.hasSameOrder(playlist) : true)) {
                serverPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The SHUFFLE case only changes the tint to accentColor and keeps whatever drawable is set.
     * SEQUENTIAL and any other value restore the shuffle icon in primaryColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat icon
     * and differ only in tint: primaryColor for off, accentColor for all.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadStreamUri. onPrepareDialog uses it to
     * decide whether a live stream's metadata is fetched or the dialog opens with empty stream
     * info.
     */
    private boolean isNewMetadataSource(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Checks the disk for the file at the path the cache service gives for the URI. It is false
     * when the cache service is not bound or the URI is null or empty. CacheCleanupTask calls it
     * from its worker thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Pushes the repeat mode to the service (when bound) and to the local playlist, redraws the
     * indicator, commits the name under REPEAT_MODE for getRepeatMode, and shows the optional
     * toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons get the same listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or not). Back or touch-outside goes to cancelListener instead.
     */
    private void showChoiceDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(listener)
                .setNegativeButton(listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown, and play hidden, only when isPlaying is true and the service is
     * working on this screen's playlist. In every other case play is shown. The button views are
     * looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hidePlay = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used on API 23+ when Settings.System.canWrite is false. It stores the request and, if the
     * user agrees, opens the system "modify system settings" screen for this package with request
     * code 50. onActivityResult then resumes or drops the request.
     */
    private void checkWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.alvolio.suaratokekmp3"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored. The single toast is created on first use and only has its
     * text changed afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A toolbarAccentColor of -1 means no color was given, so the accent is taken from the text
     * color of the toolbar_theme attribute's theme. onCreate passes -1, and onToolbarSwatchReady
     * passes the swatch accent. primaryColor then becomes that theme's inactive color, with the
     * accent as fallback. Transport buttons, title and times get the accent, and the shuffle and
     * repeat indicators start with primaryColor.
     */
    private void applyThemeColors(int toolbarAccentColor) {
        // Set the color to use for the music controls
        if (toolbarAccentColor == -1) {
            int accentResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (accentResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, accentResId));
            }
        } else {
            accentColor = toolbarAccentColor;
        }
        // Set the color to use for the "Shuffle Off" and "Repeat Off" indicators
        primaryColor = accentColor;
        int primaryResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (primaryResId != 0) {
            // Use the toolbar theme's color, with the accent color as the fallback
            primaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, primaryResId), accentColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Final step of a ringtone request. External storage must be mounted, the index must be valid,
     * and the item must not be a live stream. The ringtone type is also refused on devices without
     * a phone radio. If all of that passes, SetRingtoneService is started with the item, the
     * playlist folder and the RingtoneManager type. Each refusal shows a long toast.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        boolean externalWriteable = Environment.MEDIA_MOUNTED.equals(state);
        if (externalWriteable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent rtIntent = new Intent(this, SetRingtoneService.class);
                        rtIntent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.AUDIO_ITEM", item);
                        rtIntent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        rtIntent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(rtIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Caches the total-time view on first use. The text is still dropped when the layout has no
     * such view.
     */
    private void setTotalTimeText(String timeTotalText) {
        if (timeTotalView == null) {
            timeTotalView = ((TextView) findViewById(R.id.time_total));
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotalText);
        }
    }

    /**
     * Makes index the current track of the local playlist. If the adapter has an item there and
     * the service reference exists, it hands the playlist to the service and sends the play action
     * with TRACK_INDEX set to index. It then binds if not yet bound; otherwise it refreshes the
     * seek bar at once. Without an item or a service, only the local index moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent actionPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            actionPlay.putExtra("com.alvolio.suaratokekmp3.extra.TRACK_INDEX", index);
            startService(actionPlay);
            // updateSeekBar writes the service's title only while trackTitleView is null, so
            // clearing the cached view here makes the new track's title get written on the next
            // update.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // Binding with the same intent that just started the service, so once it connects
                // audioConnection reconciles the playlist and syncs the seek bar.
                bindService(actionPlay, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeCurrentText) {
        if (timeCurrentView == null) {
            timeCurrentView = ((TextView) findViewById(R.id.time_current));
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrentText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays. The
     * playlist id, expand policy, current modes and owner class travel in a descriptor set through
     * the static setCurrentPlaylist, with no tracks added. The intent asks for a save after
     * expanding. The refresh spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR
     * with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178824_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.playlistId = "Audio178824/playlist_653313_245788_178824";
        builder.expandPolicy = ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio178824_PlaylistManager.setCurrentPlaylist(builder.build());
        pmIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178824_track_files);
        pmIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178824_track_titles);
        pmIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178824_track_descriptions);
        pmIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178824_track_types);
        pmIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", "Audio178824_playlist.json");
        pmIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        showRefreshProgress();
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches the
     * instance state and the Stopped and NOW_PLAYING_TEXT_CHANGED checks.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Creates the adapter the first time and swaps in the current playlist afterwards, then
     * scrolls to the "listIndex" that savePlaylistPosition stored in this activity's own
     * preferences (0 if none). With refreshPending set, it starts track 0 when the service is
     * stopped, or paused on a playlist that is not this one, and then clears the flag.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178824));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                Playlist serverPlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.isSameAs(serverPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE wins, defaulting to OFF. valueOf throws IllegalArgumentException if
     * the stored name is not a RepeatMode constant. The playlist, service and OFF fallbacks are
     * only reached when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL. Every shuffle
     * toggle and menu check goes through this, so the stored value is what counts.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager returns -1 (for example, an
     * empty list). It also stores the playlist's playback state name and current index, all in one
     * commit to this activity's preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and its playlist isSameAs this screen's. It does not look at
     * whether the service is actually playing, so a paused or stopped service still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is decided by the shared static checker under the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen. If writing is now
     * allowed and a request is pending, it continues with the storage-permission step using the
     * stored type and index. If not, the request is dropped. super always receives the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and sends the play action for the current index (0
     * without a playlist). Pause and stop go to the service directly. Previous and next go through
     * the service only when it holds this playlist; otherwise they just move the local current
     * index and redraw the list. Shuffle toggles, and repeat cycles OFF, then ONE_TRACK, then
     * ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        play.putExtra("com.alvolio.suaratokekmp3.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                        play.putExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);
                        startService(play);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        // isPlayingCurrentPlaylist returned true, so audioService is non-null
                        // here.
                        Intent previous = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(previous);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(next);
                    } else if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Item ids carry the track index and group ids carry the action, as set in
     * onCreateTrackContextMenu. An id of -1 goes to super. Ringtone-type groups check
     * WRITE_SETTINGS first and external storage second. Handled groups return true, and an unknown
     * group returns super's answer directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int contextPosition = item.getItemId();
        boolean valid = contextPosition != -1;
        if (!valid) {
            consumed = super.onContextItemSelected(item);
        } else {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // ringtone
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(1, contextPosition);
                        } else {
                            checkWriteSettingsPermission(1, contextPosition);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(2, contextPosition);
                        } else {
                            checkWriteSettingsPermission(2, contextPosition);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(3, contextPosition);
                        } else {
                            checkWriteSettingsPermission(3, contextPosition);
                        }
                    }
                    break;
                case 4: // share
                    if (allowShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // Sharing one row uses that row's metadata and not the service's
                            // current track, unlike the share action in the options menu.
                            AudioItem selectedItem = playlist.getItem(contextPosition);
                            if (selectedItem != null) {
                                String nowPlayingString = buildNowPlayingText(selectedItem);
                                if (nowPlayingString.length() == 0) {
                                    nowPlayingString = getString(R.string.listening_to, AppUtils.getAppName(this, labelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only works while the cache service is bound, because unlike the download cases
                // there is no intent fallback here.
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(contextPosition);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both just play the chosen track, like a row tap.
                case 14:
                    playTrackAt(contextPosition);
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem getInfoItem = playlist.getItem(contextPosition);
                        if (getInfoItem != null) {
                            getInfoItem.type.isLive();
                            // Storing the item before showDialog(3) matters: onPrepareDialog for
                            // id 3 reads pendingTrackItem to start the fetch, and shows an error
                            // toast if it is null.
                            pendingTrackItem = getInfoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(contextPosition);
                        // Missing, non-downloadable and live items are skipped silently. When the
                        // cache service is unbound, the request goes as a DOWNLOAD intent with
                        // AUTOPLAY true.
                        if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLive()) {
                        } else if (cacheService != null) {
                            cacheService.downloadFile(downloadItem.uri, false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.alvolio.suaratokekmp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.alvolio.suaratokekmp3.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12: // download only
                    if (playlist != null) {
                        AudioItem downItem = playlist.getItem(contextPosition);
                        // Same checks as download-and-play. The unbound fallback sends AUTOPLAY
                        // false.
                        if (downItem == null || !downItem.isDownloadable() || downItem.type.isLive()) {
                        } else if (cacheService != null) {
                            cacheService.downloadFile(downItem.uri, false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.alvolio.suaratokekmp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", downItem.uri);
                            intent.putExtra("com.alvolio.suaratokekmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 19: // delete cached file
                    if (playlist != null) {
                        // When the cache service is not bound, the delete goes out as a DELETE
                        // intent to AudioCacheService instead of a direct call.
                        AudioItem clearItem = playlist.getItem(contextPosition);
                        if (clearItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(clearItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.alvolio.suaratokekmp3.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", clearItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18: // reset track
                    if (audioService != null && playlist != null) {
                        // valid is reused here as a "something changed" flag that decides whether
                        // the list is redrawn. If the service holds this playlist and the index is
                        // playable, playback seeks to 0 and the cached size is zeroed. Otherwise
                        // only the cached size is zeroed, and only when the cache service is
                        // bound.
                        valid = false;
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isPlayable(contextPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.uriAt(contextPosition), 0);
                            }
                            valid = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.uriAt(contextPosition), 0);
                            valid = true;
                        }
                        if (valid) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 16: // pause track
                    // Sent only when the service holds this playlist and the row is playable. The
                    // pause and stop actions act on the service's current track, whichever row was
                    // long-pressed.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(contextPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;
                case 17: // stop track
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(contextPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;
                case 15:
                    playTrackAt(contextPosition);
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            consumed = true;
        }
        return consumed;
    }

    /**
     * Inflates the music controls into their stub, wires the buttons, and restores the saved
     * dialog and refresh state. It then gets a playlist in one of three ways. If the manager is
     * busy, it waits for its broadcast, showing the spinner while expanding. If the list is
     * expandable, it asks for the saved file. Otherwise it builds the list directly from the
     * resource arrays and shows it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio178824_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout root with its own id instead of giving it an
            // overriding one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView its size does not depend on adapter contents, so content changes
        // do not trigger a full relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (labelId == -1) {
            labelId = AppUtils.getThemeResId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            // A parcelled item here means an info fetch was running when the activity was torn
            // down. onPrepareDialog restarts the fetch when dialog 3 is restored.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Every create starts with no automatic playback request, whatever state came before.
        refreshPending = false;
        // While the manager is loading or expanding, a result broadcast is already on its way, so
        // no new request is sent.
        boolean playlistBusy = Audio178824_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistBusy) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178824_track_types, R.array.Audio178824_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 0 is used while the track info dialog is shown or being fetched
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylistFile(maxAge);
            } else {
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.playlistId = "Audio178824/playlist_653313_245788_178824";
                builder = builder.addTracks(
                        this,
                        R.array.Audio178824_track_files,
                        R.array.Audio178824_track_titles,
                        R.array.Audio178824_track_descriptions,
                        R.array.Audio178824_track_types
                );
                builder.expandPolicy = ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here. After recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio178824_track_types, R.array.Audio178824_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio178824_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys change the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Id 3 is an indeterminate progress dialog. Cancelling it cancels the running info task and
     * removes the dialog, so a late result is not shown. Id 2 is the track info dialog on the
     * inflated audio_track_info view. Its button and cancel both clear showingTrackInfo, so the
     * dialog is not reopened after recreation. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // cancel(true) also interrupts the worker thread if the task is
                            // mid-run.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is promoted to the action bar with its icon when showShareAction is on, and removed
     * otherwise. The refresh item is kept only when refreshNeeded. A spinner requested before the
     * menu existed (progressPending) is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The info task is cancelled so its callback does not try to post dialogs for a destroyed
     * activity. The service reference is dropped here, not in onServiceDisconnected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's current title, unless it is empty or equals no_track, and
     * appends the URI for web items. Otherwise it uses the local current item through
     * buildNowPlayingText, and finally falls back to the app name. The shuffle items report false,
     * so super also receives them. The repeat items report handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String streamTitle = audioService.getTrackTitle();
                    if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, labelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so returning to the screen (or a refresh) can
     * scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        configChangeRetained = false;
    }

    /**
     * For id 2, each section (artist, album, year, stream info, description) shows its heading,
     * divider and text only when its string is non-empty; otherwise all three are hidden. A null
     * or empty title is replaced by the track_has_no_title string. The description scroll is
     * restored in a post, so it runs after the ScrollView has been laid out.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistHr = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistHr != null) {
                        artistHr.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistHr != null) {
                        artistHr.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumHr = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumHr != null) {
                        albumHr.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumHr != null) {
                        albumHr.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearHr = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearHr != null) {
                        yearHr.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearHr != null) {
                        yearHr.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHr = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHr != null) {
                        shoutcastHr.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastHr != null) {
                        shoutcastHr.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHr = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHr != null) {
                        descriptionHr.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionHr != null) {
                        descriptionHr.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Non-live items read tags from an asset or a file. Live items fetch stream metadata,
            // but only when the URI differs from lastBadStreamUri. Otherwise the dialog opens
            // with empty stream info.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (!item.type.isLive()) {
                    // The fetch runs in the background. Audio178824_TrackInfoCallback gets the
                    // result, which is expected to end up in showTrackInfo.
                    pendingTrackItem = item;
                    TrackInfoListener observer = new Audio178824_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(observer);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist.folder;
                            // Asset URIs are relative to the playlist folder. For example, folder
                            // "music" and URI "a.mp3" open "music/a.mp3". A null or empty folder
                            // leaves the URI unchanged.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio178824_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileTrackInfoTask task = new FileTrackInfoTask(observer);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                } else {
                    String infoUri = item.uri;
                    if (isNewMetadataSource(infoUri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio178824_StreamInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(infoUri);
                    } else {
                        // For a live URI equal to lastBadStreamUri, no fetch is started and the
                        // dialog opens with ShoutcastInfo.empty(), which showTrackInfo treats as
                        // no stream data.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        String text = getString(R.string.unable_to_get_track_info, getString(R.string.track_has_no_title));
                        Toast.makeText(Audio178824.this, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menus
     * always show the preferences rather than the service's own state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = null;
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int subMenuItemId;
                switch (repeatMode) {
                    case OFF:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(subMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types that checkPermissionAndSetRingtone used. The
     * action runs only when the first result is GRANTED. An empty results array, which Android
     * delivers when the request is interrupted, is skipped. The pending type and index are cleared
     * afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, the manager's stored status decides the refresh. EXPANDED
     * expands again; SAVED reloads the file with a one-day max age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio178824_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that this instance is being kept across a configuration change. onPause clears it
        // again.
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read from the live view only while the dialog is showing;
     * otherwise the last stored value is saved. Everything saved here is read back by the matching
     * keys in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Store the last Shoutcast metadata source
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                int scrollY = scrollview.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Starts the bind to the audio service with the START action and player type 0, unless a bind
     * is already done or in progress. It binds the cache service if needed. Each receiver is
     * registered only when its field is null; onStop sets them back to null, so every start
     * registers a fresh set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.alvolio.suaratokekmp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Listen for broadcasts (messages) from AudioService
        if (audioReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.alvolio.suaratokekmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Listen for broadcasts from the SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter
                    = new IntentFilter("com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.alvolio.suaratokekmp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Listen for broadcasts from the Audio178824_PlaylistManager service
        if (playlistReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * An expandable playlist is handed to the manager for saving, unless the manager is already
     * saving or expanding. The cleanup task is cancelled, both services are unbound, and all three
     * receivers are unregistered. The cached title view and seek bar are dropped so they are
     * looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio178824_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * -1 means no primary color was found, and the music bar keeps its background. The accent
     * value goes to applyThemeColors, where -1 again means "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
    }

    /**
     * Each entry uses its action code as the group id and the track index as the item id;
     * onContextItemSelected reads both back. Track info is offered only when the item exists. The
     * ringtone entry appears only on devices with a phone radio, matching the refusal in
     * setAsRingtone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isCellularPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio. A missing TelephonyManager is treated
     * as a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item is missing because the menu is not created yet, progressPending makes
     * onCreateOptionsMenu show the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * The seek bar is looked up again each time. It is enabled only while the service holds this
     * playlist. With a track loaded, max is set to the duration and position and times are filled
     * (-1 shows "0:00"), and the 1-second updater starts if playing. A listener that seeks on user
     * drags is attached. In every other case the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    // A drag only seeks when the service still holds this
                                    // playlist, but the time label follows the drag either way.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is passed through the manager's static holder before the SAVE intent, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.action.SAVE", null, this, Audio178824_PlaylistManager.class);
        pmIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", "Audio178824_playlist.json");
        Audio178824_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alvolio.suaratokekmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist. STATE_CHANGED
     * updates buttons, blinking and progress for Paused, Preparing, Stopped and Playing, then
     * redraws the list. POSITION_CHANGED moves the bar. NOW_PLAYING_TEXT_CHANGED sets the title.
     * ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.alvolio.suaratokekmp3.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.alvolio.suaratokekmp3.extra.STATE");
                    intent.getIntExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                    switch (playState) {
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (timeCurrentView != null) {
                                    blinkController.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = ((SeekBar) findViewById(R.id.seekbar));
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                if (timeCurrentView != null) {
                                    blinkController.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            // After a stop the title is cleared, unless it already shows the
                            // no_track text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (timeCurrentView != null) {
                                    blinkController.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.alvolio.suaratokekmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int currentPosition = intent.getIntExtra("com.alvolio.suaratokekmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.alvolio.suaratokekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.alvolio.suaratokekmp3.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text that arrives while the service
                    // is stopped is blanked, unless the title already shows no_track, so stale
                    // metadata does not reappear after a stop.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.alvolio.suaratokekmp3.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.alvolio.suaratokekmp3.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.alvolio.suaratokekmp3.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it to the
     * service, redraw, and refresh the indicators. LOADED also saves it, updates the seek bar and
     * resumes blinking if paused. EXPANDED hides the spinner. NOT_LOADED falls back to expanding.
     * An ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateSvc is worked out before playlist is replaced, so it compares the
                // service's list with the previous local list.
                boolean updateSvc = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio178824_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService();
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved right away with the modes just applied to it.
                    savePlaylist();
                    if (updateSvc) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playState = audioService.getState();
                        if (playState == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateSvc = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio178824_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService();
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateSvc) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }

        /**
         * Hands the activity's playlist to the AudioService. When the service's
         * playlist matches it, the service's current track is kept as the
         * current track of the activity's playlist.
         */
        private void applyPlaylistToService() {
            Playlist target = playlist;

            if (audioService != null && target != null) {
                Playlist serverPlaylist = audioService.getPlaylist();
                if (serverPlaylist != null) {
                    // Playlist.ensureLoaded runs before the match test.
                    Playlist.ensureLoaded();
                    if (!serverPlaylist.matches(playlist)) {
                        // When the lists do not match, the service's playlist must still be the
                        // same list, or nothing is handed over. The service's current index is
                        // trusted only if its item is the same track as the service's current
                        // item. Otherwise target is searched by item, then by URI. For example,
                        // server index 3 pointing at another track, with the current item at 5 in
                        // target, makes 5 current.
                        if (!serverPlaylist.isSameAs(target)) {
                            return;
                        }
                        int serverCurrentIndex = serverPlaylist.currentIndex();
                        if (serverCurrentIndex == -1
                                || !AudioItem.areSameTrack(serverPlaylist.getItem(serverCurrentIndex), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            serverCurrentIndex = item != null ?
                                    target.indexOf(item) :
                                    -1;
                            if (serverCurrentIndex == -1 && item != null) {
                                serverCurrentIndex = target.indexOfUri(item.uri);
                            }
                        }
                        if (target.isValidIndex(serverCurrentIndex)) {
                            target.setCurrentIndex(serverCurrentIndex);
                        }
                    }
                    // The playback state is copied whenever the service has a playlist, including
                    // when the lists matched and no index was synced.
                    target.playbackState = audioService.getState();
                }
                audioService.setPlaylist(target);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Runs on a worker thread and walks the playlist to reconcile cache records with the files on
     * disk and with what the service is playing. It returns whether any record changed, and
     * onPostExecute redraws the list only then. isCancelled is checked before each item, so
     * onStop's cancel stops the walk early.
     */
    final class CacheCleanupTask extends AsyncTask {
        Audio178824 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (host.playlist != null && host.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    // playing is true when the service holds this playlist. playbackItem is then
                    // the service's current item, and isSameTrack against it marks the one row
                    // that is the active track.
                    boolean playing = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem playbackItem = playing ?
                            host.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0,
                            count = host.playlist.size();
                    changed = false;
                    while (i < count && !isCancelled()) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameTrack(playbackItem);
                            if (host.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = host.cacheService.getItem(uri);
                                // The downloaded flag is cleared whenever caching is off, or
                                // the cached file no longer exists on disk. It survives only when
                                // both caching is on and the file is present.
                                if (cacheItem.downloaded && !(cachingEnabled && host.isCachedFileAvailable(uri))) {
                                    host.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not live are downloaded. Otherwise a PLAYING or STREAMING record
                                // that is not the active track is reset to STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        host.cacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING) && (!playing || !currentTrack)) {
                                    host.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active track's record follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves it as it is.
                            if (playing && currentTrack) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        host.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a service, only the downloaded flag is reconciled with the caching
                    // setting and the file on disk.
                    int i = 0,
                            count = host.playlist.size();
                    changed = false;
                    while (i < count && !isCancelled()) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.cacheService.containsItem(uri) && host.cacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && host.isCachedFileAvailable(uri))) {
                                host.cacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        }
                        i++;
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object value) {
            // The redraw is skipped for a cancelled task, since the activity may already be
            // stopped.
            Boolean result = (Boolean) value;
            if (!isCancelled() && result) {
                if (host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
