/*
 * Shows a fixed list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and long-press actions on each track: set as ringtone, notification or alarm sound,
 * share, show track info, and cache download actions. The playlist is built directly from resource
 * arrays, or, when Playlist.isExpandable says so, requested from Audio178822_PlaylistManager and
 * picked up by PlaylistManagerReceiver when it broadcasts the result. onStart binds AudioService
 * and AudioCacheService and registers three receivers, and onStop undoes all of it, so the service
 * fields can be null at any time between. The activity's playlist and the service's playlist are
 * reconciled with isSameAs in the connection callback, in syncPlaylistToService and in the
 * receivers, and most controls act on the service only while isPlayingCurrentPlaylist holds.
 * Shuffle and repeat modes are stored in shared preferences, and those stored values take
 * precedence over the playlist's and the service's own modes.
 */
package com.alvolio.suaratokekmp3;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v7.app.AlertDialog;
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

import com.alvolio.suaratokekmp3.AudioService.PlaybackState;
import com.alvolio.suaratokekmp3.CacheItem.Status;
import com.alvolio.suaratokekmp3.Playlist.AdvanceReason;
import com.alvolio.suaratokekmp3.Playlist.ExpandPolicy;
import com.alvolio.suaratokekmp3.Playlist.RepeatMode;
import com.alvolio.suaratokekmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

// Shows a list of audio items.
public class Audio178822 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnTrackClickListener,
               PlaylistAdapter.OnTrackContextListener
{
    private static boolean firstLoad = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Set only by onToolbarSwatchReady when it receives a real colour (not -1), and then used as
     * the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * serviceBound turns true only inside onServiceConnected, while serviceBindRequested is set
     * just before bindService; together they keep onStart and playTrackAt from binding a second
     * time while a connection is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Holds the return value of bindService, so it is true as soon as the bind request is
     * accepted, before onServiceConnected has set cacheService; code must still null-check
     * cacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created on every cache service connection and cancelled in onStop; it reaches the activity
     * through its own activity field rather than through the outer instance.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Dialog 2's inflated content view, created in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * These track info fields are what dialog 2 displays; onSaveInstanceState writes each of them
     * and onCreate reads them back, so the dialog can be rebuilt after recreation with the same
     * text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3. A non-null value in the saved state makes
     * onCreate treat track info as requested, which sets the playlist load's maximum age to 0.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because onFileReady writes it before posting to the handler, while isNewTrackInfo
     * reads it on the main thread; a live stream whose uri equals this value skips the metadata
     * fetch.
     */
    volatile String lastBadStreamUri;

    /**
     * Decides whether the playlist goes through the playlist manager: it enables the refresh
     * action, saving in onStop and reloading in onRestart. It is restored from the saved state and
     * recomputed in onCreate whenever no load or expansion is running.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next chance to play (service connection or refreshPlaylistView with a bound
     * service) starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean playbackStartPending;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    private boolean retainingConfig;

    /**
     * Receives the AudioService instance through the shared ServiceBinder and then aligns the
     * service's playlist with this activity's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // The order matters: audioService and serviceBound are set first because updateSeekBar and
        // isPlayingCurrentPlaylist read them. The seek bar is refreshed, and the elapsed time
        // starts blinking if the service is already paused.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getState() == PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Three cases. If the service has no playlist or an empty one, it is handed ours with
            // autoplay off. If it holds the same list, the activity adopts the service's instance
            // so both share one current index and playback state, and the adapter is pointed at
            // it. If it holds a different list, the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A start that was requested before the service existed is carried out here, once
                // the playlist has been handed over.
                if (playbackStartPending) {
                    playTrackAt(0);
                    playbackStartPending = false;
                }
            }

            // Indicators are redrawn from the stored modes, because the service may have come up
            // with its own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection, asks the cache service to load its records from Audio178822_cache.dat and
     * then starts CacheSyncTask. The task reads activity.cacheService, so it has to be started
     * after that field is set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestLoad("Audio178822_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio178822.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheServiceBound is cleared so that the next onStart binds again.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    private AudioCacheStore cacheLoader;
    /**
     * Replaced in every onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each tick of the blinker flips blinkVisible and applies the previous value, so the
     * elapsed-time view alternates between visible and invisible; stopping code elsewhere forces
     * it back to VISIBLE.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    /**
     * Both start as 0xdfffffff until setPlaylistColors replaces them. primaryColor tints active
     * controls and text; secondaryColor tints inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private boolean blinkVisible = false;
    /**
     * These flags are read by onCreateTrackContextMenu, onContextItemSelected and
     * onCreateOptionsMenu. Nothing in the shown code changes them from true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists. It is saved
     * with the instance state and compared against R.string.no_track by the receiver.
     */
    private String statusText;

    /**
     * Polls the service position once a second. It stops by itself when the service is null or no
     * longer playing, and updateSeekBar or a Playing broadcast starts it again. A position of -1
     * is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Only update while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; task callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Resolved once in onCreate through AppUtils.getThemeResId and then passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int labelId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Records a loading indicator that was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows it once the menu is built. The value survives recreation through
     * the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * restored from the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Looks up the seek bar on every call, because onStop clears the field. The bar is enabled and
     * filled only when the service plays this activity's playlist. With a track loaded, max is set
     * to the duration, progress and the two time labels are set, and polling starts while playing.
     * Without a track the progress is set to 0. A new change listener is installed on each call.
     */
    private void updateSeekBar()
    {
        int position;
        int duration;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // trackTitleView is null only before its first lookup or after playTrackAt and
                    // onStop have cleared it, so the title is re-read from the service exactly
                    // then and not on every refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Only update while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Programmatic setProgress calls from the poller and the receiver arrive
                        // with fromUser false and are ignored here, so they never feed back into
                        // seekTo.
                        if (!fromUser || audioService == null) {
                            return;
                        }

                        // When the service is on another playlist, a drag only moves the bar and
                        // its label and does not seek anything.
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // audioService is non-null here because isPlayingCurrentPlaylist was checked
                // above.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Finds the view lazily and keeps it; unlike seekBar and trackTitleView, onStop does not clear
     * this field.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * statusText is stored before the view check, so the text reaches onSaveInstanceState even
     * when the layout has no title view.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A single Toast is reused, so a quick second message replaces the text of the one on screen
     * instead of queuing another; null or empty messages are dropped.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button already shows and only tints it primaryColor;
     * SEQUENTIAL and any other value reload the shuffle icon and tint it secondaryColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        Drawable shuffleDrawable = null;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleIndicator.setImageDrawable(shuffleDrawable);
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleIndicator.setImageDrawable(shuffleDrawable);
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, and then to the
     * service's playlist. Then it redraws the indicator, stores the mode and shows the optional
     * message.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when hasSameOrder reports a different order
            // from the list just shuffled; when both fields hold the same Playlist, this prevents
            // shuffling it twice.
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The name stored under PLAYLIST_MODE is what getShuffleMode reads first, so menus and
        // indicators follow it even across restarts.
        SharedPreferences sharedPreferences = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in secondaryColor, ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS shows the plain icon; the last two end up tinted
     * primaryColor.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        Drawable repeatDrawable = null;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatIndicator.setImageDrawable(repeatDrawable);
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                repeatIndicator.setImageDrawable(repeatDrawable);
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatIndicator.setImageDrawable(repeatDrawable);
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatIndicator.setImageDrawable(repeatDrawable);
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service is updated through its setter and the activity's playlist through its field. The
     * mode name stored under REPEAT_MODE is what getRepeatMode returns from then on.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the label for one of the three RingtoneManager types used in toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type)
    {
        String label;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Both buttons share one click listener, so that listener tells them apart through the which
     * argument; the cancel listener covers dismissal by back press or by touching outside the
     * dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener
    )
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(onClickListener)
            .setNegativeButton(onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();

        dialog.show();
    }

    /**
     * pendingRequestCode holds the requested action (1 ringtone, 2 notification sound, 3 alarm
     * sound) and pendingTrackIndex the track, across the permission dialogs; -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the action first so every later callback can find it. Without WRITE_EXTERNAL_STORAGE
     * it asks for it, after a rationale dialog when the platform advises one, and uses requestCode
     * as the permission request code so onRequestPermissionsResult can map 1 to 3 back to a type.
     * With the permission granted, request 2 for track 5 calls setAsRingtone(5, TYPE_NOTIFICATION)
     * at once and clears the pending values.
     */
    private void applyWithStoragePermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals requestCode here, because only
                                // the dialog's own callbacks could have changed it.
                                ActivityCompat.requestPermissions(Audio178822.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }},
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
            switch (requestCode) {
            // An unknown code falls through and only the pending values below are cleared.
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * From API 23 (M) changing system sound settings needs the separate write-settings grant; on
     * older releases this always returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Asks the playlist manager to load Audio178822_playlist.json, passing maxAge in milliseconds:
     * onCreate passes 0 while track info is wanted and one day otherwise. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.action.LOAD",
                null, this, Audio178822_PlaylistManager.class);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", "Audio178822_playlist.json");
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the manager a playlist with this activity's id, the stored modes and its class name
     * but no tracks, since addTracks is not called here, plus the four resource array ids to build
     * from. It asks for the result to be saved to the JSON file and shows the loading indicator
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio178822_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio178822/playlist_653313_245788_178822";
        builder.expandPolicy = ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio178822_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio178822_track_files);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio178822_track_titles);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio178822_track_descriptions);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio178822_track_types);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", "Audio178822_playlist.json");
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showLoadingIndicator();
    }

    /**
     * The playlist index is set before the adapter check, so for an index with no adapter item the
     * index still moves but nothing plays. Otherwise the service gets this playlist with autoplay
     * off and a play intent carrying TRACK_INDEX. The title view is cleared so that updateSeekBar
     * re-reads the title, and an unbound service is bound using that same intent.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.alvolio.suaratokekmp3.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Refuses, with a long toast, when external storage is not mounted, when the item is a live
     * stream, or when the type is ringtone and isCellularPhone() is false. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            // An out-of-range index and a null item both lead to the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(itemIndex) ?
                             playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG)
                         .show();
                }
                else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                         .show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as a phone. On a device reporting PHONE_TYPE_NONE the ringtone entry
     * is hidden and setAsRingtone refuses the ringtone type.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    /**
     * When both buttons are found, exactly one is visible: pause only while the service plays and
     * is on this playlist, and play in every other case, including when another playlist is
     * playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isTracking = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isTracking) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isTracking) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks only which list the service holds and not the playback state, so it is also true when
     * the service is paused or stopped on this playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The path comes from cacheService.getItemPath; the result is false without a bound cache
     * service or for a null or empty uri.
     */
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * A negative position is ignored; any other position goes to playTrackAt, which checks it
     * against the adapter.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Adds items to the long-press context menu of a track.
     *
     * @param menu
     * @param itemPosition
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemPosition)
    {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The group id encodes the action and the item id carries the track position;
                // onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2
                // notification sound, 3 alarm sound and 4 share. Track info is added only when the
                // item is non-null.
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs isCellularPhone() as well as the menu flag.
            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Makes this activity's playlist the manager's current playlist and asks it to write
     * Audio178822_playlist.json; used by onStop and after a load.
     */
    private void savePlaylistToService()
    {
        Intent intent = new Intent("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.action.SAVE",
                null, this, Audio178822_PlaylistManager.class);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", "Audio178822_playlist.json");
        Audio178822_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Moves the service to toPlaylist while keeping its current track. If the service's list
     * matches ours, only the playback state is copied. If it is a different list that is not the
     * same as toPlaylist, the method returns without touching the service. Otherwise the service's
     * index is kept when it still points at its current item; if not, the item is looked up by
     * equality, then by uri. Example: service index 3 holds another item, and the current item is
     * found by uri at 5, so toPlaylist's index becomes 5.
     */
    private void syncPlaylistToService(Playlist toPlaylist)
    {
        if (this.audioService != null && toPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(toPlaylist)) {
                        return;
                    }

                    int serviceTrackIndex = servicePlaylist.currentIndex();

                    if (serviceTrackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(serviceTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceTrackIndex = toPlaylist.indexOf(currentItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = toPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // No current track in the service.
                            serviceTrackIndex = -1;
                        }
                    }
                    // -1 or an index outside toPlaylist leaves toPlaylist's own current index as
                    // it was.
                    if (toPlaylist.isValidIndex(serviceTrackIndex)) {
                        toPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                toPlaylist.playbackState = this.audioService.getState();
            }
            // When the service has no playlist, this is reached without any index or state
            // copying.
            this.audioService.setPlaylist(toPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Saves the list scroll position and the playback state.
     */
    private void savePlaylistState()
    {
        int listIndex;

        if (this.layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example an empty list, and is stored as
            // 0.
            if (listIndex == -1)
                listIndex = 0;

            // getPreferences uses this activity's private file, which is separate from the shared
            // file that holds the shuffle and repeat modes; refreshPlaylistView reads listIndex
            // back from it.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * A defaultColor of -1 means take the text colour of the toolbar theme; if no theme is found,
     * primaryColor keeps its previous value (initially 0xdfffffff). secondaryColor starts equal to
     * primaryColor and becomes the theme's inactive variant of it when a theme exists. Play,
     * pause, previous, next, title and time views then get primaryColor, and the two mode
     * indicators get secondaryColor.
     */
    private void setPlaylistColors(int defaultColor)
    {
        if (defaultColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context context = ThemeUtils.createThemedContext(this, themeId);
                primaryColor = ThemeUtils.getTextColor(context);
            }
        }else{
            primaryColor = defaultColor;
        }
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context context = ThemeUtils.createThemedContext(this, themeId);
            secondaryColor = ThemeUtils.getInactiveColor(context, primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView playlistModeImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playlistModeImage != null) {
            playlistModeImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatModeImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeImage != null) {
            repeatModeImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The reachability result comes from the static checker shared by all instances.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present, the pending action goes on to
     * the storage permission step; otherwise the pending values are dropped. super always receives
     * the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 = return from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play hands the service this playlist and asks it to play the playlist's current index (0
     * without a playlist). Pause and stop are sent whenever a service is bound.
     */
    @Override
    public void onClick(final View view)
    {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio178822.this, audioService.getClass());
                int index = (playlist != null) ? playlist.currentIndex() : 0;
                intent.putExtra("com.alvolio.suaratokekmp3.extra.TRACK_INDEX", index);
                intent.putExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next are sent to the service only when it is on this playlist;
            // otherwise they just move this playlist's current index and redraw the rows, without
            // playing anything.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
            // playlist's field.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves one step around the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF and
            // shows a toast naming the new mode.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores the saved state and then
     * chooses where the playlist comes from. When the manager is idle, an expandable list is
     * loaded through the manager and any other list is built at once from the resource arrays.
     * When the manager is busy, the playlist is left to PlaylistManagerReceiver, and the loading
     * indicator is shown if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean showTrackInfo = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio178822_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of replacing it with an
            // inflated id.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is dereferenced without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelId == -1) {
            labelId = AppUtils.getThemeResId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the key
            // LastBad7Html used for lastBadStreamUri.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also puts statusText back into the view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        playbackStartPending = false;

        if (!Audio178822_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio178822_track_types,
                    R.array.Audio178822_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;

                // showTrackInfo is true when a fetch was in progress at save time; in that case,
                // or while dialog 2 was showing, the load gets a maximum age of 0 instead of one
                // day.
                if (showingTrackInfo || showTrackInfo) {
                    maxAge = 0;
                }
                else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable case: the list is built synchronously from the four resource
                // arrays with the stored modes, and no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio178822/playlist_653313_245788_178822";
                expander = expander.addTracks(this,
                        R.array.Audio178822_track_files,
                        R.array.Audio178822_track_titles,
                        R.array.Audio178822_track_descriptions,
                        R.array.Audio178822_track_types
                );
                expander.expandPolicy = ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On recreation the saved playlistExpandable is kept; it is recomputed only on a fresh
            // start, and needRefreshAction follows it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio178822_track_types,
                        R.array.Audio178822_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio178822_PlaylistManager.isExpanding(this)) {
                showLoadingIndicator();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes setPlaylistColors use the toolbar theme; onToolbarSwatchReady may later
        // recolour the controls.
        setPlaylistColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so refreshPlaylistView can scroll back to it
     * after a reload or recreation.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows a progress spinner while the info is fetched.
     * Every way of closing dialog 2 clears showingTrackInfo, so it is not reopened after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Dialog ids: 2 = track info, 3 = getting track info
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .a()
                .setView(trackInfoView)
                .setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels the fetch and removes the dialog, so the next
            // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch. Nothing is
            // done when no task is set.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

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

    /**
     * For dialog 2, each section (artist, album, year, stream info, description) has a heading, a
     * divider line and a text view, and all three are shown only when that text is non-empty;
     * otherwise all three are GONE. A missing title shows R.string.track_has_no_title instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && this.trackInfoView != null) {
                TextView titleText;
                View artistHeading;
                View artistLine;
                TextView artistText;
                View albumHeading;
                View albumLine;
                TextView albumText;
                View yearHeading;
                View yearLine;
                TextView yearText;
                View descHeading;
                View descLine;
                TextView descText;
                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastText;

                titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);                     }
                }
                albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                albumLine = this.trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);                     }
                }
                yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                yearLine = this.trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);                     }
                }
                shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);                     }
                }
                descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                descLine = this.trackInfoView.findViewById(R.id.description_line);
                descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(this.trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the saved scroll offset is applied after the dialog
                            // content has been laid out; at this point the ScrollView does not yet
                            // know its content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);                     }
                }
            }
        }
        else if (id == 3) {
            // The fetch starts here, in onPrepareDialog, so it runs each time dialog 3 is shown,
            // including after recreation with a saved pendingTrackInfoItem.
            AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream whose uri equals lastBadStreamUri skips the fetch: with
                    // lastBadStreamUri "x", tapping info on a stream with uri "x" goes straight to
                    // a dialog showing only the title and description.
                    if (this.isNewTrackInfo(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.TrackCallback()
                        {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
                            {
                                if (shoutcastInfo != null) showTrackInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onFileReady(String uri, int code)
                            {
                                // Only a negative code is treated as failure; 0 and above return
                                // here and leave the result to onShoutcastInfo. A failed uri is
                                // recorded as bad before the handler post.
                                if (code >= 0) return;
                                lastBadStreamUri = uri;
                                if (handler != null) {
                                    final AudioItem callItem = item;

                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            trackInfoTask = null;
                                            pendingTrackInfoItem = null;

                                            removeDialog(3);

                                            // No message appears when callItem's uri equals the
                                            // lastBadStreamUri value just stored.
                                            if (callItem != null && isNewTrackInfo(callItem.uri))
                                            {
                                                String message = getString(R.string.track_info_not_available);
                                                String title = callItem.title;

                                                if (title != null && title.length() > 0) {
                                                    message = title + "\n\n" + message;
                                                }

                                                new AlertDialog.Builder(Audio178822.this)
                                                        .a()
                                                        .setMessage(message)
                                                        .setPositiveButton(android.R.string.ok, null)
                                                        .create().show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoListener callback = new Audio178822_TrackInfoCallback(this, item);

                    // Asset tracks are read from an asset file descriptor and other tracks by uri;
                    // both report to Audio178822_TrackInfoCallback for this item.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            // A non-empty folder is prefixed: folder "tracks" and uri "a.mp3" open
                            // "tracks/a.mp3", while a null or empty folder opens the uri as given.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        new AlertDialog.Builder(Audio178822.this)
                                                .a()
                                                .setMessage(getString(R.string.track_info_not_available))
                                                .setPositiveButton(android.R.string.ok, null)
                                                .create().show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileTrackInfoTask task = new FileTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // No pending item, for example after a cancel, gives an error dialog instead of a
                // fetch.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);

                            new AlertDialog.Builder(Audio178822.this)
                                    .a()
                                    .setMessage(getString(R.string.error_could_not_get_selected_item))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create().show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * is prepared; any unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called from the fetch callbacks. The task and pending fields are cleared at once so a later
     * cancel or save does not see a finished fetch. The dialog work is posted to the handler:
     * remove the spinner, fill the fields, reset the scroll to the top and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    fillTrackInfo(item, shoutcastInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }


    /**
     * A ShoutcastInfo other than the shared empty instance (compared by identity) adds its stream
     * title two line separators under the item title, for example "Radio", blank line, "Morning
     * show". It also builds a block of status, listeners, peak, maximum and bitrate lines, where
     * only the last line has no trailing separator. Artist, album and year are always emptied
     * here, so dialog 2 hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        String separator = System.getProperty("line.separator");

        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String streamName = shoutcastInfo.getStreamTitle();

            if (streamName.length() > 0) {
                trackInfoTitle = item.title + separator + separator + streamName;
            }
            else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = "";

            // Any non-zero online value counts as online.
            String status = (shoutcastInfo.online != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            trackInfoShoutcast += status + separator;

            String currentListeners = getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners);
            trackInfoShoutcast += currentListeners + separator;

            String peakListeners = getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners);
            trackInfoShoutcast += peakListeners + separator;

            String maxListeners = getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners);
            trackInfoShoutcast += maxListeners + separator;

            String bitrate = getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);
            trackInfoShoutcast += bitrate;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewTrackInfo(String uri)
    {
        // True for any non-null uri except one equal to lastBadStreamUri.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent;
        String shareText = "";
        AudioItem item = null;

        // The item id is the track position set by onCreateTrackContextMenu; -1 means the item did
        // not come from that menu and goes to super.
        int itemPosition = menuItem.getItemId();
        if (itemPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
        case 1:
            // Ringtone
            if (ringtoneMenuEnabled) {
                // Each set-as action first needs the write-settings grant and then the storage
                // permission. Example: choosing alarm on track 4 calls
                // applyWithStoragePermission(3, 4) when settings are writable and
                // requestWriteSettingsPermission(3, 4) otherwise.
                if (canWriteSettings()) {
                    applyWithStoragePermission(1, itemPosition);
                }
                else {
                    requestWriteSettingsPermission(1, itemPosition);
                }
            }
            break;
        case 2:
            // Notification sound
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    applyWithStoragePermission(2, itemPosition);
                }
                else {
                    requestWriteSettingsPermission(2, itemPosition);
                }
            }
            break;
        case 3:
            // Alarm sound
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    applyWithStoragePermission(3, itemPosition);
                }
                else {
                    requestWriteSettingsPermission(3, itemPosition);
                }
            }
            break;
        case 4:
            // Share
            if (shareMenuEnabled) {
                if (playlist != null) {
                    item = playlist.getItem(itemPosition);
                    if (item != null) {
                        shareText = formatNowPlaying(item);
                        // An empty result falls back to the listening-to text with the app name.
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppUtils.getAppName(this, labelId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                        intent = null;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    intent = null;
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 14:
        case 15:
            // Play
            playTrackAt(itemPosition);
            break;
        // Stop, pause and cache reset act only when the service holds this same list and the
        // position is playable; startIndex and autoplay are reset first in each case.
        case 17:
            // Stop
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist) && playlist.isPlayable(itemPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 16:
            // Pause
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist) && playlist.isPlayable(itemPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 18:
            // Reset cache
            if (audioService != null && playlist != null) {
                // The cached size is set to 0 either way; seeking to 0 happens only when the
                // service is on this list. The rows are redrawn only when a reset actually
                // happened.
                boolean itemCached = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist) && playlist.isPlayable(itemPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        String uri = playlist.uriAt(itemPosition);
                        cacheService.setItemSize(uri, 0);
                    }
                    itemCached = true;
                }
                else if (cacheService != null) {
                    String uri = playlist.uriAt(itemPosition);
                    cacheService.setItemSize(uri, 0);
                    itemCached = true;
                }
                if (itemCached) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 11:
            // Download and play
            if (playlist != null) {
                item = playlist.getItem(itemPosition);
                // Downloads need a downloadable, non-live item. A bound cache service is called
                // directly; otherwise a DOWNLOAD intent starts the service with the same uri and
                // autoplay flag (true for group 11, false for 12).
                if (item != null && item.isDownloadable() && !item.type.isLive()) {
                    boolean autoplay = true;

                    if (cacheService != null) {
                        cacheService.downloadFile(item.uri, false, true);
                    }
                    else {
                        intent = new Intent("com.alvolio.suaratokekmp3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", item.uri);
                        intent.putExtra("com.alvolio.suaratokekmp3.extra.AUTOPLAY", autoplay);
                        startService(intent);
                    }
                }
            }
            break;
        case 12:
            // Download only
            if (playlist != null) {
                item = playlist.getItem(itemPosition);
                if (item != null && item.isDownloadable() && !item.type.isLive()) {
                    boolean autoplay = false;

                    if (cacheService != null) {
                        cacheService.downloadFile(item.uri, false, false);
                    }
                    else {
                        intent = new Intent("com.alvolio.suaratokekmp3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", item.uri);
                        intent.putExtra("com.alvolio.suaratokekmp3.extra.AUTOPLAY", autoplay);
                        startService(intent);
                    }
                }
            }
            break;
        case 13:
            // Cancel download
            if (playlist != null && cacheService != null) {
                // Cancelling needs the bound cache service, because no intent fallback exists for
                // it.
                item = playlist.getItem(itemPosition);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
            }
            break;
        case 19:
            // Delete download
            if (playlist != null) {
                item = playlist.getItem(itemPosition);
                if (item != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(item.uri);
                    }
                    else {
                        intent = new Intent("com.alvolio.suaratokekmp3.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
            break;
        case 6:
            // Track info
            if (playlist != null) {
                item = playlist.getItem(itemPosition);
                if (item != null) {
                    item.type.isLive();
                    // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                    // pendingTrackInfoItem.
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }

        // Every listed group reports the item as handled, even when a precondition stopped the
        // action.
        return true;
    }

    /**
     * Stores the pending action, then asks the user. Accepting opens the system write-settings
     * screen for this package with request code 50, which onActivityResult continues; declining or
     * cancelling drops the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.alvolio.suaratokekmp3"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }},
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Codes 1 to 3 are the requestCode values passed by applyWithStoragePermission, so each maps
     * back to its ringtone type and applies it to pendingTrackIndex when the first result is
     * granted. The pending values are cleared in every branch, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The track-info scroll offset is captured only while dialog 2 is showing; otherwise the last
     * stored value is kept. Every key written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int value = scrollView.getScrollY();
                trackInfoScrollY = value;
                outState.putInt("TrackInfoScrollY", value);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Creates the adapter once, with this activity as context and as both listeners, and
     * afterwards only swaps its playlist so the list keeps its state. It then scrolls to the
     * position saved by savePlaylistState, or 0 when none is stored.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                final RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        this.playlist,
                        R.layout.audio_list_row_audio178822);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start plays track 0 when the service is stopped, or when it is paused on
            // another list. The flag stays set when the playlist or the service is missing, so
            // onServiceConnected can act on it later.
            if (playbackStartPending) {
                if (playlist != null && audioService != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(0);
                    }
                    playbackStartPending = false;
                }
            }
        }
    }

    /**
     * The stored preference wins and defaults to SEQUENTIAL when the key is absent; the playlist,
     * the service and the SEQUENTIAL default are used only if no preferences object is returned. A
     * stored name must match a ShuffleMode constant, since Enum.valueOf throws
     * IllegalArgumentException otherwise.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            String value = sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, with the REPEAT_MODE key and OFF as the default.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            String value = sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * With a title, available details are added in brackets in the order artist, album, year:
     * title "Song", artist "Ann" and year "2001" give "Song (Ann, 2001)", and only album "Live"
     * gives "Song (Live)". A web-URL item also gets its uri appended after a space. Without a
     * title the uri alone is used. The text is then wrapped by R.string.listening_to.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String nowPlaying = "";
        String title = "";
        boolean haveAlbum = false;
        boolean havePerformer = false;
        boolean haveYear = false;

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String performer = item.artist;
                String album = item.album;
                String year = item.year;

                haveAlbum = album != null && album.length() > 0;
                havePerformer = performer != null && performer.length() > 0;
                haveYear = year != null && year.length() > 0;

                if (havePerformer || haveAlbum || haveYear) {
                    nowPlaying = title + " (";
                    if (havePerformer) {
                        nowPlaying += performer;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            nowPlaying += album;
                            if (haveYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (item.isWebUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Binds both services and registers three receivers, each only when not already bound or
     * registered, so a repeated onStart does not bind or register twice. updateSeekBar runs last,
     * usually before the connection arrives, so the bar starts disabled until onServiceConnected
     * refreshes it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioServiceIntent = new Intent("com.alvolio.suaratokekmp3.audio.action.START", null,
                    this, AudioService.class);
            audioServiceIntent.putExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The bind result is stored directly, so a failed bind leaves the flag false and
            // onStart tries again next time.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvolio.suaratokekmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.alvolio.suaratokekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alvolio.suaratokekmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.alvolio.suaratokekmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.alvolio.suaratokekmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alvolio.suaratokekmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved through the manager unless it is already saving or
        // expanding, in which case that operation writes the file itself.
        if (playlistExpandable) {
            // Save only if the playlist manager is not saving or expanding already.
            if (!Audio178822_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToService();
            }
        }

        // Cancelling stops the sync loop at its next isCancelled check and suppresses the redraw
        // in onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so that the next updateSeekBar and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;

        hideLoadingIndicator();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running fetch is cancelled so its callbacks find no pending item.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown on the bar with its icon;
        // otherwise it is removed from the menu.
        if (this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. An indicator requested before
        // the menu existed is shown now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showLoadingIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Before the menu exists, refreshMenuItem is null, so only the flag is set and
     * onCreateOptionsMenu applies the indicator later.
     */
    private void showLoadingIndicator()
    {
        if (refreshMenuItem != null) {
            // Replace the refresh action with an indeterminate progress view.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideLoadingIndicator()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
        // The list position is saved before expanding, so the reloaded list scrolls back to it.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            String nowPlaying = "";
            // The service's title is used unless it is empty or equals R.string.no_track; a
            // web-URL item adds its uri. Without a service track, the playlist's current item goes
            // through formatNowPlaying, and the app name is the last fallback.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();

                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isWebUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.currentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowPlaying = formatNowPlaying(currentItem);
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(
                        R.string.listening_to,
                        AppUtils.getAppName(this, labelId));
            }

            {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
            }

            handled = true;
            break;

        case R.id.stop:
            Intent intent;

            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
            handled = true;
            break;

        // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
        // them.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A bgColor of -1 leaves the controls background unchanged; a primaryColor of -1 makes
     * setPlaylistColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryColor)
    {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        setPlaylistColors(primaryColor);
    }

    /**
     * Ignores every broadcast unless the service is on this activity's playlist, so another list
     * playing cannot overwrite these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.alvolio.suaratokekmp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.alvolio.suaratokekmp3.extra.STATE");
                    intent.getIntExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be a PlaybackState constant name, since Enum.valueOf
                    // throws otherwise.
                    PlaybackState state = PlaybackState.valueOf(stateText);
                    switch (state) {
                    // Preparing shows the new title and the pause button, stops the blinking and
                    // resets the bar to 0:00. Playing restarts polling through updateSeekBar, and
                    // Paused starts the blinker.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        // The blinker stops only once the current-time view has been found, which
                        // setCurrentTimeText does lazily.
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // After a stop, the title is cleared unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }

                    // Every state change redraws the rows, which may show per-track playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.alvolio.suaratokekmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.alvolio.suaratokekmp3.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.alvolio.suaratokekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.alvolio.suaratokekmp3.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track string. While the service is stopped, real
                    // text is blanked unless the title currently shows the no-track string, which
                    // stops stale now-playing text from reappearing.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getState() == PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.alvolio.suaratokekmp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.alvolio.suaratokekmp3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.alvolio.suaratokekmp3.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Runs in the background and reconciles the cache records with the playlist. The downloaded
     * flag is cleared when caching is disabled or the file is missing. With a service, queued
     * downloads resume when auto-download is on, PLAYING or STREAMING records of tracks not
     * playing now become STOPPED, and the current track's record follows the service's state. It
     * returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio178822 activity;

        @Override
        protected Object doInBackground(Object... params)
        {
            boolean saveNeeded = false;
            int count;
            AudioItem item;
            AudioItem currentItem;

            if (this.activity.playlist != null &&
                this.activity.cacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(
                            this.activity.audioService.getPlaylist());
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        // With another playlist in the service, an empty item stands in for the
                        // current item, so no track counts as the current one.
                        currentItem = AudioItem.empty();
                    }
                    count = this.activity.playlist.size();

                    // isCancelled is checked on each item so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameTrack(currentItem);

                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);

                                // Example: with caching disabled, a record marked downloaded is
                                // reset even when its file still exists.
                                if (cacheItem.downloaded &&
                                    !(cachingEnabled && this.activity.cachedFileExists(uri)))
                                {
                                    this.activity.cacheService.setItemDownloaded(uri, false);
                                    saveNeeded = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                if (resumeQueued && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        boolean autoplay = false;

                                        this.activity.cacheService.downloadFile(item.uri, false, autoplay);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!samePlaylist || !sameTrack) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        saveNeeded = true;
                                    }
                                }
                            }

                            // PLAYING versus STREAMING follows isStreaming on the service; a
                            // stopped current track keeps its record unchanged.
                            if (samePlaylist && sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                        saveNeeded = true;
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        saveNeeded = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    saveNeeded = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are checked; statuses are left
                    // as they are.
                    count = this.activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (this.activity.cacheService.containsItem(uri) &&
                                this.activity.cacheService.getItem(uri).downloaded &&
                                !(cachingEnabled && this.activity.cachedFileExists(uri)))
                            {
                                this.activity.cacheService.setItemDownloaded(uri, false);
                                saveNeeded = true;
                            }
                        }
                    }
                }
            }

            return saveNeeded;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The rows are redrawn only when a record changed and the task was not cancelled.
            Boolean saveNeeded = (Boolean)result;

            if (!isCancelled() && saveNeeded) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.alvolio.suaratokekmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Adopts the playlist the manager publishes. LOADED and EXPANDED both apply the stored modes,
     * sync the service, redraw and update the indicators; NOT_LOADED falls back to expanding from
     * the resource arrays; an ERROR with status ERROR_EXPANDING only hides the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean serviceNeedsRefresh = true;
            String action = intent.getAction();

            if ("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist field, before it is replaced: the service is
                // refreshed only when it exists and has no list or the same list.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    serviceNeedsRefresh = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio178822_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back through the manager. The EXPANDED branch does
                    // not do this, because expandPlaylist already asked for saving after
                    // expanding.
                    savePlaylistToService();
                    if (serviceNeedsRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    serviceNeedsRefresh = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio178822_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceNeedsRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideLoadingIndicator();
            } else if (!"com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alvolio.suaratokekmp3.Audio178822.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideLoadingIndicator();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * For expandable lists, an EXPANDED status triggers a fresh expansion and a SAVED status a
     * reload with a one-day maximum age; any other status leaves the current list in place.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio178822_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
}
