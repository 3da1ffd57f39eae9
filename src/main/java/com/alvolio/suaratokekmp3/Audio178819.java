/*
 * Runs an audio playlist screen. It gets a list of tracks either by building it straight from
 * resource arrays or through the Audio178819_PlaylistManager service, which loads, expands and
 * saves it as JSON. It shows the list in a RecyclerView and binds to AudioService for playback and
 * to AudioCacheService for per-track cache records. Buttons and context-menu items send action
 * intents to the playback service, and the service reports back through broadcasts that
 * AudioServiceReceiver handles only while the service holds a list equal to this one. Shuffle and
 * repeat modes are kept in the shared preferences file "com.alvolio.suaratokekmp3.AudioActivity"
 * and are re-read on demand, while pendingPermissionCode and pendingTrackIndex carry a ringtone
 * request across permission dialogs. onStart binds both services and registers three receivers,
 * and onStop undoes each of those steps.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class Audio178819 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean sFirstRun = true;
    /**
     * A single static checker shared by every instance of this activity; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeResId, and both share
     * paths pass it to AppUtils.getAppName for the fallback text.
     */
    int labelId;
    private PlayerType playerMode;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; showRefreshProgress checks it to decide whether the spinner can be shown now or
     * must wait.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a spinner is owed but no menu item could hold it yet; onCreateOptionsMenu applies
     * it once the item exists. It survives recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh menu item is kept; onCreate sets it from Playlist.isExpandable,
     * so only expandable playlists offer a refresh.
     */
    private boolean needRefreshAction;
    private Toast toast;
    /**
     * Dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog; 3 is the
     * progress dialog shown while track info is fetched and 2 is the finished info dialog.
     */
    final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    final int TRACK_INFO_DIALOG_ID = 2;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheStore pendingCacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * view, onPrepareDialog scrolls back to it, and a fresh Shoutcast result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * pendingTrackIndex and pendingPermissionCode form one pending ringtone request; -1 in either
     * means nothing is pending. Codes 1, 2 and 3 stand for ringtone, notification and alarm, and
     * both fields are reset together whenever a dialog is refused or a permission result is
     * handled.
     */
    private int pendingTrackIndex;
    private int pendingPermissionCode;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string before the title
     * is cleared.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * accentColor tints active controls and normalColor tints inactive mode indicators;
     * applyThemeColors recomputes both from the toolbar theme or from the swatch text color.
     */
    private int accentColor;
    private int normalColor;
    /**
     * Set by playbackConnection when the service connects and cleared in onDestroy; nearly every
     * control path checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reconciliation task started each time the cache service connects; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask metadataTask;
    /**
     * Texts shown by the track info dialog. fillShoutcastTrackInfo or the track info callback
     * fills them, onPrepareDialog shows each non-empty one, and onSaveInstanceState keeps them
     * across recreation.
     */
    String trackTitleText;
    String trackAlbumText;
    String trackArtistText;
    String trackYearText;
    String trackShoutcastText;
    String trackDescriptionText;
    /**
     * Item whose info is being fetched, non-null while the progress dialog is meant to be up. It
     * is saved as "GettingTrackInfo" so a recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri compared by hasChangedHtml; a live item with this exact uri is shown without a
     * network query. Being volatile, a write from one thread is visible to reads on another. It is
     * saved under "LastBad7Html".
     */
    volatile String lastBadStreamUri;
    /**
     * True from the moment the info dialog is shown until its button or cancel clears it; onCreate
     * uses it to pick a load age of 0 and onSaveInstanceState to decide whether to read the scroll
     * offset.
     */
    boolean showingTrackInfo;
    /**
     * serviceBinding is set before bindService so onStart does not start a second bind while a
     * connection is still pending; onStop clears it only when serviceBound was true.
     */
    private boolean serviceBound;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; onStop
     * unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    private boolean serviceBinding;
    /**
     * All four start true; each one gates both the context-menu entry and the matching branch of
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareActionEnabled;
    /**
     * Visibility the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean statusBlinkOn;
    /**
     * Created with the thread that constructs the activity, so posted Runnables run there; the
     * dialog swaps are posted through it.
     */
    private final Handler handler = new Handler();
    private int toolbarSwatchColor;
    /**
     * From Playlist.isExpandable in onCreate, or restored from "PlaylistIsExpandable". It decides
     * between a manager-loaded list and a list built from the arrays, and gates saving in onStop
     * and refreshing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both a list and the service exist. onCreate resets it to
     * false, and onServiceConnected or refreshPlaylistView consume it and clear it.
     */
    private boolean pendingRefresh;
    /**
     * Set when the system asks for a non-configuration instance, meaning the activity is being
     * recreated, and reset in onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkController statusBlinker;
    private Runnable progressUpdater;

    /**
     * Sets the -1 sentinels and default flags, then builds the two service connections, the status
     * blinker and the progress updater, all of which read and write this instance's fields.
     */
    public Audio178819() {
        this.labelId = -1;
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = 0xdfffffff;
        this.normalColor = 0xdfffffff;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareActionEnabled = true;
        this.statusBlinkOn = false;
        this.displayRotation = -1;
        // On connect the activity and service agree on one list. If the service already holds an
        // equal list, the activity adopts the service's instance. If the service holds nothing or
        // an empty list, the activity hands over its own with auto-play off. A non-empty service
        // list that differs is left in place.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // Runs before any list check so the seek bar shows the service's track and
                // position as soon as the connection exists.
                updateSeekBar();
                // A service that is already paused on reconnect starts the blinking time label,
                // the same cue the Paused broadcast gives.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startStatusBlink();
                }
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // An equal list is replaced by the service's own object, so the activity,
                        // adapter and service all share one instance, including its current index
                        // and playback state.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no list or an empty one, so it takes the activity's list
                        // but is told not to start playing by itself.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A start requested before the service existed is carried out here, now that
                    // both sides hold the list.
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
                // Re-reads both modes from preferences and tints the two indicators; this runs
                // whether or not a list was exchanged.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag is cleared; audioService keeps pointing at the old instance until
                // onDestroy.
                serviceBound = false;
            }
        };
        // On connect the cache service is asked to load its record file, then CacheSyncTask runs
        // in the background to align those records with the files on disk and with playback.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.requestLoad("Audio178819_cache.dat");
                metadataTask = new CacheSyncTask();
                metadataTask.activity = Audio178819.this;
                metadataTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                cacheServiceBound = false;
                pendingCacheTask = null;
            }
        };
        // Each tick flips currentTimeView between visible and invisible. With statusBlinkOn false
        // a tick hides the label and sets the flag true, so the next tick shows it again. Nothing
        // happens while the label has not been looked up.
        this.statusBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (statusBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    statusBlinkOn = !statusBlinkOn;
                }
            }
        });
        // Reads the service position and updates the seek bar and the time label. It reschedules
        // itself every 1000 ms only while the service is playing, so a pause or stop ends the
        // loop, and updateSeekBar starts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getPosition();
                        // -1 from getPosition means no position is known, and the label
                        // then shows 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Formats an item as "title (artist, album, year)", skipping blank parts and appending the uri
     * for web items, then wraps the result in the listening_to resource string. The result is
     * passed through that resource even when the inner text is empty.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists. For example, title
                // "Song", no artist, album "Best" and year "2001" gives "Song (Best, 2001)", and a
                // title with no details stays as "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.isWebUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Records the pending request first, so onRequestPermissionsResult can later find the track
     * index. Then there are three paths: the permission is already held and the action runs at
     * once, a rationale dialog is shown first, or the permission is requested directly using the
     * action code as the request code.
     */
    private void requestStoragePermission(final int permissionCode, final int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        // Anything but PERMISSION_GRANTED means a request is needed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Every path except
                            // the positive one drops the pending action.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio178819.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio178819.this.pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        permissionCode);
            }
        } else {
            // Already granted, so the action runs now. Codes 1, 2 and 3 map to the ringtone,
            // notification and alarm types.
            switch (permissionCode) {
                case 1:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAgeMillis as an
     * extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * second one triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.alvolio.suaratokekmp3.Audio178819.PlaylistManager.action.LOAD", null,
                this, Audio178819_PlaylistManager.class);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", "Audio178819_playlist.json");
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // Fills the track info fields from the stream's Shoutcast status.
    private void fillShoutcastTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The empty marker is compared by reference and treated like null, so it produces only the
        // item's title and no status block.
        if (info != null && info != ShoutcastInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            // When the stream reports a title, it goes below the item title after a blank line, as
            // in "Radio" + separator + separator + "Now Song".
            if (info.getStreamTitle().length() > 0) {
                this.trackTitleText = item.title + separator + separator + info.getStreamTitle();
            } else {
                this.trackTitleText = item.title;
            }
            // Builds five lines: online or offline, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each separated by the platform line separator.
            this.trackShoutcastText = new StringBuilder()
                    .append(info.online != 0 ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackTitleText = item.title;
            this.trackShoutcastText = "";
        }
        // Artist, album and year are always blanked for streams, so onPrepareDialog hides those
        // three sections, while the description still comes from the item.
        this.trackArtistText = "";
        this.trackAlbumText = "";
        this.trackYearText = "";
        this.trackDescriptionText = item.description;
    }

    /**
     * Clears the fetch state at once on the calling thread, then posts the dialog swap to the
     * handler. That way the progress dialog is removed and the info dialog is shown on the
     * handler's thread even when a task callback calls this.
     */
    void showShoutcastTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillShoutcastTrackInfo(item, info);
                    // New info always opens at the top, unlike a restored dialog, which keeps its
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to the accent color and keeps the current drawable; any other
     * mode resets the drawable and uses the inactive color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies one shuffle mode to both the activity's list and the service's list, updates the
     * indicator, and stores the mode name under PLAYLIST_MODE so that getShuffleMode reads it
     * back. A non-empty message is shown as a toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when there is no activity list or when
            // hasSameOrder reports that its order differs from the activity list just shuffled
            // above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after, such as in
                // onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Picks the drawable and tint for a repeat mode: ONE_TRACK uses the repeat-one icon, and both
     * ONE_TRACK and ALL_TRACKS are tinted with the accent color, while OFF uses the inactive
     * color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the activity list, whichever exist, then stores it under
     * REPEAT_MODE, which getRepeatMode reads as its first source.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` value; dismissing the
     * dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(listener).setNegativeButton(listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this list; in every
     * other case the play button shows. Exactly one of the two buttons is visible whenever both
     * are found.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the uri is empty; otherwise it checks whether a
     * file exists at the path the cache service gives for that uri.
     */
    private boolean isCachedFileAvailable(final String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * True only for a non-null string that differs from lastBadStreamUri; null gives false.
     */
    private boolean hasChangedHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadStreamUri);
    }

    /**
     * Used on API 23 and later when system settings are not writable. The positive button opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * picks up from there. The pending pair stays set while that screen is open.
     */
    private void requestWriteSettingsPermission(final int permissionCode, final int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.alvolio.suaratokekmp3"));
                        Audio178819.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's list no longer matches the activity's old list, the new list
                // is only taken if the service's list equals it; otherwise the method returns and
                // the service keeps what it has.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // The service index is trusted only while its item is the track the service is
                    // playing. Otherwise the current item is looked up in the new list first by
                    // item and then by uri. For example, if the item is absent at both, the index
                    // stays -1 and the new list keeps its own index.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state, so rows drawn from it show
                // the right playing or paused marker.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached when the service had no list, when its list matched the old one, or after
            // the index was carried over; the new list replaces the service's list in each case.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Reuses a single Toast, setting new text on it before each show; empty or null messages are
     * ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no color was given, and the accent is then taken from the text color of the toolbar
     * theme; if that theme attribute is 0, the accent keeps its previous value. normalColor starts
     * equal to the accent and becomes its inactive variant when a toolbar theme exists.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = color;
        }
        this.normalColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.normalColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    this.accentColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        final TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Mode indicators get the inactive tint here; updateModeIndicators or a mode change later
        // re-tints the active one.
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, that the device has a phone radio. It
     * then hands the item, list folder and type to SetRingtoneService. Each failed check shows a
     * long toast instead.
     */
    private void setRingtoneFromItem(final int trackIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!this.isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the list's current index even when nothing can be played. Playback starts only when
     * the adapter has an item at that index and the service is present. Auto-play is turned off
     * and an explicit play intent carries the index.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.alvolio.suaratokekmp3.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar read the new track title from the
            // service instead of keeping the old text.
            this.trackTitleView = null;
            // When no connection exists yet, the same play intent is used to bind;
            // onServiceConnected then refreshes the seek bar. Otherwise the refresh happens here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps the ringtone, notification and alarm types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Hands the manager a new list shell with the id, modes from preferences and owner class, then
     * sends the resource arrays for it to expand and save. The spinner runs until
     * PLAYLIST_EXPANDED arrives or an ERROR with ERROR_EXPANDING status does.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.alvolio.suaratokekmp3.Audio178819.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio178819_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio178819/playlist_653313_245788_178819";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio178819_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio178819_track_files);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio178819_track_titles);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio178819_track_descriptions);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio178819_track_types);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", "Audio178819_playlist.json");
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Creates the adapter the first time, with this activity as both the click and the context
     * listener, and later only swaps in the current list. It scrolls to the row saved as
     * "listIndex" and then consumes any pending start request.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio178819));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is this activity's own preference file, separate from the shared mode
            // file; savePlaylistPosition writes "listIndex" there.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Read as stopped OR (paused AND on another list). A service paused on this same
                // list is left alone, while one paused on a different list is made to start track
                // 0 of this one.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Preferences win: when the file is available, the stored name, or OFF when none is stored, is
     * turned into the mode, and an unknown stored name makes valueOf throw
     * IllegalArgumentException. The list, service and OFF fallbacks run only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), and, when a list
     * exists, its playback state name and current index. Runs in onPause and before a manual
     * refresh.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is present and holds a list equal to this one by isSameAs.
     * Most control updates and broadcasts depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as available. PHONE_TYPE_NONE means the
     * device has no phone radio.
     */
    private boolean isCellularPhone() {
        // "phone" is the telephony service name.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present, the spinner layout replaces the item and the owed flag is
     * cleared; without it the flag is set, and onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * The label is made visible after stopping, so it cannot stay hidden if the blink stopped on
     * its hidden phase.
     */
    private void stopStatusBlink() {
        if (this.statusBlinker != null && this.currentTimeView != null) {
            this.statusBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Always looks the seek bar up again, since onStop drops the reference. The bar is enabled
     * only while the service holds this list. Duration sets the maximum, the position sets
     * progress and the time label, and -1 from either shows 0:00. While playing, the once-a-second
     * updater is started.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is read from the service only when the cached title view is null,
                    // which playTrack and onStop force by clearing it.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A user drag moves playback only while the service holds this list, but the time
                // label follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Returns the bar and label to zero without changing the maximum or the enabled state.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Hands the list to the manager through setCurrentPlaylist before starting the save, as
     * expandPlaylist does.
     */
    private void savePlaylistToDisk() {
        final Intent intent = new Intent("com.alvolio.suaratokekmp3.Audio178819.PlaylistManager.action.SAVE", null,
                this, Audio178819_PlaylistManager.class);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", "Audio178819_playlist.json");
        Audio178819_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startStatusBlink() {
        if (this.statusBlinker != null) {
            this.statusBlinker.start();
        }
    }

    /**
     * Both values come from preferences first, so the indicators reflect what the user last chose,
     * even before a list exists.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return Audio178819.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(
                R.layout.audio_main);
    }

    /**
     * Request code 50 comes only from requestWriteSettingsPermission. Once writing is allowed, the
     * saved request moves on to the storage permission step, which can then run
     * setRingtoneFromItem.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {// REQUEST_WRITE_SETTINGS.
            if (this.canWriteSettings()) {// Granted.
                if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            } else {// Rejected.
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as action intents. Previous and next go to the
     * service only while it holds this list; otherwise they move the activity list's cursor and
     * redraw the rows. The two indicators toggle or cycle the modes.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is handed this list, and play starts at the list's current
                    // index, or at 0 when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.currentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.alvolio.suaratokekmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(
                            new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(
                            new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(
                            new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Without the service playing this list, only the highlighted row changes and
                    // nothing starts playing.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(
                            new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index; onContextItemSelected reads both back. Invalid indexes
     * get no menu entries at all.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int trackNum) {
        if (this.playlist != null && this.playlist.isValidIndex(trackNum)) {
            final AudioItem audioItem = this.playlist.getItem(trackNum);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackNum, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the ringtone, sound and share entries under a generic
                // header, but no info entry.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // setRingtoneFromItem makes.
            if (this.ringtoneAllowed && this.isCellularPhone()) {
                contextMenu.add(1, trackNum, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, trackNum, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, trackNum, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, trackNum, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index from onCreateTrackContextMenu, and -1 goes straight to the
     * superclass. Every handled group returns true even when its guard skips the action. Groups
     * with no case here fall to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int position = menuItem.getItemId();
        boolean hasValidItem;
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.ringtoneAllowed) {
                        // Write-settings access comes first and storage second. On API 23 and
                        // later without it, group 2 goes to the settings screen, then
                        // onActivityResult calls requestStoragePermission(2, index), which ends in
                        // setRingtoneFromItem with TYPE_NOTIFICATION.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, position);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, position);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, position);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, position);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, position);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, position);
                    }
                    break;
                }
                case 4: {
                    if (this.shareAllowed) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                final String builtText = this.buildNowPlayingText(audioItem);
                                // An empty built text falls back to the app's name inside the same
                                // listening_to string.
                                final String nowPlayingText = builtText.length() == 0
                                        ? this.getString(R.string.listening_to,
                                        AppUtils.getAppName(this, this.labelId)) : builtText;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Setting the item before showDialog matters because onPrepareDialog
                            // reads gettingTrackItem to decide which fetch to start.
                            this.gettingTrackItem = audioItem;
                            this.showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        // Downloads use the bound cache service when there is one, and a DOWNLOAD
                        // intent to the cache service otherwise. Group 11 asks for autoplay and
                        // group 12 does not, and the last downloadFile argument matches the
                        // AUTOPLAY extra of the intent path.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri, false, true);
                                break;
                            }
                            final Intent intent = new Intent("com.alvolio.suaratokekmp3.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.alvolio.suaratokekmp3.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.alvolio.suaratokekmp3.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.alvolio.suaratokekmp3.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    this.playTrack(position);
                    break;
                }
                case 15: {
                    this.playTrack(position);
                    break;
                }
                case 16: {
                    // Pause and stop reach the service only when it holds this list and the chosen
                    // track is playable; otherwise the item does nothing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isPlayable(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(
                                new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isPlayable(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(
                                new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Restart seeks the service to 0 and resets the item's cache size. When
                        // the service is on another list, only the cache size is reset. Rows are
                        // redrawn when either happened.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isPlayable(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.uriAt(position), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.uriAt(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service, or through a DELETE
                            // intent when it is not bound.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.alvolio.suaratokekmp3.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
            hasValidItem = true;
        } else {
            hasValidItem = super.onContextItemSelected(menuItem);
        }
        return hasValidItem;
    }

    /**
     * Runs in this order: inflate the controls and attach click listeners, set up the list view,
     * restore saved dialog and menu state, then choose where the list comes from. Finally it sets
     * the volume stream, loads the content ad, reads the rotation and applies the theme colors.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio178819_activity_title);
        // Inflate the audio controls panel.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            final View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.labelId == -1) {
            this.labelId = AppUtils.getThemeResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadStreamUri = bundle.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a fetch was under way or the info dialog
            // was open.
            restoringTrackInfo = this.gettingTrackItem != null ? true : this.showingTrackInfo;
            this.trackTitleText = bundle.getString("TrackInfoTitle");
            this.trackAlbumText = bundle.getString("TrackInfoAlbum");
            this.trackArtistText = bundle.getString("TrackInfoArtist");
            this.trackYearText = bundle.getString("TrackInfoYear");
            this.trackShoutcastText = bundle.getString("TrackInfoShoutcast");
            this.trackDescriptionText = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.pendingRefresh = false;
        // When the manager is already loading for this activity, for example after recreation, no
        // second load starts, and the running one's broadcast delivers the list.
        if (!Audio178819_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio178819_track_types,
                    R.array.Audio178819_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 0 while track info is shown or restored, and one day
                // otherwise. Rotating with the info dialog open, for example, loads with age 0.
                this.loadPlaylist((!this.showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built directly from the four resource arrays, without
                // the manager, and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio178819/playlist_653313_245788_178819";
                final Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
                        R.array.Audio178819_track_files, R.array.Audio178819_track_titles,
                        R.array.Audio178819_track_descriptions, R.array.Audio178819_track_types);
                filledExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                filledExpander.shuffleMode = this.getShuffleMode();
                filledExpander.repeatMode = this.getRepeatMode();
                filledExpander.ownerClassName = this.getClass().getName();
                this.playlist = filledExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start during a load, the expandable flag is recomputed; after recreation
            // the restored value is kept.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio178819_track_types, R.array.Audio178819_track_files));
            }
            if (Audio178819_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, linearLayout);
        // "window" is the window service name.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView, because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. Closing it by button or by cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).a().setView(this.trackInfoView).setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        Audio178819.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio178819.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog so the next showDialog
                // creates it again. Nothing happens when no fetch is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (Audio178819.this.trackInfoTask != null) {
                            Audio178819.this.trackInfoTask.cancel(true);
                            Audio178819.this.trackInfoTask = null;
                            Audio178819.this.gettingTrackItem = null;
                            Audio178819.this.removeDialog(Audio178819.this.GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Puts share in the action bar when enabled, and keeps refresh only when the list is
     * expandable. It remembers the refresh item and applies any owed spinner now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Share builds its text from the service's current track title, skipping the no_track
     * placeholder and appending the uri of web items. Without a track in the service it uses the
     * list's current item, and it falls back to the app's name. The shuffle items return false, so
     * the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean hasValidItem = false;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.labelId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(intent);
                hasValidItem = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(
                            new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                hasValidItem = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistPosition();
                this.expandPlaylist();
                hasValidItem = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                hasValidItem = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                hasValidItem = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items take effect only when a list exists; without one they fall through
                // to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    hasValidItem = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    hasValidItem = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    hasValidItem = true;
                    break;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                hasValidItem = true;
                break;
            }
        }
        return hasValidItem || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // Saves the scroll row and list state each time the screen leaves the foreground.
        super.onPause();
        this.savePlaylistPosition();
        this.retainedForConfigChange = false;
    }

    /**
     * For the info dialog, each of the five sections shows its heading, divider and text only when
     * its text is non-empty. For the progress dialog, this starts the fetch matching the item's
     * kind.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackTitleText != null && this.trackTitleText.length() > 0) {
                        titleView.setText(this.trackTitleText);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtistText != null && this.trackArtistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackArtistText);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbumText != null && this.trackAlbumText.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackAlbumText);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYearText != null && this.trackYearText.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackYearText);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcastText != null && this.trackShoutcastText.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackShoutcastText);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescriptionText != null && this.trackDescriptionText.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackDescriptionText);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once could be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio178819.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            final AudioItem trackItem = this.gettingTrackItem;
            if (trackItem != null) {
                // Live streams query Shoutcast status. Non-live asset items read tags from the
                // bundled asset, and any other item is read from its uri by FileTrackInfoTask. The
                // two non-live tasks report through Audio178819_TrackInfoCallback.
                if (trackItem.type.isLive()) {
                    // A live stream is queried only when its uri is non-null and differs from
                    // lastBadStreamUri. Otherwise the info dialog opens with ShoutcastInfo.empty(),
                    // showing only the item's title and description.
                    if (this.hasChangedHtml(trackItem.uri)) {
                        this.gettingTrackItem = trackItem;
                        final MetadataFetchTask.TrackCallback shoutcastListener = new MetadataFetchTask.TrackCallback() {
                            @Override
                            public void onShoutcastInfo(final ShoutcastInfo info) {
                                showShoutcastTrackInfo(trackItem, info);
                            }
                        };
                        final MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                    } else {
                        this.showShoutcastTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.gettingTrackItem = trackItem;
                    final TrackInfoListener trackInfoListener = new Audio178819_TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String fileName = trackItem.uri;
                            final String folder = this.playlist.folder;
                            // The asset path joins the list folder and the uri, so folder "tracks"
                            // and uri "a.mp3" give "tracks/a.mp3". A null or empty folder leaves
                            // "a.mp3".
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showShoutcastTrackInfo(trackItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final FileTrackInfoTask remoteTask = new FileTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the modes stored in preferences, so
     * the menu shows the last saved choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem checkedShuffleItem = shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedId;
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only a granted first result acts. An empty grantResults means the request
                // was interrupted, and it is treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including unrelated codes passed to
        // the superclass.
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists refresh. A manager status of EXPANDED expands again and SAVED reloads
     * with a one-day age; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            // Refresh the playlist, if required.
            final PlaylistStatus status = Audio178819_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change before deferring to the
     * superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read from the live dialog view
     * only while it is showing; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is written only when a fetch is under way, so after restore gettingTrackItem is
        // null in every other case.
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStreamUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitleText);
        bundle.putString("TrackInfoAlbum", this.trackAlbumText);
        bundle.putString("TrackInfoArtist", this.trackArtistText);
        bundle.putString("TrackInfoYear", this.trackYearText);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcastText);
        bundle.putString("TrackInfoDescription", this.trackDescriptionText);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service unless bound or already binding, and the cache service unless
     * bound. Each receiver is registered only when its field is null, so repeated starts do not
     * register it twice. The seek bar refresh at the end may run before the service connects, and
     * onServiceConnected refreshes it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.alvolio.suaratokekmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.alvolio.suaratokekmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.alvolio.suaratokekmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.alvolio.suaratokekmp3.Audio178819.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.Audio178819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.Audio178819.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.Audio178819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.alvolio.suaratokekmp3.Audio178819.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving, and cancels the sync task. It
     * unbinds both services, unregisters and nulls all three receivers so the next onStart
     * registers them again, and drops cached views that onStart looks up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio178819_PlaylistManager.isSaving(this)) {
            this.savePlaylistToDisk();
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        // serviceBinding is cleared only together with serviceBound here, so a bind that never
        // connected keeps it set.
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Both cached views are dropped, so updateSeekBar and setTrackTitle look them up again on
        // the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * -1 means no swatch color, and the control panel then keeps its background. The text color
     * goes to applyThemeColors, which treats -1 as a request to derive colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    /**
     * Negative track numbers from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(final int trackNum) {
        if (trackNum >= 0) {
            this.playTrack(trackNum);
        }
    }

    /**
     * Runs in the background to align cache records with the files on disk and with what the
     * service is playing. It returns true when any record changed, and then the rows are redrawn
     * on the UI thread. It reads activity fields directly through the activity reference set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio178819 activity;

        @Override
        protected final Boolean doInBackground(final Void... array) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item stands in as current, so
                    // no row counts as the playing track.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // Every loop checks isCancelled, so cancelling in onStop ends the scan early.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked downloaded is cleared when caching is off or its
                                // file no longer exists. For example, with caching enabled and the
                                // file deleted, isCachedFileAvailable is false and downloaded
                                // becomes false.
                                if (cacheItem.downloaded && !(cachingEnabled && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading when auto-download is on.
                                // Otherwise a PLAYING or STREAMING mark left on an item that is
                                // not the current track is reset to STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record takes its status from the service:
                            // STREAMING or PLAYING while playing, and PAUSED when paused. Any
                            // other state leaves the record unchanged.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only downloaded flags are checked, since no item can be
                    // known as current.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.containsItem(uri)
                                    && this.activity.audioCacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.audioCacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // The rows are redrawn only when the task ran to completion and changed at least one
            // record.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.alvolio.suaratokekmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the activity's list, a
     * list that was not loaded triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.alvolio.suaratokekmp3.Audio178819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the list is replaced, so the check compares the service with
                // the old list. It is true when the service exists and either holds no list or
                // holds one equal to the old list. A service on some other list is left alone.
                final boolean serviceTakesList = !(Audio178819.this.audioService == null
                        || Audio178819.this.audioService.getPlaylist() != null
                        && !Audio178819.this.audioService.getPlaylist().isSameAs(Audio178819.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio178819.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio178819.this.getShuffleMode();
                final Playlist currentPlaylist = Audio178819_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The loaded list takes the modes from preferences, then goes to the service,
                    // the adapter and the indicators. It is then saved back to disk through the
                    // manager.
                    Audio178819.this.playlist = currentPlaylist;
                    Audio178819.this.playlist.repeatMode = repeatMode;
                    Audio178819.this.playlist.shuffleMode = shuffleMode;
                    Audio178819.this.syncServicePlaylist(Audio178819.this.playlist);
                    Audio178819.this.refreshPlaylistView();
                    Audio178819.this.updateModeIndicators();
                    Audio178819.this.savePlaylistToDisk();
                    if (serviceTakesList) {
                        Audio178819.this.audioService.setPlaylist(Audio178819.this.playlist);
                        Audio178819.this.audioService.startIndex = 0;
                    }
                    Audio178819.this.updateSeekBar();
                    // A service paused on this list starts the blinking label, as it does on
                    // reconnect.
                    if (Audio178819.this.audioService != null && Audio178819.this.isPlayingThisPlaylist()
                            && Audio178819.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio178819.this.startStatusBlink();
                    }
                }
            } else if ("com.alvolio.suaratokekmp3.Audio178819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio178819.this.expandPlaylist();
            } else if ("com.alvolio.suaratokekmp3.Audio178819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without a save call here, since
                // expandPlaylist asked the manager to save after expanding.
                final boolean serviceTakesList = !(Audio178819.this.audioService == null
                        || Audio178819.this.audioService.getPlaylist() != null
                        && !Audio178819.this.audioService.getPlaylist().isSameAs(Audio178819.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio178819.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio178819.this.getShuffleMode();
                final Playlist currentPlaylist = Audio178819_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio178819.this.playlist = currentPlaylist;
                    Audio178819.this.playlist.repeatMode = repeatMode;
                    Audio178819.this.playlist.shuffleMode = shuffleMode;
                    Audio178819.this.syncServicePlaylist(Audio178819.this.playlist);
                    Audio178819.this.refreshPlaylistView();
                    Audio178819.this.updateModeIndicators();
                    if (serviceTakesList) {
                        Audio178819.this.audioService.setPlaylist(Audio178819.this.playlist);
                        Audio178819.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                Audio178819.this.hideRefreshProgress();
            } else if ("com.alvolio.suaratokekmp3.Audio178819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alvolio.suaratokekmp3.Audio178819.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, and only ERROR_EXPANDING
                // changes anything, by stopping the spinner.
                final String status = intent.getStringExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio178819.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service holds this list, so
     * events from other playlists are ignored. STATE_CHANGED updates the buttons, blink and seek
     * bar and redraws the rows, POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED
     * and ERROR set the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio178819.this.isPlayingThisPlaylist()) {
                if ("com.alvolio.suaratokekmp3.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.alvolio.suaratokekmp3.extra.STATE");
                    intent.getIntExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);
                    // The state extra names an AudioService.PlaybackState constant. Preparing and
                    // Playing show the pause button and stop the blink, Stopped resets the bar and
                    // the play button, and Paused starts the blink.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (Audio178819.this.audioService != null) {
                                Audio178819.this.setTrackTitle(Audio178819.this.audioService.getTrackTitle());
                            }
                            Audio178819.this.updatePlayPauseButtons(true);
                            Audio178819.this.stopStatusBlink();
                            if (Audio178819.this.seekBar != null) {
                                Audio178819.this.seekBar.setProgress(0);
                            }
                            Audio178819.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            Audio178819.this.resetSeekBar();
                            Audio178819.this.updatePlayPauseButtons(false);
                            Audio178819.this.stopStatusBlink();
                            // The title is cleared on stop unless it already shows the no_track
                            // placeholder.
                            if (Audio178819.this.statusText != null && !Audio178819.this.statusText.equals(Audio178819.this.getString(R.string.no_track))) {
                                Audio178819.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // updateSeekBar reloads the maximum and position and restarts the
                            // once-a-second updater for the new playing state.
                            Audio178819.this.updateSeekBar();
                            Audio178819.this.updatePlayPauseButtons(true);
                            Audio178819.this.stopStatusBlink();
                            break;
                        }
                        case Paused: {
                            Audio178819.this.updatePlayPauseButtons(false);
                            Audio178819.this.startStatusBlink();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final RecyclerView.Adapter adapter = Audio178819.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.alvolio.suaratokekmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio178819.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.alvolio.suaratokekmp3.extra.SEEK_POSITION", 0);
                        Audio178819.this.seekBar.setProgress(position);
                        Audio178819.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.alvolio.suaratokekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no_track placeholder. Any other text becomes blank
                    // while the service is stopped and the title does not already show no_track.
                    String nowPlayingText = intent.getStringExtra("com.alvolio.suaratokekmp3.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio178819.this.getString(R.string.no_track);
                    } else if (Audio178819.this.audioService != null && Audio178819.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio178819.this.statusText != null && !Audio178819.this.statusText.equals(Audio178819.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio178819.this.setTrackTitle(nowPlayingText);
                } else if (!"com.alvolio.suaratokekmp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.alvolio.suaratokekmp3.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED matches none of these branches and changes nothing; an ERROR
                    // message, when present, replaces the title line.
                    final String errorMessage = intent.getStringExtra("com.alvolio.suaratokekmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio178819.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
