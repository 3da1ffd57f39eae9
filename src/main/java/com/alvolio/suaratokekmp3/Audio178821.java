/*
 * Shows one playlist in a RecyclerView and plays it through a bound AudioService, while a bound
 * AudioCacheService and CacheSyncTask keep cached-track records in step with it. The playlist is
 * either built from the Audio178821 resource arrays or loaded, expanded and saved by
 * Audio178821_PlaylistManager; the manager is reached through intents and a static hand-over slot,
 * and its broadcasts are applied by PlaylistManagerReceiver. AudioServiceReceiver copies playback
 * broadcasts into the controls, but only while the service holds this playlist. onStart binds both
 * services and registers the receivers, and onStop saves the playlist and undoes that work.
 * Shuffle and repeat modes persist in shared preferences, and the context menu sets ringtones
 * after permission steps, shares tracks, shows track info and manages downloads.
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

public class Audio178821 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener
{
    //
    // AudioServiceReceiver class
    //

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Receives the playback broadcasts registered in onStart and copies them into the
         * controls. The playlist check runs before the action is even read, so while the service
         * plays a different playlist every broadcast is dropped and another playlist's state never
         * moves this screen's seek bar, title or buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                // If the service is playing a different playlist, ignore broadcasts.

                return;
            }
            // A state change first adjusts the buttons, seek bar, time text and blinker for the
            // new state. After the switch it redraws every row, so each row can show its track's
            // new status.
            if ("com.alvolio.suaratokekmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr;
                AudioService.PlaybackState state;

                stateStr = intent.getStringExtra("com.alvolio.suaratokekmp3.extra.STATE");
                intent.getIntExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);
                // valueOf throws when the extra is missing or is not exactly a PlaybackState name,
                // so the service must always send one of those names in the STATE extra.
                state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    // Preparing shows the pause button because playback is about to start, and it
                    // puts the position back to 0:00. Stopping the blinker and forcing the time
                    // view visible removes any blink left over from an earlier Paused state, so
                    // the time never stays hidden.
                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped looks the seek bar up again when needed, because onStop clears the
                    // cached field. The title is blanked unless it already reads the no_track
                    // text, so that message survives a stop while a track's title does not.
                    case Stopped:

                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reloads the duration and position through updateSeekBar. That call
                    // also posts progressUpdater, which moves the seek bar once a second for as
                    // long as the service keeps playing.
                    case Playing:

                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts the blinker, which toggles the
                    // current time view on each tick. It keeps blinking until a Preparing, Stopped
                    // or Playing broadcast stops it and makes the view visible again.
                    case Paused:

                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.alvolio.suaratokekmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra goes straight into setProgress, so it is measured against the
                // max that updateSeekBar took from getDuration. A missing extra reads as 0. Both
                // the bar and the current time text follow it, while the total time is left as it
                // was.
                if (seekBar != null)
                {
                    int seekPosition;

                    seekPosition = intent.getIntExtra("com.alvolio.suaratokekmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    // Update the UI.

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.alvolio.suaratokekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text;

                text = intent.getStringExtra("com.alvolio.suaratokekmp3.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string. A real text is also
                // blanked when the service is stopped and the title shows something other than
                // no_track, which matches what the Stopped case does to the title.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if ((state == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.alvolio.suaratokekmp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.alvolio.suaratokekmp3.broadcast.ERROR".equals(action))
            {
                String error;

                // An error message replaces the title only when the broadcast carries one; an
                // error without a message leaves the current title unchanged.
                error = intent.getStringExtra("com.alvolio.suaratokekmp3.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    //
    // AudioCacheServiceReceiver class
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.alvolio.suaratokekmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Handles the manager's replies to the requests sent by loadPlaylist, expandPlaylist and
     * savePlaylist. A loaded or expanded playlist replaces the activity's playlist, takes the
     * shuffle and repeat modes stored in preferences, and is pushed to the service. A failed load
     * leads to an expand instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean resume;
            String action;

            // resume records whether the new playlist may be forced onto the service after
            // syncServicePlaylist. It is decided against the old playlist field, before that field
            // is replaced, and stays false when no service is bound.
            resume = false;
            action = intent.getAction();
            if ("com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist;

                    // Only sync up playlists if the service's playlist isn't different.

                    servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.isSameAs(playlist))) {
                        resume = true;
                    }
                }

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Both modes are read from preferences before the swap, so the user's stored
                // choices override whatever modes the loaded playlist carries.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The playlist itself comes from the manager's static getter, not from the
                // broadcast extras, so when that getter returns null the broadcast changes nothing
                // apart from the steps after this block.
                Playlist loadedPlaylist = Audio178821_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist copies the service's current track index into the new
                    // playlist before refreshPlaylistView hands that playlist to the adapter, so
                    // the highlighted row matches what the service plays.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the updated user preferences in the loaded playlist.

                    savePlaylist();

                    // audioService cannot be null here, because resume is only set inside a null
                    // check. Each setPlaylist call in this class is followed by resetting
                    // startIndex to 0, and this one follows the same pattern.
                    if (resume)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A service that is already paused on this playlist gets the blinking time
                    // display straight away, without waiting for the next state broadcast.
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that no saved playlist could be loaded, an expand is
                // started instead, so a failed load always ends in an EXPAND request and its
                // refresh spinner.
                expandPlaylist();
            }
            else if ("com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Uses the same resume rule and mode merge as PLAYLIST_LOADED, with two
                // differences. savePlaylist is not called here, because expandPlaylist already
                // asked the manager to save after expanding. The refresh spinner is hidden whether
                // or not a playlist arrived.
                if (audioService != null)
                {
                    Playlist servicePlaylist;

                    // Only sync up playlists if the service's playlist isn't different.

                    servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.isSameAs(playlist)))
                    {
                        resume = true;
                    }
                }

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio178821_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resume)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr;

                // The status extra is parsed with valueOf, so it must be a PlaylistStatus name.
                // Only ERROR_EXPANDING is acted on, by clearing the spinner that expandPlaylist
                // showed; any other error leaves the screen as it is.
                statusStr = intent.getStringExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status;

                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:

                            // Remove waiting spinner, the playlist is empty.

                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Reconciles the cache service's records with the playlist off the main thread. Downloaded
     * flags whose file is gone are cleared, and queued items are downloaded when auto download is
     * on. Stale PLAYING or STREAMING marks become STOPPED, and the current track's status is set
     * from the service. The task returns Boolean true when any record changed, so onPostExecute
     * redraws the list. cacheConnection starts it and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Holds the enclosing activity, so the background code reads its playlist, audio service
         * and cache service fields. The main thread can still replace those fields while the task
         * runs.
         */
        Audio178821 activity = Audio178821.this;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean itemsChanged;
            boolean keepDownloads;
            boolean queueEnabled;

            // Without a playlist or a bound cache service there is nothing to reconcile, and
            // returning false keeps onPostExecute from redrawing the list.
            if ((activity.playlist == null) || (activity.cacheService == null))
            {
                itemsChanged = false;
                return itemsChanged;
            }
            itemsChanged = false;
            // When caching is off, keepDownloads is false, so every record marked downloaded is
            // cleared below without checking for its file. Auto download separately decides
            // whether queued records are started.
            keepDownloads = CacheSettings.isCachingEnabled();
            queueEnabled = CacheSettings.isAutoDownloadEnabled();
            // With a bound audio service, the loop also brings playing statuses in line with the
            // service; without one, only the downloaded flags are checked, in the else branch.
            if (activity.audioService != null)
            {
                boolean samePlaylist;
                int size;

                // samePlaylist tells whether the service is on this playlist at all. The
                // per-item sameTrack result is only ever acted on together with it.
                samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (samePlaylist)
                {
                    currentItem = activity.audioService.getCurrentItem();
                }
                else
                {
                    // For another playlist the current item is only a placeholder. sameTrack is
                    // never used alone, because samePlaylist is false in this branch.
                    currentItem = AudioItem.empty();
                }
                size = activity.playlist.size();
                // isCancelled is checked on each pass, so cancel(true) from onStop ends the loop
                // between two items rather than after the whole playlist.
                for (int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String uri;

                        uri = item.uri;
                        boolean sameTrack = item.isSameTrack(currentItem);
                        if (activity.cacheService.containsItem(uri))
                        {
                            // This track is in the cache.

                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            boolean cachedFileExists;

                            // A record marked downloaded keeps its mark only when caching is on
                            // and isCacheFilePresent finds a file at the cache service's path for
                            // this uri. Any other case sets downloaded to false and counts as a
                            // change.
                            if (cacheItem.downloaded)
                            {
                                cachedFileExists = false;
                                if (keepDownloads)
                                {
                                    cachedFileExists = activity.isCacheFilePresent(uri);
                                }
                                if (!cachedFileExists)
                                {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    itemsChanged = true;
                                }
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued records are only downloaded when auto download is on and the
                            // item is downloadable and not live. The last argument, false, means
                            // no auto play, as in the download-only context menu action.
                            if (queueEnabled && (status == CacheItem.Status.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLive())
                                {
                                    activity.cacheService.downloadFile(item.uri, false, false);
                                }
                            }
                            else
                            {
                                // This branch runs for records that are not queued, or for any
                                // record when auto download is off. A PLAYING or STREAMING mark is
                                // left alone only for the service's current track of this same
                                // playlist.
                                if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                                {
                                    if (!samePlaylist || !sameTrack)
                                    {
                                        // Stop a track that's marked as playing, but isn't.

                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                        }
                        // For the current track, a playing service yields STREAMING or PLAYING
                        // depending on isStreaming, and a paused one yields PAUSED. Any other
                        // service state leaves the record's status as it is.
                        if (samePlaylist && sameTrack)
                        {
                            // Make sure the status of the current track matches the service.

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    itemsChanged = true;
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    itemsChanged = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                }

                return itemsChanged;
            }
            else
            {
                int size;

                // Uses the same downloaded-flag rule as the branch above, but without a service
                // there is no current track to compare, so playing statuses are not touched.
                size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String uri;

                        uri = item.uri;
                        if (activity.cacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                boolean cachedFileExists = false;
                                if (keepDownloads)
                                {
                                    cachedFileExists = activity.isCacheFilePresent(uri);
                                }
                                if (!cachedFileExists)
                                {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return itemsChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. The cast works because every return in doInBackground gives a
         * boolean. A cancelled task or an unchanged cache skips the redraw, and a missing
         * RecyclerView or adapter also skips it.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean itemsChanged = (Boolean) result;
            if (!isCancelled() && itemsChanged && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request code for the write-settings screen started by requestWriteSettingsPermission and
     * matched in onActivityResult. It is kept apart from the ringtone request types 1 to 3, which
     * are also used as runtime permission request codes.
     */
    private static final int AUDIO_SAVE_ONLY_PERMISSION_REQUEST_CODE = 50;

    /**
     * Builds the share text for one item. With a title the form is "title (artist, album, year)":
     * empty parts are left out, and the parentheses too when all three are empty. The uri is then
     * appended if isWebUrl is set. For example, title "Rain", empty artist, album "Blue" and year
     * "1999" gives "Rain (Blue, 1999)". Without a title the uri is used, or an empty string if it
     * is null. The result always goes through the listening_to format string, and a null item
     * formats an empty title.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String title = "";
        if (audioItem != null)
        {
            title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                        {
                            title = title + ", " + album;
                        }
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (audioItem.isWebUrl())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
            }
            else
            {
                title = audioItem.uri;
                if (title == null)
                {
                    title = "";
                }
                else if (title.length() > 0)
                {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Checks for the file at the path the cache service reports for this uri. A missing service or
     * a null or empty uri counts as not present, and the File is never built from them.
     * CacheSyncTask calls this from its background thread.
     */
    private boolean isCacheFilePresent(String uri)
    {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * onCreate passes DAY_IN_MILLIS normally and 0 while a track info dialog is being restored,
     * and onRestart passes DAY_IN_MILLIS. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent;

        // Ask the playlist manager service to load the saved playlist, unless it is older
        // than maxAgeMillis.

        intent = new Intent("com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.action.LOAD", null, this, Audio178821_PlaylistManager.class);
        // The same file name is used by expandPlaylist and savePlaylist, so loading, expanding and
        // saving all work on one stored playlist for this screen.
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", "Audio178821_playlist.json");
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the request in pendingRequestType and pendingTrackIndex first, because the answer
     * arrives later in a dialog callback or in onRequestPermissionsResult, and both read these
     * fields. The request code also names the ringtone kind: 1 is ringtone, 2 is notification and
     * 3 is alarm, the same as the context menu group ids.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;
        // While storage permission is missing, only a dialog is shown and nothing is set yet.
        // setRingtone then runs later from onRequestPermissionsResult with the saved track index.
        if (ContextCompat.checkSelfPermission(Audio178821.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio178821.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener;

                clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The positive button asks the system, using the saved request type as the
                        // request code. Any other button clears the pending pair, so no ringtone
                        // is set later.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Show the system permission request dialog.

                                ActivityCompat.requestPermissions(Audio178821.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // showConfirmDialog attaches this one listener to both buttons, which is why the
                // switch tells them apart by the which argument. Cancelling the dialog clears the
                // pending pair just like the negative button.
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(Audio178821.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission has already been granted, save the requested file.

            switch (requestCode)
            {
                // A code outside 1 to 3 sets nothing here, but the pending pair is still cleared
                // below.
                case 1:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for the error toasts in setRingtone. Any
     * other type throws IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeLabel(int type)
    {
        String label;
        switch (type)
        {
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
     * Asks the manager to rebuild the playlist from the resource arrays. The playlist built here
     * carries the id, expand policy, modes and owner class, but this method adds no tracks to it.
     * It is put into the manager's static slot before startService, so it is already there when
     * the EXPAND request is handled. The track arrays travel in the intent as resource ids.
     */
    private void expandPlaylist()
    {
        Intent intent;
        Playlist.PlaylistExpander expander;

        intent = new Intent("com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178821_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        // onCreate gives its resource-built playlist this same playlistId, so the expandable and
        // fixed paths both name one playlist for isSameAs checks.
        expander.playlistId = "Audio178821/playlist_653313_245788_178821";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio178821_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178821_track_files);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178821_track_titles);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178821_track_descriptions);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178821_track_types);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", "Audio178821_playlist.json");
        // The EXPANDED branch of PlaylistManagerReceiver does not call savePlaylist, so this flag
        // is the only save request that an expand triggers.
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is shown after the request is sent. If the refresh menu item does not exist
        // yet, showRefreshProgress only records that it should spin once onCreateOptionsMenu runs.
        showRefreshProgress();
    }

    /**
     * Works out accentColor from the argument or the toolbar theme, and iconTint as the theme's
     * inactive form of it. It then paints the controls: play, pause, prev, next and the time and
     * title texts use the accent, and the two mode indicators start in the inactive tint. With -1
     * and no toolbar_theme attribute, accentColor keeps its current value, which is the field's
     * initial value at first.
     */
    private void applyToolbarColors(int accentColor)
    {
        // -1 means: take the accent color from the toolbar theme.

        if (accentColor == -1)
        {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        // iconTint falls back to the accent itself when the toolbar_theme attribute is missing.
        iconTint = this.accentColor;
        int tintTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tintTheme != 0)
        {
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, tintTheme), this.accentColor);
        }


        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get iconTint here. updateShuffleIndicator and updateRepeatIndicator later
        // switch them to the accent while a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Before API 23 there is no separate write-settings grant to check, so the setting counts as
     * writable and the ringtone flow goes straight to the storage permission step.
     */
    private boolean canWriteSettings()
    {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Settings.System.canWrite(context) requires API level 23.

            result = Settings.System.canWrite(Audio178821.this);
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Shows a confirmation dialog that leads to the system write-settings screen. The result comes
     * back to onActivityResult with AUDIO_SAVE_ONLY_PERMISSION_REQUEST_CODE, which continues into
     * requestStoragePermission with the saved pair. Refusing or cancelling clears the pair
     * instead.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        DialogInterface.OnClickListener clickListener;

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Show the system settings screen for this app.

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the system settings screen
                        // opens on this app's own entry rather than a list of apps.
                        intent.setData(Uri.parse("package:com.alvolio.suaratokekmp3"));
                        startActivityForResult(intent, AUDIO_SAVE_ONLY_PERMISSION_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // User rejected permission.

                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener,
                new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * refreshSpinning is a deferred flag. True means onCreateOptionsMenu should start the spinner
     * once the refresh item exists, so it is cleared as soon as the spinner is really set on the
     * item.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
        else
        {
            // Show the progress once the menu item exists.

            refreshSpinning = true;
        }
    }

    /**
     * Clearing the flag also cancels a deferred spinner that was still waiting for the menu to be
     * built.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Only SHUFFLE tints the indicator with the accent color, and it keeps the current drawable.
     * SEQUENTIAL and any other mode reset to the shuffle drawable in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton;
        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:

                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:

                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any unlisted mode show the plain repeat drawable in the inactive tint. ONE_TRACK
     * switches to the repeat-one drawable, and ALL_TRACKS keeps the plain drawable; the last
     * filter applied in both cases is the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton;

        repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:

                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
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
                repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist when one
     * exists. It then updates the indicator, persists the mode name under PLAYLIST_MODE and toasts
     * a non-empty message. Playlists are reshuffled only when switching to SHUFFLE; going back to
     * SEQUENTIAL just changes the field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is shuffled only when its order differs from the activity
                // playlist that was just shuffled, so a list already in the same order is not
                // shuffled a second time. With no activity playlist, it is always shuffled.
                if ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs;

        // setRepeatMode, getShuffleMode and getRepeatMode use this same preferences file. commit
        // writes synchronously, so the new mode is stored before the next read.
        prefs = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Unlike setPlaylistMode, this sends the repeat mode to the service through setRepeatMode
     * rather than by changing the service's playlist object, and it also updates the activity
     * playlist. The mode name is persisted under REPEAT_MODE in the shared mode file, and a
     * non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    // Gives the service the new playlist, keeping the service's current track where possible.

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist. When the service has no
        // playlist at all, newPlaylist is handed over as it is, without an index or state copy.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                // matches is tested against the activity's playlist field, not against
                // newPlaylist. When it holds, the index carry below is skipped and only the
                // playback state is copied.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playlist that is neither matched by the activity's playlist nor
                    // the same list as newPlaylist is left in place, and this method returns
                    // without handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index;

                    index = servicePlaylist.currentIndex();
                    // Example: the service index is 3, but item 3 is not the service's current
                    // item. The current item is then looked up in newPlaylist, first with indexOf
                    // and then by its uri. A track that is not found gives -1, and isValidIndex
                    // then keeps newPlaylist's own index.
                    if ((index == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem;

                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The handed-over playlist takes the service's playback state even when no index
                // was carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // The following seek bar methods must always be called from the main thread.

    private void updateSeekBar()
    {
        // The seek bar is looked up on every call because onStop clears the field. Without a
        // service on this playlist it is disabled, so a drag cannot seek another playlist's track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || (!isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int position;

                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null only after onStop or playTrack. Only then is the
                    // title copied from the service, so a title set by a broadcast is not
                    // overwritten on each update.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // getPosition and getDuration return -1 when there is no value. Either one
                    // then shows as 0:00, and a -1 position also puts the bar at 0.
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Only a playing service starts the one-second progressUpdater loop. Each tick
                    // reschedules itself only while the service still plays.
                    if (audioService.isPlaying())
                    {
                        // Force an update in 1 second

                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. A user drag seeks the service
                // only while it is on this playlist, but the current time text follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist to save is first put into the
     * manager's static slot. onStop and PLAYLIST_LOADED are the callers.
     */
    protected void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.action.SAVE", null, this, Audio178821_PlaylistManager.class);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", "Audio178821_playlist.json");
        Audio178821_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks the index as current in the playlist. Then, if the adapter has an item at that index
     * and the service is bound, it hands the playlist to the service and sends the play action
     * with TRACK_INDEX. The adapter item only checks that the index exists; the service receives
     * the index, not the item.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem;
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = adapter.getItem(index);
        }
        else
        {
            audioItem = null;
        }
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent;

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.alvolio.suaratokekmp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView lets the next updateSeekBar copy the new track's title from
            // the service.
            trackTitleView = null;
            // When the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected later refreshes the seek bar. When it is bound, the seek bar is
            // refreshed at once.
            if (serviceBound == false)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * The view is cached on first use. onStop does not clear this cache, unlike trackTitleView and
     * seekBar.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * One Toast is created on first use and reused with new text for each message. Null or empty
     * messages show nothing.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, because the receivers compare
     * against it and onSaveInstanceState stores it for onCreate.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The argument is ANDed with isPlayingThisPlaylist, so while the service is on another
     * playlist this screen shows play, not pause, whatever the caller passed. When both views
     * exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlayingThisPlaylist)
    {
        isPlayingThisPlaylist = isPlayingThisPlaylist && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context listener, or
     * gives the existing adapter the current playlist. It then scrolls to the row saved by
     * savePlaylistPosition. If a refresh was pending, it starts track 0 under the rule below.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter;

                adapter =
                new PlaylistAdapter
                (
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio178821
                );
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            int listIndex;
            SharedPreferences prefs;

            // getPreferences is this activity's own file, separate from the shared mode file. A
            // missing listIndex scrolls to the top.
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && (playlist != null) && (audioService != null))
            {
                boolean isThisPlaylist;

                isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: with a pending refresh and a service paused on another playlist, track
                // 0 of this list starts. When the service is paused on this list, nothing
                // restarts, but the pending flag is still cleared.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isThisPlaylist)))
                {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, so refreshPlaylistView
     * can scroll back to it. The playlist's state name and current index are written in the same
     * commit.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            SharedPreferences prefs;
            int listIndex;

            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor;

                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing PLAYLIST_MODE reads as SEQUENTIAL, so the playlist and service fallbacks are only
     * reached when getSharedPreferences returns null. A stored string that is not a ShuffleMode
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode;

        mode = null;
        SharedPreferences prefs;

        prefs = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String modeStr;

            modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (mode == null)
        {
            // Get the shuffle mode from the playlist or the service. Try the playlist first.

            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Follows the same lookup as getShuffleMode for REPEAT_MODE, with OFF as the default. Each
     * call reads the preferences again, so a value written by setRepeatMode is seen at once.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode;

        mode = null;
        SharedPreferences prefs;

        prefs = getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String modeStr;

            modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null)
        {
            // Get the repeat mode from the playlist or the service. Try the playlist first.

            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Used before seeking, before previous and next go to the service, and before the receivers
     * touch the controls. A missing service or playlist counts as another playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null)&& (playlist != null)&& (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager, or any phone type other than NONE, counts as a phone. The
     * ringtone context entry and setRingtone with TYPE_RINGTONE depend on this.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager telephone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephone == null) || (telephone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Tells whether the uri differs from lastBadStreamUri. A null argument is never new.
     */
    private boolean isNewStatusHtml(String uri)
    {
        return (uri != null) && (!uri.equals(lastBadStreamUri));
    }

    /**
     * Clears the pending task fields at once, then posts to the main thread. There it removes
     * progress dialog 3 and shows info dialog 2, filled from the item and any stream metadata.
     * Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
     * dialogs opened this way.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcast)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Create the content of the track info dialog.

                    if ((shoutcast != null) && (shoutcast != ShoutcastInfo.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        if (shoutcast.getStreamTitle().length() > 0)
                        {
                            // Example: title "Song" with stream title "Live now" becomes "Song",
                            // two line separators, then "Live now". An empty stream title leaves
                            // just the item title.
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcast.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Put all of the shoutcast information into one string.

                        String onlineStatus;

                        // online is read as a flag: any non-zero value shows the online status
                        // string.
                        if (shoutcast.online != 0)
                        {
                            onlineStatus = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }
                        // The status and the listener, peak, max and bitrate lines are joined with
                        // the platform line separator into one block for the shoutcast row.
                        trackInfoShoutcast = onlineStatus +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        shoutcast.currentListeners, shoutcast.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, shoutcast.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    }
                    else
                    {
                        // Just use the title from the playlist.

                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Each new info dialog starts scrolled to the top. A saved offset only comes
                    // back through the bundle after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) makes onCreateDialog build the dialog once, and
                    // onPrepareDialog fills it from these fields each time it is shown.
                    showDialog(2);
                    isNewStatusHtml(audioItem.uri);
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------
    //
    // Static
    //
    //----------------------------------------------------------------------------------------------

    private static boolean sFirstLaunch = true;
    /**
     * One checker is shared by every instance of this screen and asked in isParentReachable.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    //----------------------------------------------------------------------------------------------
    //
    // Instance
    //
    //----------------------------------------------------------------------------------------------

    int labelId = -1;

    // Use the following fields to temporally hold permission requests until the user responds.

    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private int toolbarColor; // set in onToolbarSwatchReady(...)

    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Views are looked up on first use and cached. onStop and playTrack reset trackTitleView to
     * null to force a fresh lookup and title copy.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private Toast toast = null;

    private int accentColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;

    /**
     * The playlist this screen shows. When the service connects holding the same list,
     * onServiceConnected replaces this field with the service's object, so both then share one
     * instance.
     */
    private Playlist playlist;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * True while a spinner is owed to a refresh menu item that does not exist yet. It is saved
     * across recreation as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;

    private boolean serviceBound = false;
    /**
     * serviceBindRequested blocks a second bindService between the request and the connection.
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * needRefreshAction keeps the refresh item in the options menu, and playlistExpandable decides
     * whether the manager is used at all. Both are saved across recreation, and on a cold start
     * onCreate recomputes them.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean pendingRefresh;

    /**
     * The ringtone, notification, alarm and share flags gate both adding the context menu entries
     * and acting on them. shareMenuEnabled decides whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The next visibility the blinker applies to the current time view; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * The last text given to setTrackTitle. The receiver compares it with no_track, and it is
     * saved across recreation.
     */
    private String statusText;

    /**
     * Created while the activity is built, so runnables posted to it run on the main thread, where
     * views may be touched.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    // Track info dialog state, saved in onSaveInstanceState(...) and restored in onCreate(...).

    private View trackInfoView;
    boolean showingTrackInfo;        // true if the activity is showing the track info dialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;            // vertical scroll position of the track info dialog.
    AudioItem pendingTrackInfoItem;  // Track that is getting track info
    TrackInfoTask trackInfoTask;     // Task that is getting track info

    /**
     * isNewStatusHtml compares against this to decide whether dialog 3 fetches metadata for a live
     * item. It is saved and restored under its bundle key.
     */
    volatile String lastBadStreamUri;

    private AudioCacheStore cacheTask;
    /**
     * The running cache reconciliation, started on each cache service connection and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean retainingInstance;

    // Broadcast receiver fields.

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Services

    private AudioService audioService;
    /**
     * On connect, the service reference is taken from the binder and the seek bar, blinker and
     * indicators are refreshed. A non-empty service playlist that isSameAs this one replaces the
     * activity's playlist, keeping position and state in one object. An empty or missing service
     * playlist receives the activity's playlist, and an unrelated non-empty one is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service object, so the calls below go straight
            // to the service rather than through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service starts the blinker at once, before the playlist checks below.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist;

                servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Use the service's playlist, since it holds the playback state.

                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist, so give it this activity's playlist.

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts the first track once the service is available, then the
                // flag is cleared.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // onServiceDisconnected runs only when the service connection is lost, not on
        // unbindService. audioService keeps its old reference until the next connection or
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Each connection asks the cache service to load this screen's cache file and then starts a
     * fresh CacheSyncTask against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestLoad("Audio178821_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    /**
     * Cleared in onStop and looked up again by updateSeekBar or the Stopped broadcast.
     * progressUpdater and the position broadcast skip their updates while it is null.
     */
    private SeekBar seekBar;

    // Blinks the current time while playback is paused.

    private BlinkController blinker = new BlinkController(new Runnable()
    {
        // Flips between visible and invisible, so two ticks make one blink. Each place that stops
        // the blinker also sets the view visible afterwards.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the current time in the seek bar.

    private Runnable progressUpdater = new Runnable()
    {
        // Started by updateSeekBar, it reschedules itself every second while the service plays.
        // The loop ends on the first tick that finds the service not playing, or finds the seek
        // bar cleared by onStop.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress;

                    progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);

                        // Update the UI.

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Force an update in 1 second

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    //
    // Methods
    //
    //----------------------------------------------------------------------------------------------

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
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
     * Builds the controls, wires the clicks and restores dialog and menu state from the bundle. It
     * then gets a playlist in one of three ways. An expandable playlist is loaded through the
     * manager, and a fixed one is built from the resource arrays right here. When the manager is
     * already busy, no request is sent and only the flags and spinner are restored.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio178821_activity_title);

        // The music controls are inflated from a stub; if inflation yields nothing, the stub is
        // hidden. The lookups below then find the inflated play, pause, prev, next and mode
        // buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // labelId stays -1 until it is first read from AppUtils.
        if (labelId == -1)
        {
            labelId = AppUtils.getThemeResId(this);
        }

        boolean restoringTrackInfo;

        // The keys read here are written in onSaveInstanceState. restoringTrackInfo is true when a
        // track info fetch was in progress or the info dialog was showing.
        if (bundle != null)
        {
            boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingTrackInfoItem != null) ? true : wasShowingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                // The saved status text is shown at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        pendingRefresh = false;
        // When the manager is idle, the playlist is obtained now. When it is still loading or
        // expanding, no new request is sent.
        if (!Audio178821_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The track type and file arrays decide expandability. Only an expandable playlist
            // goes through the manager and gets the refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178821_track_types, R.array.Audio178821_track_files);
            if (playlistExpandable)
            {
                // A fresh start passes DAY_IN_MILLIS. A recreation that is restoring the track
                // info dialog passes 0.
                needRefreshAction = true;

                // Skip the saved playlist's age check while the track info dialog is being restored.

                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander;
                Playlist.PlaylistExpander resourceExpander;

                // A fixed playlist is built synchronously from the four resource arrays, with the
                // same id, policy and modes as expandPlaylist, and shown at once without the
                // manager.
                expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio178821/playlist_653313_245788_178821";
                resourceExpander = expander.addTracks(this, R.array.Audio178821_track_files,
                        R.array.Audio178821_track_titles,
                        R.array.Audio178821_track_descriptions,
                        R.array.Audio178821_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a recreation, both flags already came from the bundle; only a cold start
            // recomputes them while the manager is busy.
            if (bundle == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio178821_track_types,
                        R.array.Audio178821_track_files);
            }
            if (Audio178821_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // Colors first come from the theme; onToolbarSwatchReady may apply others later.
        applyToolbarColors(-1);
    }

    /**
     * The share item is pinned to the app bar when shareMenuEnabled is set, and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and a spinner owed by
     * showRefreshProgress starts here once the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            // Make the share menu item visible on the app bar.

            MenuItem item;

            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshProgress();
            }
        }
        else
        {
            // Expanding the playlist isn't needed, so remove the refresh toolbar item.

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items with no case here, and the repeat cases when there is no playlist, go to the
     * superclass. The shuffle cases leave handled false, so they also reach the superclass after
     * the mode is applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Refresh saves the list position before re-expanding, so refreshPlaylistView can
            // scroll back to it when the expanded playlist arrives.
            case R.id.refresh:

            savePlaylistPosition();
            expandPlaylist();
            handled = true;
            break;

            case R.id.share:
            {
                Intent intent;
                String text = "";

                // With a service track, the text comes from the service's title, with the uri
                // added for web urls. Otherwise it comes from the playlist's current item through
                // buildNowPlayingText. Example: title "Rain" on a web stream gives the
                // listening_to text for "Rain", a space, then the uri.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    // The no_track placeholder is never shared as a title; a web uri can still be
                    // shared on its own.
                    if ((title != null) && (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track))))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isWebUrl())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.currentIndex() != -1))
                    {
                        AudioItem audioItem;

                        audioItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(audioItem);
                    }
                }

                // Fall back to the app name.

                if (text.length() == 0)
                {
                    text = AppUtils.getAppName(this, labelId);
                    text = getString(R.string.listening_to, text);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // Stop is sent as an intent to the service class rather than as a direct call; without
            // a bound service nothing is sent, but the item still counts as handled.
            case R.id.stop:

            if (audioService != null)
            {
                Intent intent;
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

            case R.id.shuffle_mode_on:

            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

            case R.id.shuffle_mode_off:

            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

            case R.id.repeat_mode_off:

            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

            case R.id.repeat_mode_single:

            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

            case R.id.repeat_mode_all:

            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

            // This item only reports that there is no current track.
            case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * On return from the write-settings screen, the grant is checked again. If it is now present,
     * the saved request continues to the storage permission step; otherwise the request is
     * dropped. The result code from that screen is not used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == AUDIO_SAVE_ONLY_PERMISSION_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds set by requestStoragePermission. On a grant,
     * setRingtone runs with the saved track index. The pending pair is cleared for every code,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:

            // An empty results array, which the system delivers when the request is interrupted,
            // counts as denied.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2:

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3:

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds the audio service unless it is already bound or binding, binds the cache service,
     * registers the three receivers and refreshes the seek bar. Each receiver is only created when
     * null, and onStop sets them back to null, so each start registers one set.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read on every start, so a change made elsewhere takes effect when
        // returning to this screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the Service when it is not bound and not binding.

        if ((!serviceBound) && (!serviceBindRequested))
        {
            Intent intent;

            serviceBindRequested = true;
            intent = new Intent("com.alvolio.suaratokekmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // cacheServiceBound first holds the result of bindService and is set again in
            // onServiceConnected. A failed bind therefore leaves it false and is retried on the
            // next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the required broadcast receivers.

        if (audioReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.alvolio.suaratokekmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.alvolio.suaratokekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alvolio.suaratokekmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.alvolio.suaratokekmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.alvolio.suaratokekmp3.broadcast.ERROR");
            // Because the filters list CATEGORY_DEFAULT, broadcasts with no category or only that
            // category match; any other category is filtered out.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alvolio.suaratokekmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alvolio.suaratokekmp3.Audio178821.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the seek bar in case the track has changed.

        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache sync, unbinds both services, unregisters the receivers and forgets the cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            // Save the playlist unless the manager is already saving or expanding it.

            if (!Audio178821_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            // cancel(true) interrupts the background work, and the loop also checks isCancelled
            // between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service when it is bound.

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Forget the widgets used to display seek bar info. We'll have to look them up again.

        trackTitleView = null;
        seekBar = null;
        // The spinner is cleared because the manager's broadcasts cannot reach this activity until
        // the next onStart registers the receiver again.
        hideRefreshProgress();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is only taken from the live
     * dialog while it is showing; otherwise TrackInfoScrollY is not written, and onCreate then
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the stopped state with an expandable playlist, the manager's status decides
     * the step. EXPANDED starts a new expand, and SAVED reloads the saved playlist with a one-day
     * age limit; any other status starts nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            PlaylistStatus status;

            AdHelper.refresh();
            status = Audio178821_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so refreshPlaylistView can restore it after
     * recreation or a refresh.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * primaryColor -1 leaves the controls' background alone. textColor is passed on to
     * applyToolbarColors, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        LinearLayout linearLayout;

        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Cancels a running track info task and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Dialog 2 is the track info view and dialog 3 is the progress dialog shown while info is
     * fetched. Both are managed dialogs, so onPrepareDialog runs each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialogResult = null;
        LayoutInflater inflater;

        switch (dialogId)
        {
            case 2:

            // The inflated view is kept in trackInfoView, so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialogResult =
            new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView)
            .setPositiveButton(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // Closing or cancelling the dialog clears showingTrackInfo, so the dialog is
                    // not restored after recreation.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;

            case 3:

            ProgressDialog progressDialog;

            dialogResult = progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // a later showDialog(3) builds it again. When no task is running, the cancel only
            // closes the dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

            default:

            dialogResult = super.onCreateDialog(dialogId);
            break;
        }
        return dialogResult;
    }

    /**
     * For dialog 2, each artist, album, year, shoutcast and description row, with its heading and
     * underline, is shown only when its text is non-empty, and the title falls back to
     * track_has_no_title. For dialog 3, preparing the dialog is what starts the info fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialogResult)
    {
        super.onPrepareDialog(dialogId, dialogResult);
        if (dialogId == 2)
        {
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView textView;
                View headingView;
                View areaView;

                // Set the track info dialog title field.

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the artist field, including the dialog heading, the underline and the field value itself.

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                areaView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (areaView != null)
                    {
                        areaView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (areaView != null)
                    {
                        areaView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the album field, including the dialog heading, the underline and the field value itself.

                headingView = trackInfoView.findViewById(R.id.album_heading);
                areaView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (areaView != null)
                    {
                        areaView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (areaView != null)
                    {
                        areaView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                areaView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                // Set the year field, including the dialog heading, the underline and the field value itself.

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (areaView != null)
                    {
                        areaView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (areaView != null)
                    {
                        areaView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the shoutcast field, including the dialog heading, the underline and the field value itself.

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                areaView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (areaView != null)
                    {
                        areaView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (areaView != null)
                    {
                        areaView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the description field dialog heading, the underline and the field value itself.

                headingView = trackInfoView.findViewById(R.id.description_heading);
                areaView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (areaView != null)
                    {
                        areaView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied through post, after the dialog is laid out,
                        // and only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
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
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (areaView != null)
                    {
                        areaView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3)
        {
            // There are three sources: live items fetch stream metadata, asset items read tags
            // from the app's assets, and other items read tags from their uri. Each task gets a
            // listener for this item and is kept in trackInfoTask so it can be cancelled.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLive())
                {
                    MetadataFetchTask metadataTask;

                    // A live uri equal to lastBadStreamUri skips the fetch. The dialog then opens
                    // with empty metadata, showing only the title and description.
                    if (isNewStatusHtml(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;
                        LastMetadataListener metadataListener = new LastMetadataListener(this, audioItem);
                        metadataTask = new MetadataFetchTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    TrackTagsListener trackInfoListener;
                    pendingTrackInfoItem = audioItem;
                    trackInfoListener = new TrackTagsListener(this, audioItem);
                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            AssetFileDescriptor fileDescriptor;
                            String uri;

                            uri = audioItem.uri;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; an empty or null folder
                            // opens the uri as it is.
                            String folder = playlist.folder;
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                uri = folder + '/' + uri;
                            }
                            fileDescriptor = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] {fileDescriptor});
                        }
                        catch (IOException exception)
                        {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(trackInfoListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] {audioItem.uri});
                    }
                }
            }
            else
            {
                // With no pending item, NoTrackInfoRunnable is posted to the main thread for this
                // activity.
                if (handler != null)
                {
                    handler.post(new NoTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Play hands the activity's playlist to the service and starts it at the playlist's current
     * index, so pressing play moves the service onto this screen's playlist. Previous and next go
     * to the service only while it plays this playlist. Otherwise they just move the playlist's
     * own current index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        int viewId;

        if (view != null)
        {
            viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    Intent intent;

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                    {
                        // The index is sent as currentIndex returns it; without a playlist, 0 is
                        // sent.
                        index = playlist.currentIndex();
                    }
                    intent.putExtra("com.alvolio.suaratokekmp3.extra.TRACK_INDEX", index);
                    intent.putExtra("com.alvolio.suaratokekmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent;

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent;

                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent;

                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The toggle reads the stored mode, so any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode;

                // Each click moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                // to OFF, with a toast naming the new mode. An unlisted mode does nothing.
                repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    default:
                    {
                        break;
                    }

                    case OFF:

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                    case ONE_TRACK:

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                    case ALL_TRACKS:

                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
        }
    }

    /**
     * Group ids 6, 1, 2, 3 and 4 add info, ringtone, notification, alarm and share. The info entry
     * is only added for an existing item, and the ringtone entry also needs isCellularPhone. An
     * invalid position adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem;

            audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) &&(isCellularPhone()))
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Groups 1 to 3 check the write-settings grant, then go through requestStoragePermission
     * before setRingtone runs. The other known groups act at once on the item at the index and
     * return true. An unknown group, or an item id of -1, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        AudioItem audioItem;
        boolean handled;

        // The item id is the track's index in the playlist; the group id is the action.

        int index;
        int groupId;

        index = menuItem.getItemId();
        if (index != -1)
        {
            groupId = menuItem.getGroupId();
            switch (groupId)
            {
                case 1:

                if (ringtoneEnabled)
                {
                    // Example: on API 23 or later without the grant, a ringtone request is parked
                    // as type 1 and the write-settings dialog opens. After the grant,
                    // onActivityResult continues with requestStoragePermission(1, index).
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

                case 2:

                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

                case 3:

                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

                case 4:

                if (shareEnabled)
                {
                    Intent intent = null;
                    String text;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            text = buildNowPlayingText(audioItem);

                            // Fall back to the app name.

                            if (text.length() == 0)
                            {
                                text = AppUtils.getAppName(this, labelId);
                                text = getString(R.string.listening_to, text);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

                case 6:

                // Show the track information.

                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLive();
                        // Dialog 3's prepare step reads pendingTrackInfoItem and starts the fetch
                        // for it.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

                case 11:

                // Download the track and auto play it.

                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items are downloaded. Without a bound cache
                    // service, the request goes out as a DOWNLOAD intent carrying the same auto
                    // play choice.
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLive()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent;

                            intent = new Intent("com.alvolio.suaratokekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.alvolio.suaratokekmp3.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;

                case 12:

                // Download the track without auto playing it.

                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLive()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent intent;

                            intent = new Intent("com.alvolio.suaratokekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.alvolio.suaratokekmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

                case 13:

                // Cancel the download of this cache item.

                if ((playlist != null) && (cacheService != null))
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

                case 14:

                playTrack(index);
                break;

                case 15:

                playTrack(index);
                break;

                case 16:

                // Pause this track.

                if ((audioService != null)&& (playlist != null))
                {
                    // Pause and stop act only when this playlist is the service's and the index is
                    // playable. The intent carries no index, so the service pauses or stops
                    // whatever it is playing.
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isPlayable(index)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent;
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 17:

                // Stop this track.

                if ((audioService != null)&& (playlist != null))
                {
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isPlayable(index)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent;
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 18:

                // Rewind this track.

                if (audioService != null && playlist != null)
                {
                    // When the service plays this playlist and the index is playable, rewind seeks
                    // the service to 0 and calls setItemSize with 0 for the uri. Otherwise, with a
                    // bound cache service, only setItemSize runs. The list is redrawn when either
                    // happened.
                    boolean changed = false;

                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isPlayable(index)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.uriAt(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.uriAt(index), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                case 19:

                // Delete the cached file of this track.

                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Deletes through the bound cache service, or sends a DELETE intent to the
                        // service class when it is not bound.
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent intent;

                            intent = new Intent("com.alvolio.suaratokekmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.alvolio.suaratokekmp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

                default:

                return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Each time the menu is shown, the submenu items for the stored modes are checked. An unlisted
     * repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mainItem;
        SubMenu submenu;

        // Check the shuffle mode menu item for the current mode.

        mainItem = menu.findItem(R.id.shuffle_mode);
        if (mainItem != null)
        {
            submenu = mainItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem checkedItem;

                checkedItem = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the repeat mode menu item for the current mode.

        mainItem = menu.findItem(R.id.repeat_mode);
        if (mainItem != null)
        {
            submenu = mainItem.getSubMenu();
            if (submenu != null)
            {
                int itemId;
                Playlist.RepeatMode repeatMode;

                repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:

                    itemId = R.id.repeat_mode_off;
                    break;

                    case ONE_TRACK:

                    itemId = R.id.repeat_mode_single;
                    break;

                    case ALL_TRACKS:

                    itemId = R.id.repeat_mode_all;
                    break;

                    default:

                    itemId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem checkedItem;

                checkedItem = submenu.findItem(itemId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The same listener serves both buttons, so callers tell them apart by the which argument. A
     * cancel by back press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder;

        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(clickListener)
                .setNegativeButton(clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live items are refused, and so
     * is a ringtone on a device that is not a phone. Otherwise SetRingtoneService is started with
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem;

            audioItem = null;
            if (playlist != null)
            {
                // An invalid index leaves audioItem null, which shows the
                // could_not_get_selected_item toast.
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLive())
                    {
                        // getRingtoneTypeLabel puts the kind into the message, for example the
                        // alarm_sound label for TYPE_ALARM.
                        Toast.makeText(Audio178821.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ((!isCellularPhone()) && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(Audio178821.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent;

                        intent = new Intent(Audio178821.this, SetRingtoneService.class);
                        intent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio178821.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();                }
            }
            else
            {
                Toast.makeText(Audio178821.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();            }
        }
        else
        {
            Toast.makeText(Audio178821.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
}
