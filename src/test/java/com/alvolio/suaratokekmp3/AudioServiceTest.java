/*
 * Robolectric tests that drive AudioService through start-command intents and check both its
 * broadcasts and its getters. setUp makes every shadow media source report DURATION ms and keeps
 * the shadow of each player created. It also records every state, track and error broadcast in
 * arrival order, builds a playlist from resource arrays and hands it to a created but not yet
 * started service. send delivers an action with an optional track index, then idles the main
 * looper so prepared callbacks and broadcasts run before the assertions. complete advances the
 * clock by one full track so playback reaches its end.
 */
package com.alvolio.suaratokekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Track length in ms reported for every source; complete() idles exactly this long so a
     * started track finishes.
     */
    private static final int DURATION = 2000;

    /**
     * Filled by the receiver in arrival order; lastState scans it from the end, and tests clear it
     * to count only later broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Set by the create listener to the shadow of the newest MediaPlayer, which the error test
     * uses to raise an error on the service's player.
     */
    private ShadowMediaPlayer shadowPlayer;

    @Before
    public void setUp() {
        // Robolectric's player knows no media: every source gets DURATION ms, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                shadowPlayer = shadow;
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        // All three AudioService broadcast actions go to one receiver, so the list keeps their
        // relative order.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Four parallel resource arrays give files, titles, descriptions and types; the tests use
        // indices 0 to 2, and wrapping from 2 to 0 shows index 2 is the last track.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = "Audio178824/playlist_653313_245788_178824";
        playlist = expander.addTracks(context, R.array.Audio178824_track_files, R.array.Audio178824_track_titles,
                R.array.Audio178824_track_descriptions, R.array.Audio178824_track_types).build();
        // create() runs only onCreate; each test starts the service through send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    @Test
    public void playOfTrackOneBroadcastsPlayingWithThatItem() {
        send(service.getPlayAction(), 1);

        Intent state = lastState();
        assertEquals("Playing", state.getStringExtra(AudioService.EXTRA_STATE));
        AudioItem item = state.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
        assertEquals(playlist.getItem(1).uri, item.uri);
        assertEquals(1, playlist.currentIndex());
        assertEquals(DURATION, service.getDuration());
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        send(service.getPlayAction(), 0);
        // Advancing the shadow clock 500 ms moves the started player's position, hence position >=
        // 500 after the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState().getStringExtra(AudioService.EXTRA_STATE));
        int position = service.getPosition();
        assertTrue(position >= 500);

        // After clearing, exactly one broadcast on resume and an unchanged position show that play
        // on the paused track resumes instead of restarting at 0.
        broadcasts.clear();
        send(service.getPlayAction(), 0);
        assertEquals(1, broadcasts.size());
        assertEquals("Playing", lastState().getStringExtra(AudioService.EXTRA_STATE));
        assertEquals(position, service.getPosition());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // With the playlist's starting repeat mode, finishing track 2 stops playback.
        send(service.getPlayAction(), 2);
        complete();
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState().getStringExtra(AudioService.EXTRA_STATE));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 1);
        complete();
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.currentIndex());

        // ALL_TRACKS wraps from the last track, 2, back to 0 and keeps playing.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 2);
        complete();
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.currentIndex());
        assertEquals(playlist.getItem(0).uri, service.getCurrentItem().uri);
    }

    @Test
    public void nextAndPreviousPlayTheNeighbours() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(1).uri, service.getCurrentItem().uri);

        send(service.getPreviousAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(0).uri, service.getCurrentItem().uri);
    }

    @Test
    public void aSourceThatFailsToPrepareBroadcastsError() {
        // Set before send so the player created for this play gets it; the negative preparation
        // delay keeps preparation from completing, so only the error below ends the attempt.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, -1);
            }
        });
        send(service.getPlayAction(), 0);
        // Emulates MediaPlayer reporting an unknown error with an I/O extra through the listener
        // the service registered.
        shadowPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();

        // The error must be the very last broadcast, with no state broadcast after it.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertNotNull(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
    }

    /**
     * A negative trackIndex leaves out the extra, as pause, next and previous do.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        // Every call reuses start id 1; idling afterwards runs what the command posted.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void complete() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    /**
     * Skips track and error broadcasts to find the newest state broadcast; throwing AssertionError
     * fails the calling test.
     */
    private Intent lastState() {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no state broadcast");
    }
}
