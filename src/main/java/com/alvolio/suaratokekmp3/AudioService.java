/*
 * Drives one MediaPlayer through a playlist. Play, pause, stop, previous and next arrive as
 * startService actions in onStartCommand, while bound screens use the getters, seekTo and the
 * playlist setters directly. Every new track goes through load, which resets the player, announces
 * the track and its text, enters Preparing and calls prepareAsync; onPrepared then starts playback
 * only if the state is still Preparing, so a pause during preparation holds the track. Every state
 * change goes through setState, which mirrors it into the playlist and broadcasts it. Completion
 * advances the playlist or ends the service, and any player error ends in fail.
 */
package com.alvolio.suaratokekmp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it for direct calls,
 * send it the actions below with startService, and follow it through its broadcasts (sent to this
 * app only, with CATEGORY_DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing spans prepareAsync to onPrepared; Paused can be entered from Preparing, in which
     * case the track finishes preparing but is not started.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * onStartCommand compares against these strings, and the get...Action methods return the same
     * ones.
     */
    static final String ACTION_PLAY = "com.alvolio.suaratokekmp3.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.alvolio.suaratokekmp3.audio.action.PAUSE";
    static final String ACTION_STOP = "com.alvolio.suaratokekmp3.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.alvolio.suaratokekmp3.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.alvolio.suaratokekmp3.audio.action.NEXT";

    /**
     * STATE_CHANGED carries EXTRA_STATE, EXTRA_PLAYER_TYPE and EXTRA_CURRENT_ITEM;
     * NOW_PLAYING_TEXT_CHANGED carries EXTRA_NOW_PLAYING_TEXT; POSITION_CHANGED carries
     * EXTRA_SEEK_POSITION; ERROR carries EXTRA_ERROR_MESSAGE; TRACK_CHANGED carries no extras.
     */
    static final String BROADCAST_STATE_CHANGED = "com.alvolio.suaratokekmp3.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.alvolio.suaratokekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.alvolio.suaratokekmp3.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.alvolio.suaratokekmp3.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.alvolio.suaratokekmp3.broadcast.ERROR";

    /**
     * EXTRA_TRACK_INDEX is read only from PLAY; EXTRA_PLAYER_TYPE is read from any action and
     * echoed in every state broadcast.
     */
    static final String EXTRA_TRACK_INDEX = "com.alvolio.suaratokekmp3.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.alvolio.suaratokekmp3.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.alvolio.suaratokekmp3.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.alvolio.suaratokekmp3.extra.CURRENT_ITEM";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.alvolio.suaratokekmp3.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.alvolio.suaratokekmp3.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.alvolio.suaratokekmp3.extra.ERROR_MESSAGE";

    /**
     * Where (ms) the next track that finishes preparing starts; used once, then reset to 0.
     */
    int startIndex;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    /**
     * Created on the first load and reused for later tracks through reset; released and cleared
     * only in onDestroy.
     */
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next reset; getPosition, getDuration, seekTo and
     * resuming a pause all check it, because those MediaPlayer calls need a prepared player.
     */
    private boolean prepared;
    /**
     * Change it only through setState, so that the playlist copy and the broadcast stay in step.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * The item last given to load; stop leaves it set, so titles and state broadcasts still name
     * it.
     */
    private AudioItem currentItem;
    private boolean autoPlay;
    /**
     * Stays 0 until an action carries EXTRA_PLAYER_TYPE.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The player type is stored before the action runs, so the state broadcasts that the
        // action triggers already carry the new value.
        String action = intent.getAction();
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
        if (ACTION_PLAY.equals(action)) {
            // A missing extra gives -1, which play treats as an invalid index and replaces with
            // the current or first track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            // The track changes only when the playlist reports that it moved; a false result
            // leaves playback untouched.
            if (playlist != null && playlist.previous()) {
                changeTrack();
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            // MANUAL here and COMPLETED in onCompletion tell advance what caused the move.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        }
        // Not sticky: after the process is killed the service is not recreated until a new action
        // is sent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // prepared is cleared along with the release, so no getter touches the released player.
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Taking a playlist that is not the same as the one playing stops the playback first.
     */
    public void setPlaylist(Playlist p) {
        // Example: while Playing, passing null or a playlist for which isSameAs is false resets
        // the player and broadcasts Stopped before the swap; passing the same playlist keeps
        // playback running.
        if (state != PlaybackState.Stopped && (p == null || !p.isSameAs(playlist))) {
            stop();
        }
        playlist = p;
        if (p != null) {
            // The new playlist takes the current state at once, because no setState may follow.
            p.playbackState = state;
        }
    }

    /**
     * When set, PREVIOUS and NEXT also start the new track while the service is stopped;
     * otherwise they only move the playlist's current index then.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean hasTrack() {
        // Reports preparation, not whether a track is chosen: it is false during Preparing and
        // after stop or fail.
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track comes from the network rather than an asset or a file.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isWebUrl();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The now-playing text: the current track's title, or its uri when it has none.
     */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // An empty title counts as missing: title "" with uri "a.mp3" gives "a.mp3"; with no item
        // or uri the result is "", never null.
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Ignored before preparation; the broadcast carries the requested ms, not a position read
        // back from the player.
        if (prepared) {
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * An index that is not valid plays the playlist's current track, or its first. A paused
     * track is resumed and a playing one left as it is.
     */
    private void play(int index) {
        // With no playlist or an empty one, PLAY does nothing and broadcasts nothing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with a valid current index 3 plays track 3; if the current index
            // is not valid either, track 0 plays.
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Once not Stopped, the same track is never restarted: Playing is left alone and Paused
        // resumes. A Stopped service or a different item always reloads.
        if (state != PlaybackState.Stopped && AudioItem.areSameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                }
                else {
                    // Paused during preparation: going back to Preparing lets onPrepared start the
                    // track when it is ready.
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        load(item);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            // The player has not started yet, so only the state changes; onPrepared then leaves
            // the track unstarted.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The player is null if no track has been loaded yet; reset rather than release keeps it
        // for the next load.
        if (player != null) {
            player.reset();
        }
        prepared = false;
        // Avoids a second Stopped broadcast when already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void changeTrack() {
        // While stopped without autoPlay only the playlist index moves: screens hear
        // TRACK_CHANGED, but nothing loads and currentItem still holds the old item.
        if (state == PlaybackState.Stopped && !autoPlay) {
            sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        }
        else {
            load(playlist.getCurrentItem());
        }
    }

    /**
     * Sets the track as the player's source and prepares it; it starts in onPrepared.
     */
    private void load(AudioItem item) {
        // The listeners are attached once, when the player is created; later loads only reset it.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        else {
            player.reset();
        }
        prepared = false;
        currentItem = item;
        // Broadcast order for every load: TRACK_CHANGED, then the now-playing text, then Preparing
        // from setState.
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        sendBroadcast(text);
        setState(PlaybackState.Preparing);
        try {
            // Assets are opened under the playlist's folder when it has one: folder "audio" with
            // uri "a.mp3" opens "audio/a.mp3"; a null or empty folder uses the uri alone.
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            // onPrepared or onError follows later on the player's callback.
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException e) {
            // A source that cannot be set is handled like a player error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // startIndex is in ms and applies once: 30000 seeks 30 s in and is then cleared, so the
        // next track starts at 0.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        // If a pause came during preparation the state is Paused, and the prepared track waits for
        // PLAY to start it.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist's repeat mode decides: ONE_TRACK replays the track, ALL_TRACKS wraps to the
     * first, and OFF stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance reports a next track, it loads at once whatever autoPlay says; otherwise
        // the player is reset and the service stops itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            load(playlist.getCurrentItem());
        }
        else {
            stop();
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * Stops, then reports the track that could not be played; in that order, so that the
     * screens show the message after they have cleared the title for the stop.
     */
    private void fail() {
        // The title is read before anything is reset, so the message names the track that failed.
        String title = getTrackTitle();
        player.reset();
        prepared = false;
        // Unlike stop, this broadcasts Stopped even when already stopped, and the service keeps
        // running.
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        // Sent as the enum's name, e.g. "Playing", which PlaybackState.valueOf turns back into the
        // value.
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }
}
