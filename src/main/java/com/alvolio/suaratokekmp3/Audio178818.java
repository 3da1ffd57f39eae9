/*
 * Shows one playlist as a track list and drives playback through a bound audio service, mirroring
 * the service's state in a seek bar, time labels and play/pause buttons. onStart binds the
 * playback and cache services and registers three broadcast receivers, and onStop releases all of
 * them. The playlist is either built directly from resource arrays or loaded, expanded and saved
 * by a playlist manager service, which hands the result back through a static field and announces
 * it by broadcast. Context menu actions set ringtones after a permission chain, share, download or
 * show a track info dialog. Shuffle and repeat modes persist in shared preferences and are applied
 * to both the local and service playlists.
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

public class Audio178818 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
    /**
     * Static, so one reachability checker is shared by every instance of this activity;
     * isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    private static boolean firstRun = true;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop or a stopped-state text update should blank the
     * title.
     */
    private String statusText;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. Together with
     * serviceBinding, it keeps onStart from issuing a second bind while one is already pending.
     */
    private boolean serviceConnected = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; it guards
     * the unbind in onStop so the cache connection is never unbound twice.
     */
    private boolean cacheBound;
    /**
     * True from the moment a bind to the playback service is requested until onStop resets it, so
     * repeated onStart calls do not stack bind requests.
     */
    private boolean serviceBinding = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Reused by showToast: the first message creates it, later messages only change its text, so
     * quick taps replace one toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Null until onCreateOptionsMenu finds a refresh action, and null when that action was
     * removed; showRefreshSpinner and hideRefreshSpinner work through it.
     */
    private MenuItem refreshItem;
    private AudioCacheStore pendingCallback;
    /**
     * -1 means no ringtone request is pending. The code is 1 (ringtone), 2 (notification) or 3
     * (alarm). pendingTrackPosition holds the track position, kept across the permission and
     * settings round trips.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheSyncTask;
    /**
     * Tint for active controls; this default holds until applyThemeColors derives one from the
     * toolbar theme or receives one from onToolbarSwatchReady.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for inactive mode indicators (shuffle off, repeat off); applyThemeColors sets it from
     * the primary color.
     */
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * When true, the next service connection or track list refresh starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean resumeAfterBind;
    /**
     * True while the track info dialog is meant to be visible. Its button and cancel listeners
     * clear it, and it is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout; a fresh showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings fill the track info dialog; a null or empty value hides that section's
     * heading, divider and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Set when the spinner is wanted but the refresh menu item does not exist yet;
     * onCreateOptionsMenu shows the spinner once the item is created.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh menu action is kept; onCreate sets it only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It switches load,
     * save, refresh and restart handling to the manager service.
     */
    private boolean playlistExpandable;
    /**
     * Track whose information is being fetched for the progress dialog. It is parcelled into the
     * saved state so a recreated activity can show the info dialog for it.
     */
    AudioItem pendingItem;
    /**
     * Background fetch currently filling the track info; it is cancelled in onDestroy and when the
     * progress dialog is cancelled.
     */
    TrackInfoTask metadataTask;
    /**
     * -1 until onCreate reads the theme resource; it is passed to AppUtils.getAppName when
     * building the fallback share text.
     */
    int labelId = -1;
    /**
     * Written from a metadata callback and read on the UI thread, hence volatile. It holds the
     * stream URI whose status page last failed, so isNewStatusHtml skips fetching it again.
     */
    volatile String lastBadStreamUri;
    private boolean retainingInstance;
    /**
     * These five switches are all on here; they gate the ringtone, notification, alarm and share
     * context items and the share toolbar action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility phase of the elapsed time label while blinking; each blink tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; metadata callbacks
     * use it to change dialogs from there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Stores the list scroll position and the playlist's state and index before the activity
     * leaves the foreground, so refreshTrackList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Saves the track info dialog contents, the pending fetch item and the refresh flags so
     * onCreate can rebuild the same screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is stored only while a fetch is in progress; onCreate treats its presence
        // like a showing dialog when choosing the playlist load age.
        if( pendingItem != null ) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is written and onCreate falls back to 0.
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.scrollview);
            if( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // refreshSpinning is saved so a spinner that was waiting for the menu still appears after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Releases everything onStart acquired: the cache sync task, both service bindings and the
     * three receivers, and saves an expandable playlist first.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is still saving or expanding, so no second save
        // request is queued behind it.
        if( playlistExpandable && !Audio178818_PlaylistManager.isSavingOrExpanding(this) )
            savePlaylist();
        // The sync task reads cacheService and audioService, which are unbound just below, so it
        // is cancelled first.
        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset so the next onStart binds again from scratch.
        if( serviceConnected ) {
            unbindService(playbackConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if( cacheBound ) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Each receiver field is nulled after unregistering, because onStart registers a new
        // receiver only when its field is null.
        if( audioReceiver != null ) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if( ringtoneReceiver != null ) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if( playlistReceiver != null ) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these view references makes the next updatePlaybackUi look the seek bar up
        // again and rewrite the title, since the title is refreshed only when titleView is null.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.alvolio.suaratokekmp3.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then either asks
     * the manager for the playlist or builds it directly, and finally applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.alvolio.suaratokekmp3.R.string.Audio178818_activity_title);

        // The control bar is inflated into its stub; with NO_ID as the inflated id the inflated
        // view keeps its own layout id. A null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(com.alvolio.suaratokekmp3.R.id.music_controls);
        if( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if( inflatedView == null ) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already held, and every control routes clicks to
        // onClick.
        if( playButton == null ) playButton = (ImageButton)findViewById(com.alvolio.suaratokekmp3.R.id.play);
        if( playButton != null ) playButton.setOnClickListener(this);
        if( pauseButton == null ) pauseButton = (ImageButton)findViewById(com.alvolio.suaratokekmp3.R.id.pause);
        if( pauseButton != null ) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(com.alvolio.suaratokekmp3.R.id.prev);
        if( prevButton != null ) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(com.alvolio.suaratokekmp3.R.id.next);
        if( nextButton != null ) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(com.alvolio.suaratokekmp3.R.id.indicator_shuffle);
        if( shuffleButton != null ) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(com.alvolio.suaratokekmp3.R.id.indicator_repeat);
        if( repeatButton != null ) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(com.alvolio.suaratokekmp3.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme resource id is read only once per instance.
        if( labelId == -1 ) {
            labelId = AppUtils.getThemeResId(this);
        }

        // true when the track info dialog was showing or being prepared before the restart
        boolean savedShowTrackInfo = false;
        // Restores the dialog texts, scroll offset and flags written by onSaveInstanceState;
        // missing keys give null, false or 0.
        if( savedInstanceState != null ) {
            showingTrackInfo = savedShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as showing track info, which makes the playlist load below
            // use a zero maximum age.
            if( pendingItem != null ) savedShowTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back on the title view at once.
            if( statusText != null ) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        resumeAfterBind = false;
        // When the manager is idle the resource arrays decide the path: expandable playlists are
        // loaded from the saved JSON through the manager, others are built here in memory and
        // shown immediately.
        if( !Audio178818_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.alvolio.suaratokekmp3.R.array.Audio178818_track_types,
                    com.alvolio.suaratokekmp3.R.array.Audio178818_track_files);
            if( playlistExpandable ) {
                needRefreshAction = true;
                // A day is handed to the playlist
                // manager as the maximum age. When the track info dialog was showing or being
                // fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !savedShowTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // The id and settings are those of expandPlaylist, which builds the same
                // playlist through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio178818/playlist_653313_245788_178818";
                expander.addTracks(this, com.alvolio.suaratokekmp3.R.array.Audio178818_track_files,
                                com.alvolio.suaratokekmp3.R.array.Audio178818_track_titles,
                                com.alvolio.suaratokekmp3.R.array.Audio178818_track_descriptions,
                                com.alvolio.suaratokekmp3.R.array.Audio178818_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                // Shuffle and repeat come from shared preferences, so a rebuilt list keeps the
                // modes last chosen by the user.
                expander.shuffleMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Creates the adapter for the new playlist and restores the saved scroll position.
                refreshTrackList();
            }
        }
        else {
            // The manager is busy: on a fresh start the flags are recomputed from resources, while
            // after recreation they already came from the saved state.
            if( savedInstanceState == null ) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.alvolio.suaratokekmp3.R.array.Audio178818_track_types,
                        com.alvolio.suaratokekmp3.R.array.Audio178818_track_files);
            }
            // While expanding, the spinner is requested; with no menu yet, showRefreshSpinner only
            // sets refreshSpinning for onCreateOptionsMenu.
            if( Audio178818_PlaylistManager.isExpanding(this) ) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(com.alvolio.suaratokekmp3.R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null ) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme rather than a swatch.
        applyThemeColors(-1);
    }

    /** Called when returning from another activity */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, SAVED reloads the file with a one-day maximum age, and any other status does
        // nothing.
        if( playlistExpandable ) {
            AdHelper.refresh();
            PlaylistStatus status =
                    Audio178818_PlaylistManager.getStatus(this);
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if( status == PlaylistStatus.SAVED ) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the playback and cache services and registers the receivers; connection results arrive
     * later in playbackConnection and cacheConnection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
        // travel in the bind intent.
        if( !serviceConnected && !serviceBinding ) {
            serviceBinding = true;
            Intent intent = new Intent("com.alvolio.suaratokekmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound records whether the bind request was accepted.
        if( !cacheBound ) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if( audioReceiver == null ) {
            // The actions listed here are exactly the ones the receiver compares against.
            IntentFilter filter = new IntentFilter("com.alvolio.suaratokekmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.alvolio.suaratokekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alvolio.suaratokekmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.alvolio.suaratokekmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.alvolio.suaratokekmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if( audioReceiver != null ) {
                registerReceiver(audioReceiver, filter);
            }
        }
        // Receives the outcome broadcasts of SetRingtoneService.
        if( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter(
                    "com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alvolio.suaratokekmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Receives the load, expand, save and error broadcasts of the playlist manager for this
        // playlist.
        if( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter(
                    "com.alvolio.suaratokekmp3.Audio178818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alvolio.suaratokekmp3.Audio178818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alvolio.suaratokekmp3.Audio178818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alvolio.suaratokekmp3.Audio178818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alvolio.suaratokekmp3.Audio178818.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null ) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService may still be null on the first start, or hold the reference kept from
        // before onStop; onServiceConnected calls this again once the binding is live.
        updatePlaybackUi();
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceConnected = true;
            updatePlaybackUi();
            // A paused service makes the elapsed time label blink.
            if( audioService.getState() == AudioService.PlaybackState.Paused ) {
                startBlinking();
            }
            // If the service already holds a non-empty list that is the same playlist, the
            // service's object is adopted so both share one current index and state. If it holds
            // nothing, the local list is handed over. A different non-empty list is left alone.
            if( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if( playlist.isSameAs(servicePlaylist) ) {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off keep the service from starting playback on
                        // its own after this handover.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if( adapter != null ) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A deferred resume request starts the first track now that the service is
                // available.
                if( resumeAfterBind ) {
                    playTrackAt(0);
                    resumeAfterBind = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio178818_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Any callback held for the cache service is dropped along with the binding.
            cacheBound = false;
            pendingCallback = null;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if( shareActionEnabled ) {
            MenuItem item = menu.findItem(com.alvolio.suaratokekmp3.R.id.share);
            if( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.alvolio.suaratokekmp3.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.alvolio.suaratokekmp3.R.id.share);
        }
        // With the refresh item now available, a spinner requested earlier through refreshSpinning
        // is shown.
        if( needRefreshAction ) {
            refreshItem = menu.findItem(com.alvolio.suaratokekmp3.R.id.refresh);
            if( refreshSpinning ) {
                showRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(com.alvolio.suaratokekmp3.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.alvolio.suaratokekmp3.R.id.shuffle_mode);
        if( item != null ) {
            SubMenu submenu = item.getSubMenu();
            if( submenu != null ) {
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        com.alvolio.suaratokekmp3.R.id.shuffle_mode_off : com.alvolio.suaratokekmp3.R.id.shuffle_mode_on;
                item = submenu.findItem(menuItemId);
                if( item != null ) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(com.alvolio.suaratokekmp3.R.id.repeat_mode);
        if( item != null ) {
            SubMenu submenu = item.getSubMenu();
            if( submenu != null ) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // OFF, ONE_TRACK and ALL_TRACKS map to their own entries; any other value checks
                // the "off" entry.
                int menuItemId = repeatMode == Playlist.RepeatMode.OFF ?
                        com.alvolio.suaratokekmp3.R.id.repeat_mode_off : repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                        com.alvolio.suaratokekmp3.R.id.repeat_mode_single : repeatMode == Playlist.RepeatMode.ALL_TRACKS ?
                        com.alvolio.suaratokekmp3.R.id.repeat_mode_all : com.alvolio.suaratokekmp3.R.id.repeat_mode_off;
                item = submenu.findItem(menuItemId);
                if( item != null ) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch( item.getItemId() ) {
            case com.alvolio.suaratokekmp3.R.id.stop:
                if( audioService != null ) {
                    // Stop is sent as an intent carrying the service's own stop action rather than
                    // a direct method call.
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case com.alvolio.suaratokekmp3.R.id.refresh:
                // Refresh stores the scroll position, then rebuilds the playlist from resources
                // through the manager and starts the spinner.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case com.alvolio.suaratokekmp3.R.id.goto_current_track:
                Toast.makeText(this, com.alvolio.suaratokekmp3.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so super.onOptionsItemSelected also
            // receives them.
            case com.alvolio.suaratokekmp3.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.alvolio.suaratokekmp3.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries are consumed only when a playlist exists; without one they fall
            // through to super.
            case com.alvolio.suaratokekmp3.R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case com.alvolio.suaratokekmp3.R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case com.alvolio.suaratokekmp3.R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case com.alvolio.suaratokekmp3.R.id.share:
                // Share text is built from the service's track when it has one: the title (unless
                // it is the no_track placeholder) formatted with listening_to, then the URI for
                // web tracks. Otherwise the local current track's label is used, and failing both,
                // the app name.
                String message = "";
                if( audioService != null && audioService.hasTrack() ) {
                    String trackTitle = audioService.getTrackTitle();
                    if( trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(com.alvolio.suaratokekmp3.R.string.no_track)) ) {
                        message = getString(com.alvolio.suaratokekmp3.R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if( currentTrack != null && currentTrack.isWebUrl() ) {
                        if( message.length() > 0 ) {
                            message += " ";
                        }
                        message += currentTrack.uri;
                    }
                }
                else if( playlist != null && playlist.currentIndex() != -1 ) {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }
                // An empty message falls back to listening_to with the app name.
                if( message.length() == 0 ) {
                    message = getString(com.alvolio.suaratokekmp3.R.string.listening_to,
                            AppUtils.getAppName(this, labelId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( metadataTask != null ) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onClick(View v) {
        if( v != null ) {
            switch( v.getId() ) {
                case com.alvolio.suaratokekmp3.R.id.play:
                    // Play hands the local playlist to the service and starts at the playlist's
                    // current index, or 0 without a playlist.
                    if( audioService != null ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        serviceIntent.putExtra("com.alvolio.suaratokekmp3.extra.TRACK_INDEX",
                                playlist != null ? playlist.currentIndex() : 0);
                        serviceIntent.putExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                    }
                    break;
                case com.alvolio.suaratokekmp3.R.id.pause:
                    if( audioService != null ) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case com.alvolio.suaratokekmp3.R.id.stop:
                    if( audioService != null ) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case com.alvolio.suaratokekmp3.R.id.prev:
                    // When the service is playing this playlist, the service moves to the previous
                    // track; otherwise only the local current index moves and the list redraws,
                    // without starting playback.
                    if( isPlayingThisPlaylist() ) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, com.alvolio.suaratokekmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.alvolio.suaratokekmp3.R.id.next:
                    // Same split as previous: service command when this list is playing, otherwise
                    // a manual local advance.
                    if( isPlayingThisPlaylist() ) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if( playlist != null ) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, com.alvolio.suaratokekmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.alvolio.suaratokekmp3.R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
                    Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                    if( shuffleMode ==
                            Playlist.ShuffleMode.SEQUENTIAL ) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(com.alvolio.suaratokekmp3.R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(com.alvolio.suaratokekmp3.R.string.audio_shuffle_is_off));
                    }
                    break;
                case com.alvolio.suaratokekmp3.R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the
                    // new mode each time.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch( repeatMode ) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(com.alvolio.suaratokekmp3.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(com.alvolio.suaratokekmp3.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(com.alvolio.suaratokekmp3.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if( id == 2 ) {
            if( showingTrackInfo && trackInfoView != null ) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.title_text);
                if( titleTextView != null ) {
                    // An empty or null title shows the track_has_no_title placeholder.
                    if( trackTitle != null && trackTitle.length() > 0 )
                        titleTextView.setText(trackTitle);
                    else
                        titleTextView.setText(getString(com.alvolio.suaratokekmp3.R.string.track_has_no_title));
                }
                View artistHeadingView =
                        trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.artist_heading);
                View artistLineView =
                        trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.artist_line);
                TextView artistTextView =
                        (TextView)trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.artist_text);
                // Each section's heading, divider line and text are shown together when its string
                // is non-empty, and all three are hidden otherwise.
                if( trackArtist != null && trackArtist.length() > 0 ) {
                    if( artistHeadingView != null )
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if( artistLineView != null )
                        artistLineView.setVisibility(View.VISIBLE);
                    if( artistTextView != null ) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if( artistHeadingView != null )
                        artistHeadingView.setVisibility(View.GONE);
                    if( artistLineView != null )
                        artistLineView.setVisibility(View.GONE);
                    if( artistTextView != null )
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeadingView =
                        trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.album_heading);
                View albumLineView =
                        trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.album_line);
                TextView albumTextView =
                        (TextView)trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.album_text);
                if( trackAlbum != null && trackAlbum.length() > 0 ) {
                    if( albumHeadingView != null )
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if( albumLineView != null )
                        albumLineView.setVisibility(View.VISIBLE);
                    if( albumTextView != null ) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if( albumHeadingView != null )
                        albumHeadingView.setVisibility(View.GONE);
                    if( albumLineView != null )
                        albumLineView.setVisibility(View.GONE);
                    if( albumTextView != null )
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeadingView =
                        trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.year_heading);
                View yearLineView =
                        trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.year_line);
                TextView yearTextView =
                        (TextView)trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.year_text);
                if( trackYear != null && trackYear.length() > 0 ) {
                    if( yearHeadingView != null )
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if( yearLineView != null )
                        yearLineView.setVisibility(View.VISIBLE);
                    if( yearTextView != null ) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if( yearHeadingView != null )
                        yearHeadingView.setVisibility(View.GONE);
                    if( yearLineView != null )
                        yearLineView.setVisibility(View.GONE);
                    if( yearTextView != null )
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView =
                        trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.shoutcast_heading);
                View shoutcastLineView =
                        trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView)trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.shoutcast_text);
                if( trackShoutcast != null && trackShoutcast.length() > 0 ) {
                    if( shoutcastHeadingView != null )
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if( shoutcastLineView != null )
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if( shoutcastTextView != null ) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if( shoutcastHeadingView != null )
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if( shoutcastLineView != null )
                        shoutcastLineView.setVisibility(View.GONE);
                    if( shoutcastTextView != null )
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeadingView =
                        trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.description_heading);
                View descriptionLineView =
                        trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.description_line);
                TextView descriptionTextView =
                        (TextView)trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.description_text);
                if( trackDescription != null && trackDescription.length() > 0 ) {
                    if( descriptionHeadingView != null )
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if( descriptionLineView != null )
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if( descriptionTextView != null ) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after layout, when the content
                        // height is known; it happens only when a description is present.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(com.alvolio.suaratokekmp3.R.id.scrollview);
                        if( scrollView != null ) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if( descriptionHeadingView != null )
                        descriptionHeadingView.setVisibility(View.GONE);
                    if( descriptionLineView != null )
                        descriptionLineView.setVisibility(View.GONE);
                    if( descriptionTextView != null )
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if( id == 3 ) {
            final AudioItem item = pendingItem;
            if( item != null ) {
                // Live streams fetch their status page, unless this URI's page failed last time,
                // in which case the dialog opens with empty stream info.
                if( item.type.isLive() ) {
                    if( isNewStatusHtml(item.uri) ) {
                        pendingItem = item;
                        MetadataFetchTask.TrackCallback statusListener = new MetadataFetchTask.TrackCallback() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // A null result records the failing URI and still opens the
                                // dialog, using empty info.
                                if( info == null ) {
                                    // remember the stream whose status page could not be read
                                    lastBadStreamUri = item.uri;
                                    info = ShoutcastInfo.empty();
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(statusListener);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // File tracks are read through one of two tasks that report to
                    // Audio178818_TrackInfoCallback: assets are opened as file descriptors, other
                    // URIs are passed as strings.
                    TrackInfoListener listener
                            = new Audio178818_TrackInfoCallback(this, item);
                    if( item.isAsset() ) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String assetName = item.uri;
                            // Asset paths are prefixed with the playlist folder, so folder "music"
                            // and uri "a.mp3" open "music/a.mp3"; a null or empty folder leaves
                            // the name as it is.
                            String folder = playlist.folder;
                            if( folder != null && !"".equals(folder) ) {
                                assetName = folder + "/" + assetName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        }
                        catch( IOException e ) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if( handler != null )
                                handler.post(new ShowTrackInfoRunnable(item));
                        }
                    }
                    else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if( handler != null ) {
                // With no pending item the progress dialog is removed on the next loop pass, after
                // this prepare call returns.
                handler.post(new DismissProgressRunnable());
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch( id ) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog(3) creates and prepares a fresh one; with no task
                // running, cancel does nothing further.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.alvolio.suaratokekmp3.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if( metadataTask != null ) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void savePlaybackPosition() {
        if( layoutManager != null ) {
            // Stores the first fully visible row; NO_POSITION, as with an empty list, is stored as
            // 0.
            int scrollTo = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( scrollTo == RecyclerView.NO_POSITION ) scrollTo = 0;
            // getPreferences(MODE_PRIVATE) is private to this activity and separate from the
            // "com.alvolio.suaratokekmp3.AudioActivity" file that holds the modes.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if( settings != null ) {
                SharedPreferences.Editor editor = settings.edit();
                if( editor != null ) {
                    editor.putInt("listIndex", scrollTo);
                    if( playlist != null ) {
                        // The playlist's playback state name and current index are saved with the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name())
                                .putInt("currentTrack", playlist.currentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // pauses.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands p to the service, first carrying over the service's current track and playback state
     * when the service's list is the same playlist as p.
     */
    private void syncPlaylistWithService(Playlist p) {
        if( audioService != null && p != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null ) {
                Playlist.ensureLoaded();
                // If the service list does not match the current playlist field and is not the
                // same playlist as p, the method returns without handing p to the service.
                if( !servicePlaylist.matches(playlist) ) {
                    if( !servicePlaylist.isSameAs(p) ) {
                        return;
                    }
                    int curTrack = servicePlaylist.currentIndex();
                    // keep the service's current track selected in the new playlist
                    if( curTrack == -1 ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(curTrack), audioService.getCurrentItem()) ) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if( oldItem != null ) {
                            curTrack = p.indexOf(oldItem);
                            if( curTrack == -1 ) {
                                curTrack = p.indexOfUri(oldItem.uri);
                            }
                        }
                        else
                            curTrack = -1;
                    }
                    // Only a valid index is applied; otherwise p keeps its own current index.
                    if( p.isValidIndex(curTrack) ) {
                        p.setCurrentIndex(curTrack);
                    }
                }
                p.playbackState = audioService.getState();
            }
            // Reached as well when the service holds no playlist, so p is handed over in that case
            // too.
            audioService.setPlaylist(p);
            audioService.startIndex = 0;
        }
    }

    /**
     * False for a null URI and for the stream whose status page last failed, so a failing stream
     * is not fetched again until some other stream fails.
     */
    private boolean isNewStatusHtml(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache
     * service's path for it.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * A null manager is treated as a phone; PHONE_TYPE_NONE marks a device without telephony.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)", plus the
     * URI for web tracks. Without a title the URI alone is used, and a null track gives an empty
     * string; every result is wrapped in listening_to.
     */
    private String buildTrackLabel(AudioItem track) {
        String message = "";
        if( track != null && track.title != null &&
                track.title.length() > 0 ) {
            message = track.title;
            boolean hasArtist = track.artist != null &&
                    track.artist.length() > 0;
            boolean hasAlbum = track.album != null &&
                    track.album.length() > 0;
            boolean hasYear = track.year != null &&
                    track.year.length() > 0;
            if( hasArtist || hasAlbum || hasYear ) {
                message += " (";
                if( hasArtist ) {
                    message += track.artist;
                    if( hasAlbum )
                        message += ", " + track.album;
                    if( hasYear )
                        message += ", " + track.year;
                }
                else if( hasAlbum ) {
                    message += track.album;
                    if( hasYear )
                        message += ", " + track.year;
                }
                else if( hasYear ) {
                    message += track.year;
                }
                message += ")";
            }
            if( track.isWebUrl() ) {
                if( message.length() > 0 )
                    message += " ";
                message += track.uri;
            }
        }
        else if( track != null ) {
            String title = track.uri;
            if( title == null || title.length() <= 0 ) title = "";
            else
                title = track.uri;
            message = title;
        }
        return getString(com.alvolio.suaratokekmp3.R.string.listening_to, message);
    }

    /**
     * Records the pending request and asks the user to allow system settings changes. The positive
     * button opens the system screen for this package with request code 50, answered in
     * onActivityResult; any other answer or a cancel clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        String message = getString(com.alvolio.suaratokekmp3.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.alvolio.suaratokekmp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * requestCode picks the sound kind (1 ringtone, 2 notification, 3 alarm), and position is the
     * track index. If storage permission is already granted, the sound is set at once.
     * Otherwise the answer comes back through onRequestPermissionsResult with the same request
     * code.
     */
    private void checkStorageForRingtone(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        // WRITE_EXTERNAL_STORAGE must be granted before the sound file can be written.
        if( ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ) {

            // Should we show an explanation?
            if( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                // Explain first, then request the permission if the user agrees.
                String message = getString(com.alvolio.suaratokekmp3.R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog is answered later, so the request code is read from
                                // pendingRequestCode; codes 1 to 3 double as permission request
                                // codes.
                                ActivityCompat.requestPermissions(Audio178818.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // With permission already granted, the sound is set at once and the pending request
            // cleared.
            switch( requestCode ) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    private void setAsRingtone(int position, int type) {
        AudioItem item = null;
        // External storage must be mounted; the refusal message names the sound kind.
        if( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            Toast.makeText(this, getString(com.alvolio.suaratokekmp3.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if( playlist != null ) {
            if( playlist.isValidIndex(position) ) item = playlist.getItem(position);
            if( item != null ) {
                // Live streams cannot become a ringtone, notification or alarm sound.
                if( item.type.isLive() ) {
                    Toast.makeText(this, getString(com.alvolio.suaratokekmp3.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                }
                else if( isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE ) {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(this, com.alvolio.suaratokekmp3.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.alvolio.suaratokekmp3.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, com.alvolio.suaratokekmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Codes 1 to 3 come from checkStorageForRingtone, and pendingTrackPosition holds the track
     * position saved there. The pending state is cleared for every code, whether or not permission
     * was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch( requestCode ) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Request codes other than 1 to 3 go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == 50 ) {
            if( canWriteSettings() ) {
                if( pendingRequestCode != -1 &&
                        pendingTrackPosition != -1 ) {
                    checkStorageForRingtone(pendingRequestCode,
                            pendingTrackPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M writing system settings needed no runtime grant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this);
        // One listener serves both buttons; its which argument tells them apart.
        builder.setMessage(message)
                .setPositiveButton(onClickListener)
                .setNegativeButton(onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The item id is the track position and the group id the action, as set in
     * onCreateTrackContextMenu. Recognised groups consume the click; unknown groups go straight to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        // Items with id -1 carry no track position and go straight to super.
        if( position != -1 ) {
            switch( item.getGroupId() ) {
                case 1:
                    // Sound items first need write-settings access, then storage permission; a
                    // disabled feature consumes the click without action.
                    if( ringtoneEnabled ) {
                        if( canWriteSettings() ) {
                            checkStorageForRingtone(1, position);
                            break;
                        }
                        requestWriteSettings(1, position);
                    }
                    break;
                case 2:
                    if( notificationEnabled ) {
                        if( canWriteSettings() ) {
                            checkStorageForRingtone(2, position);
                            break;
                        }
                        requestWriteSettings(2, position);
                    }
                    break;
                case 3:
                    if( alarmEnabled ) {
                        if( canWriteSettings() ) {
                            checkStorageForRingtone(3, position);
                            break;
                        }
                        requestWriteSettings(3, position);
                    }
                    break;
                case 4:
                    // Share sends the chosen track's label as plain text, falling back to the app
                    // name; missing playlist or track shows an error toast.
                    if( shareEnabled ) {
                        Intent sendIntent = null;
                        if( playlist != null ) {
                            AudioItem track = playlist.getItem(position);
                            if( track != null ) {
                                String message = buildTrackLabel(track);
                                if( message.length() == 0 ) {
                                    message = getString(com.alvolio.suaratokekmp3.R.string.listening_to,
                                            AppUtils.getAppName(this, labelId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, com.alvolio.suaratokekmp3.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, com.alvolio.suaratokekmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if( sendIntent != null ) startActivity(sendIntent);
                    }
                    break;
                case 6:
                    // Track info sets pendingItem and opens the progress dialog, whose preparation
                    // starts the fetch.
                    if( playlist != null ) {
                        AudioItem track = playlist.getItem(position);
                        if( track != null ) {
                            track.type.isLive();
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Downloads are offered only for downloadable, non-live tracks. Group 11 asks
                    // for autoplay after download, group 12 does not; a bound cache service is
                    // called directly, otherwise a DOWNLOAD intent starts it.
                    if( playlist != null ) {
                        AudioItem track = playlist.getItem(position);
                        if( track != null && track.isDownloadable() && !track.type.isLive() ) {
                            if( cacheService != null ) {
                                cacheService.downloadFile(track.uri, false, true);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.alvolio.suaratokekmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.alvolio.suaratokekmp3.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if( playlist != null ) {
                        AudioItem track = playlist.getItem(position);
                        if( track != null && track.isDownloadable() && !track.type.isLive() ) {
                            if( cacheService != null ) {
                                cacheService.downloadFile(track.uri, false, false);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.alvolio.suaratokekmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.alvolio.suaratokekmp3.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service.
                    if( playlist != null && cacheService != null ) {
                        AudioItem track = playlist.getItem(position);
                        if( track != null ) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrackAt(position);
                    break;
                case 15:
                    playTrackAt(position);
                    break;
                case 16:
                    // Pause and stop act only when the service plays this playlist and the
                    // position is playable.
                    if( audioService != null && playlist != null ) {
                        if( playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isPlayable(position) ) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if( audioService != null && playlist != null ) {
                        if( playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isPlayable(position) ) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Group 18 rewinds: when this list is playing, the service seeks to 0; in
                    // either branch the cached size for the track is set to 0 if the cache service
                    // is bound, and the list redraws.
                    if( audioService != null && playlist != null ) {
                        boolean changed = false;
                        if( playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isPlayable(position) ) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if( cacheService != null ) {
                                cacheService.setItemSize(playlist.uriAt(position), 0);
                            }
                            changed = true;
                        }
                        else if( cacheService != null ) {
                            cacheService.setItemSize(playlist.uriAt(position), 0);
                            changed = true;
                        }
                        if( changed ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if( adapter != null ) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Delete removes the cached copy, through the bound service or a DELETE
                    // intent.
                    if( playlist != null ) {
                        AudioItem track = playlist.getItem(position);
                        if( track != null ) {
                            if( cacheService != null ) {
                                cacheService.deleteItem(track.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.alvolio.suaratokekmp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", track.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group is consumed, even when its action was skipped.
            handled = true;
        } else handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Asks the manager to load the saved JSON playlist file no older than maxAgeMillis; 0 is
     * passed when track info was showing. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.alvolio.suaratokekmp3.Audio178818.PlaylistManager.action.LOAD",
                null, this, Audio178818_PlaylistManager.class);
        serviceIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME",
                "Audio178818_playlist.json");
        serviceIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The intent carries only the file name. The playlist itself goes through the manager's static
     * field, which is filled before the service starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.alvolio.suaratokekmp3.Audio178818.PlaylistManager.action.SAVE",
                null, this, Audio178818_PlaylistManager.class);
        serviceIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME",
                "Audio178818_playlist.json");
        // The static playlist must be set before startService, since the intent does not carry it.
        Audio178818_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Puts an expander with the playlist id and stored modes into the manager's static field,
     * passes the resource array ids, and asks the manager to fill and then save the list. The
     * answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.alvolio.suaratokekmp3.Audio178818.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio178818_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio178818/playlist_653313_245788_178818";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio178818_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILES_RES_ID",
                com.alvolio.suaratokekmp3.R.array.Audio178818_track_files);
        serviceIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.TITLES_RES_ID",
                com.alvolio.suaratokekmp3.R.array.Audio178818_track_titles);
        serviceIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.alvolio.suaratokekmp3.R.array.Audio178818_track_descriptions);
        serviceIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.alvolio.suaratokekmp3.R.array.Audio178818_track_types);
        serviceIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME",
                "Audio178818_playlist.json");
        serviceIntent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    /**
     * Fallback when an asset cannot be opened: it shows the info dialog from the item's own
     * fields, without stream information.
     */
    private class ShowTrackInfoRunnable implements Runnable {
        private AudioItem item;

        public ShowTrackInfoRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            removeDialog(3);
            pendingItem = null;
            trackTitle = item.title;
            trackArtist = item.artist;
            trackAlbum = item.album;
            trackYear = item.year;
            trackShoutcast = "";
            trackDescription = item.description;
            showingTrackInfo = true;
            showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item, so the empty progress dialog goes
     * away.
     */
    private class DismissProgressRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(3);
        }
    }

    /**
     * ShoutcastInfo.empty() is compared by identity, so only real results add stream details.
     * Example: item "Radio" with stream title "Live" gives "Radio", two line separators, "Live".
     * The status block lists online state, listeners, peak, maximum and bitrate; artist, album and
     * year are blanked.
     */
    private void setStreamInfo(AudioItem item, ShoutcastInfo info) {
        if( info != null && info != ShoutcastInfo.empty() ) {
            String linesep = System.getProperty("line.separator");
            if( info.getStreamTitle().length() > 0 )
                trackTitle = item.title + linesep + linesep + info.getStreamTitle();
            else
                trackTitle = item.title;
            trackShoutcast = (info.online != 0 ?
                    getString(com.alvolio.suaratokekmp3.R.string.metadata_status_online) : getString(com.alvolio.suaratokekmp3.R.string.metadata_status_offline))
                    + linesep + getString(com.alvolio.suaratokekmp3.R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + linesep + getString(com.alvolio.suaratokekmp3.R.string.metadata_peak_listeners, info.peakListeners)
                    + linesep + getString(com.alvolio.suaratokekmp3.R.string.metadata_max_listeners, info.maxListeners)
                    + linesep + getString(com.alvolio.suaratokekmp3.R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Callable from fetch callbacks: it clears the task fields at once and posts the dialog switch
     * to the main thread, where the info dialog replaces the progress dialog with its scroll reset
     * to 0.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if( handler != null )
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatusHtml(item.uri);
                }
            });
    }

    /**
     * Sets the local index even without a service. Playback needs the adapter's item and a service
     * reference: the playlist is handed over and a play intent with the index is sent. If not
     * connected, the same intent is also used to bind.
     */
    private void playTrackAt(int position) {
        if( playlist != null ) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if( track != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.alvolio.suaratokekmp3.extra.TRACK_INDEX",
                    position);
            startService(serviceIntent);
            // Clearing titleView makes the next updatePlaybackUi rewrite the title for the new
            // track.
            titleView = null;
            if( !serviceConnected ) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; every other mode shows the shuffle
     * drawable in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon =
                (ImageButton)findViewById(com.alvolio.suaratokekmp3.R.id.indicator_shuffle);
        if( shuffleIcon != null ) {
            switch( shuffleMode ) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(com.alvolio.suaratokekmp3.R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(com.alvolio.suaratokekmp3.R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses its own icon, ALL_TRACKS the plain repeat icon in the primary tint, and OFF
     * or any other value the plain icon in the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon =
                (ImageView)findViewById(com.alvolio.suaratokekmp3.R.id.indicator_repeat);
        if( repeatIcon != null ) {
            switch( repeatMode ) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this,
                            com.alvolio.suaratokekmp3.R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(loadPlaylistMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * The local list is shuffled first. The service list is shuffled only when its order differs
     * from the local one, so when both fields hold the same object it is not shuffled a second
     * time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if( playlist != null ) {
            playlist.shuffleMode = playlistMode;
            if( playlistMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = playlistMode;
            if( playlistMode == Playlist.ShuffleMode.SHUFFLE ) {
                if( playlist == null || !servicePlaylist.hasSameOrder(playlist) ) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        // Stored by name so loadPlaylistMode and onPrepareOptionsMenu read the same value.
        SharedPreferences prefs = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if( toastMessage != null && toastMessage.length() > 0 )
            showToast(toastMessage);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores the mode
     * name for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }
        if( playlist != null ) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if( toastMessage != null && toastMessage.length() > 0 )
            showToast(toastMessage);
    }

    /**
     * The adapter is created once and later only pointed at the new playlist; the saved row is
     * scrolled into view.
     */
    private void refreshTrackList() {
        if( recyclerView != null ) {
            if( recyclerView.getAdapter() == null ) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, com.alvolio.suaratokekmp3.R.layout.audio_list_row_audio178818));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if( adapter != null ) adapter.setPlaylist(playlist);
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if( settings != null ) {
                int scrollTo = settings.getInt("listIndex", 0);
                if( layoutManager != null )
                    layoutManager.scrollToPosition(scrollTo);
            }
            // A pending resume starts track 0 only when the service is stopped, or paused on
            // another playlist; the flag is cleared either way.
            if( resumeAfterBind && playlist != null && audioService != null ) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if( audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist) ) {
                    playTrackAt(0);
                }
                resumeAfterBind = false;
            }
        }
    }

    /**
     * -1 derives the primary tint from the toolbar theme's text color; any other value is used as
     * given. The secondary tint is the theme's inactive variant, or equals the primary without a
     * toolbar theme. Transport controls and times take the primary tint, mode indicators the
     * secondary.
     */
    private void applyThemeColors(int newPrimaryColor) {
        int toolbarTheme = 0;
        if( newPrimaryColor == -1 ) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, com.alvolio.suaratokekmp3.R.attr.toolbar_theme);
            if( toolbarTheme != 0 ) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = ThemeUtils.adjustColor(primaryColor);
            }
        }
        else {
            primaryColor = newPrimaryColor;
        }
        secondaryColor = primaryColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, com.alvolio.suaratokekmp3.R.attr.toolbar_theme);
        if( toolbarTheme != 0 ) {
            Context themedContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getInactiveColor(themedContext, primaryColor);
        }
        ImageView icon =
                (ImageView)findViewById(com.alvolio.suaratokekmp3.R.id.play);
        if( icon != null ) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon =
                (ImageView)findViewById(com.alvolio.suaratokekmp3.R.id.pause);
        if( icon != null ) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView =
                (TextView)findViewById(com.alvolio.suaratokekmp3.R.id.track_title);
        if( titleView != null ) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTime =
                (TextView)findViewById(com.alvolio.suaratokekmp3.R.id.time_current);
        if( currentTime != null ) {
            currentTime.setTextColor(primaryColor);
        }
        icon =
                (ImageView)findViewById(com.alvolio.suaratokekmp3.R.id.prev);
        if( icon != null ) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon =
                (ImageView)findViewById(com.alvolio.suaratokekmp3.R.id.next);
        if( icon != null ) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon =
                (ImageView)findViewById(com.alvolio.suaratokekmp3.R.id.indicator_shuffle);
        if( icon != null ) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon =
                (ImageView)findViewById(com.alvolio.suaratokekmp3.R.id.indicator_repeat);
        if( icon != null ) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime =
                (TextView)findViewById(com.alvolio.suaratokekmp3.R.id.time_total);
        if( totalTime != null ) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorToolbar, int primaryColor) {
        if( colorToolbar != -1 ) {
            toolbarColor = colorToolbar;
            LinearLayout layout =
                    (LinearLayout)findViewById(com.alvolio.suaratokekmp3.R.id.music_controls);
            if( layout != null )
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(primaryColor);
    }

    private void showRefreshSpinner() {
        // Without the menu item the request is remembered in refreshSpinning for
        // onCreateOptionsMenu.
        if( refreshItem != null ) {
            MenuItemCompat.setActionView(refreshItem,
                    com.alvolio.suaratokekmp3.R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void hideRefreshSpinner() {
        if( refreshItem != null ) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Re-finds the seek bar and enables it only while the service plays this playlist. Duration
     * sets the maximum, a position of -1 shows 0:00, and a playing service schedules
     * progressUpdater one second later. User drags seek the service.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(com.alvolio.suaratokekmp3.R.id.seekbar);
        if( seekBar != null ) {
            if( audioService != null && isPlayingThisPlaylist() ) {
                seekBar.setEnabled(true);
                if( audioService.hasTrack() ) {
                    seekBar.setMax(audioService.getDuration());
                    if( titleView == null )
                        setTrackTitle(audioService.getTrackTitle());
                    int playbackPosition = audioService.getPosition();
                    if( playbackPosition != -1 ) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTime(TimeFormatter.format(playbackPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if( totalTime != -1 ) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if( fromUser && audioService != null ) {
                            if( isPlayingThisPlaylist() ) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // A service reference is guaranteed in this branch, since isPlayingThisPlaylist
                // requires one.
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        // onStop clears seekBar, so it is looked up again here.
        if( seekBar == null )
            seekBar = (SeekBar)findViewById(com.alvolio.suaratokekmp3.R.id.seekbar);
        if( seekBar != null )
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if( blinkTimer != null )
            blinkTimer.start();
    }

    private void stopBlinking() {
        // The label is made visible again so a blink cannot leave the time hidden.
        if( blinkTimer != null && currentTimeView != null ) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible; pause only when playing this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPauseButton = false;
        if( isPlaying && isPlayingThisPlaylist() ) {
            showPauseButton = true;
        }
        if( playButton == null )
            playButton =
                    (ImageButton)findViewById(com.alvolio.suaratokekmp3.R.id.play);
        if( playButton != null ) {
            if( showPauseButton ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if( pauseButton == null )
            pauseButton =
                    (ImageButton)findViewById(com.alvolio.suaratokekmp3.R.id.pause);
        if( pauseButton != null ) {
            if( showPauseButton ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if( message != null && message.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL; valueOf throws IllegalArgumentException for an
     * unknown stored name. The playlist, service and SEQUENTIAL fallbacks run only when
     * getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if( prefs != null )
            playlistMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        if( playlistMode == null ) {
            if( playlist != null )
                playlistMode = playlist.shuffleMode;
            else if( audioService != null )
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Same lookup as loadPlaylistMode with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if( prefs != null )
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        if( repeatMode == null ) {
            if( playlist != null )
                repeatMode = playlist.repeatMode;
            else if( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void setTotalTime(String totalTime) {
        if( totalTimeView == null ) {
            totalTimeView =
                    (TextView)findViewById(com.alvolio.suaratokekmp3.R.id.time_total);
        }
        if( totalTimeView != null ) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if( currentTimeView == null ) {
            currentTimeView =
                    (TextView)findViewById(com.alvolio.suaratokekmp3.R.id.time_current);
        }
        if( currentTimeView != null ) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String newStatusText) {
        // statusText is recorded even when no title view exists, so the text survives into the
        // saved state.
        statusText = newStatusText;
        if( titleView == null ) {
            titleView =
                    (TextView)findViewById(com.alvolio.suaratokekmp3.R.id.track_title);
        }
        if( titleView != null ) {
            titleView.setText(newStatusText);
        }
    }

    /**
     * Updates the seek bar and elapsed time, then reposts itself every second while the service
     * plays; it ends once playback stops or the seek bar reference is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if( audioService != null && seekBar != null ) {
                int playbackPosition = audioService.getPosition();
                if( playbackPosition != -1 ) {
                    seekBar.setProgress(playbackPosition);
                    setCurrentTime(TimeFormatter.format(playbackPosition));
                }
                else {
                    seekBar.setProgress(playbackPosition);
                    setCurrentTime("0:00");
                }
                if( audioService.isPlaying() )
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if( currentTimeView != null ) {
                // Each tick flips the label between visible and invisible.
                if( blinkOn ) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indices are ignored.
        if( trackIndex >= 0 ) {
            playTrackAt(trackIndex);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Item ids are the track index and group ids the action, matching onContextItemSelected.
        // Ringtone is offered only on telephony devices.
        if( playlist != null && playlist.isValidIndex(trackIndex) ) {
            AudioItem track = playlist.getItem(trackIndex);
            if( track != null ) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6,
                        trackIndex, 0, com.alvolio.suaratokekmp3.R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(com.alvolio.suaratokekmp3.R.string.audio_context_menu_title);
            if( ringtoneEnabled && isCellularPhone() ) {
                contextMenu.add(1,
                        trackIndex, 0, com.alvolio.suaratokekmp3.R.string.audio_context_menu_ringtone);
            }
            if( notificationEnabled ) {
                contextMenu.add(2,
                        trackIndex, 0, com.alvolio.suaratokekmp3.R.string.audio_context_menu_notification_sound);
            }
            if( alarmEnabled ) {
                contextMenu.add(3,
                        trackIndex, 0, com.alvolio.suaratokekmp3.R.string.audio_context_menu_alarm_sound);
            }
            if( shareEnabled ) {
                contextMenu.add(4,
                        trackIndex, 0, com.alvolio.suaratokekmp3.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs in the background after the cache service connects, aligning cache entries with the
     * playlist and player state; it returns true when any entry changed.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if( playlist != null && cacheService != null ) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // With a service, the track it is playing from this list is found by isSameTrack;
                // for another list an empty item is compared, which matches no track.
                if( audioService != null ) {
                    boolean isServiceActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isServiceActivePlaylist ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = playlist.size();
                    for( int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++ ) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if( track != null ) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if( cacheService.containsItem(uri) ) {
                                CacheItem item = cacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is off or the cached
                                // file is missing.
                                if( item.downloaded && !(cacheEnabled && isCachedFileAvailable(uri)) ) {
                                    cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = item.status;
                                // Queued entries are downloaded again when automatic download is
                                // allowed.
                                if( downloadAllowed && status == CacheItem.Status.QUEUED ) {
                                    if( track.isDownloadable() && !track.type.isLive() ) {
                                        cacheService.downloadFile(track.uri, false, false);
                                    }
                                }
                                else if( ( status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING ) &&
                                        ( !isServiceActivePlaylist ||
                                                !isCurrentTrack ) ) {
                                    cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused.
                            if( isServiceActivePlaylist && isCurrentTrack ) {
                                if( audioService.isPlaying() ) {
                                    if( audioService.isStreaming() ) {
                                        cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if( audioService.isPaused() ) {
                                    cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are checked.
                    int trackCount = playlist.size();
                    for( int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++ ) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if( track != null ) {
                            String uri = track.uri;
                            if( cacheService.containsItem(uri) && cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && isCachedFileAvailable(uri)) ) {
                                cacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only for an uncancelled run that changed something.
            if( !isCancelled() && result && recyclerView != null ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts on the controls, but only while the service plays this activity's
     * playlist; every other broadcast is ignored.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( isPlayingThisPlaylist() ) {
                if( "com.alvolio.suaratokekmp3.broadcast.STATE_CHANGED".equals(action) ) {
                    String state = intent.getStringExtra(
                            "com.alvolio.suaratokekmp3.extra.STATE");
                    intent.getIntExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);
                    // The state extra is parsed by name. Preparing shows the title, pause button
                    // and 0:00.
                    switch( AudioService.PlaybackState.valueOf(state) ) {
                        case Preparing:
                            if( audioService != null )
                                setTrackTitle(audioService.getTrackTitle());
                            updatePlayButtons(true);
                            stopBlinking();
                            if( seekBar != null )
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // A stop resets the time and clears the title unless it already shows
                            // the no_track placeholder.
                            resetSeekBar();
                            updatePlayButtons(false);
                            stopBlinking();
                            if( statusText != null
                                    && !statusText.equals(getString(com.alvolio.suaratokekmp3.R.string.no_track)) )
                                setTrackTitle("");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list redraws after each state change so rows show the current track's
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) adapter.notifyDataSetChanged();
                }
                else if( "com.alvolio.suaratokekmp3.broadcast.POSITION_CHANGED".equals(action) ) {
                    if( seekBar != null ) {
                        int seekPosition = intent.getIntExtra(
                                "com.alvolio.suaratokekmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if( "com.alvolio.suaratokekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                    String text = intent.getStringExtra(
                            "com.alvolio.suaratokekmp3.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder; other text is blanked while the
                    // service is stopped, unless the title already shows the placeholder.
                    if( text == null || text.length() == 0 ) {
                        text = getString(com.alvolio.suaratokekmp3.R.string.no_track);
                    }
                    else {
                        if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(com.alvolio.suaratokekmp3.R.string.no_track)) )
                            text = "";
                    }
                    setTrackTitle(text);
                }
                else if( "com.alvolio.suaratokekmp3.broadcast.TRACK_CHANGED".equals(action) ) {
                }
                else if( "com.alvolio.suaratokekmp3.broadcast.ERROR".equals(action) ) {
                    String errorMessage = intent.getStringExtra(
                            "com.alvolio.suaratokekmp3.extra.ERROR_MESSAGE");
                    // Error messages replace the track title.
                    if( errorMessage != null )
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the local one and is
     * reconciled with the service, a missing file triggers an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.alvolio.suaratokekmp3.Audio178818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before the list is replaced: true when the service has no list or holds
                // the same playlist as the old local one, false without a service.
                boolean isCurrentPlaylist = audioService != null ?
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist) : false;
                Playlist pl = null;
                // Stored modes override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                // The manager passes the loaded playlist through a static field, not through the
                // intent. A null here leaves the current list and the UI untouched.
                if( (pl = Audio178818_PlaylistManager.getCurrentPlaylist()) != null ) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // The freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if( isCurrentPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused service on this list resumes the blinking time.
                    if( audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused ) {
                        startBlinking();
                    }
                }
            }
            else if( "com.alvolio.suaratokekmp3.Audio178818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No saved file usable, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if( "com.alvolio.suaratokekmp3.Audio178818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same steps as a load but without saving, since the expand request asked the
                // manager to save; the spinner is hidden even when no playlist came back.
                boolean isCurrentPlaylist = audioService != null ?
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist) : false;
                Playlist pl = null;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                if( (pl = Audio178818_PlaylistManager.getCurrentPlaylist()) != null ) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if( isCurrentPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if( "com.alvolio.suaratokekmp3.Audio178818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            }
            else if( "com.alvolio.suaratokekmp3.Audio178818.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String playlistStatus = intent.getStringExtra(
                        "com.alvolio.suaratokekmp3.PlaylistManager.extra.STATUS");
                if( playlistStatus != null ) {
                    // Only ERROR_EXPANDING stops the spinner; other statuses are ignored.
                    switch( PlaylistStatus.valueOf(playlistStatus) ) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService outcomes; neither the success nor the error action changes the
     * UI.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if( "com.alvolio.suaratokekmp3.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for messages; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch( ringtoneType ) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(com.alvolio.suaratokekmp3.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(com.alvolio.suaratokekmp3.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(com.alvolio.suaratokekmp3.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return ringtoneTypeName;
    }
}
