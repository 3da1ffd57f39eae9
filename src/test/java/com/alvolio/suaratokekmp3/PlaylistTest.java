/*
 * Tests Playlist and its nested helpers against the three asset tracks shipped for one screen, and
 * against a podcast feed served from a local HTTP server. shipped builds the fixed list from four
 * parallel resource arrays, serve starts the server and returns its feed URL, and walk records the
 * current index across manual advances. The two latches link the server thread and the test:
 * requested tells the cancel test that the fetch has begun, and release frees a handler told to
 * stall. Other tests cover repeat and shuffle navigation, parcel and JSON-file round trips, and
 * feed expansion and its detection.
 */
package com.alvolio.suaratokekmp3;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Doubles as the playlist id and the asset folder; the first test shows folder equals it, and
     * track files are opened at folder + "/" + uri.
     */
    private static final String ID = "Audio178818/playlist_653313_245788_178818";
    /**
     * Three items, of which only two carry an enclosure, so expansion yields two tracks. The
     * channel's author, title, description, image url, category, language and outer
     * itunes:category supply playlist and track fields.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test Cast</title><description>About tones</description><language>en</language>"
            + "<itunes:author>Cast Author</itunes:author><category>Arts</category>"
            + "<itunes:category text=\"Music\"><itunes:category text=\"Sub\"/></itunes:category>"
            + "<image><url>http://127.0.0.1/logo.png</url><title>Logo</title></image>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/ep1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 2</title><itunes:author>Guest</itunes:author>"
            + "<enclosure url=\"http://127.0.0.1/ep2.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Counted down when the server receives any request, so the cancel test knows the expander is
     * already waiting on the network.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds a stalling handler for up to 10 seconds; only tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void tearDown() {
        // Frees a stalled handler before stopping the server, so its thread does not wait out the
        // full 10 seconds.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The four arrays are matched by index: files, titles, descriptions and types; the id is
     * assigned directly on the expander before the tracks are added.
     */
    private Playlist shipped() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = ID;
        return expander.addTracks(context, R.array.Audio178818_track_files, R.array.Audio178818_track_titles,
                R.array.Audio178818_track_descriptions, R.array.Audio178818_track_types).build();
    }

    private String serve(final String body, final boolean stall) throws IOException {
        // Port 0 lets the system choose a free port, which the returned URL then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so the "/feed.xml" in the URL is only cosmetic.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requested.countDown();
                try {
                    // A stalling handler answers only after release fires or 10 seconds pass; if
                    // interrupted, it returns without sending a response.
                    if (stall) {
                        release.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    /**
     * Gives steps + 1 indices: the starting index, then one after each MANUAL advance. A fresh
     * shipped list walked 4 steps gives [-1, 0, 1, 2, 2], because the index stays on the last
     * track when repeat is off.
     */
    private List<Integer> walk(Playlist p, int steps) {
        List<Integer> seen = new ArrayList<Integer>();
        seen.add(p.currentIndex());
        for (int i = 0; i < steps; i++) {
            p.advance(Playlist.AdvanceReason.MANUAL);
            seen.add(p.currentIndex());
        }
        return seen;
    }

    @Test
    public void buildsScreenPlaylistFromShippedArraysWithBundledAssets() throws IOException {
        Playlist p = shipped();
        assertEquals(3, p.size());
        assertEquals(ID, p.folder);
        // -1 means no track is selected yet.
        assertEquals(-1, p.currentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, p.playbackState);
        assertEquals("Tone 1 (330 Hz)", p.getItem(0).title);
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            assertTrue(item.isAsset());
            assertFalse(item.isDownloadable() || item.isWebUrl() || item.type.isLive());
            // openFd only opens assets stored uncompressed, as the screens and the service need
            assertTrue(context.getAssets().openFd(p.folder + "/" + item.uri).getLength() > 0);
        }
        // An index past the end gives null, not an exception.
        assertNull(p.getItem(3));
        assertEquals(1, p.indexOfUri("tone_2.mp3"));
        assertEquals(2, p.indexOf(p.getItem(2)));
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist p = shipped();
        assertEquals(Arrays.asList(-1, 0, 1, 2, 2), walk(p, 4));
        // Completing the last track with repeat off reports that there is no next track.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        p.previous();
        assertEquals(1, p.currentIndex());
        p.setCurrentIndex(0);
        // previous on the first track returns false and keeps the index.
        assertFalse(p.previous());
        assertEquals(0, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        // In ONE_TRACK mode a completed track is replayed, so the index stays at 2 and advance
        // reports true.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        // A manual advance still moves on in ONE_TRACK mode, wrapping from the last track (2) to
        // the first (0).
        assertEquals(0, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.previous();
        // In ALL_TRACKS mode previous wraps from track 0 to the last track, 2.
        assertEquals(2, p.currentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.currentIndex());
    }

    @Test
    public void shuffleKeepsOneOrderStartingAtTheCurrentTrack() {
        Playlist p = shipped();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        boolean reordered = false;
        for (int round = 0; round < 20; round++) {
            p.setCurrentIndex(1);
            // Shuffling with track 1 current must put track 1 first in the shuffled order.
            p.shuffle();
            List<Integer> seen = walk(p, 6);
            assertEquals(1, (int) seen.get(0));
            // The first three indices visited must be a permutation of all three tracks.
            assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), new HashSet<Integer>(seen.subList(0, 3)));
            // With ALL_TRACKS on, the second pass repeats the same shuffled order instead of
            // reshuffling.
            assertEquals(seen.subList(0, 3), seen.subList(3, 6));
            p.previous();
            // After six steps the list is back at the start of the order, so previous wraps to its
            // last entry, seen.get(2). For the order 1, 2, 0 that is track 0.
            assertEquals(seen.get(2), (Integer) p.currentIndex());
            // Plain order from track 1 would visit 2 next, so a 0 in second place proves some
            // round was really reordered.
            reordered |= seen.get(1) == 0;
        }
        assertTrue(reordered);
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(1);
        p.shuffle();
        p.advance(Playlist.AdvanceReason.MANUAL);
        p.advance(Playlist.AdvanceReason.MANUAL);
        // With repeat off, two advances visit the other two shuffled tracks, and a third finds
        // none.
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void itemSurvivesParcelAndPlaylistSurvivesJsonFile() throws IOException {
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "A stream", AudioItem.TrackType.LIVE);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start past the
        // written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertArrayEquals(new String[]{item.uri, item.title, item.description, item.artist, item.album, item.year},
                new String[]{copy.uri, copy.title, copy.description, copy.artist, copy.album, copy.year});
        assertTrue(copy.type.isLive());
        assertTrue(AudioItem.areSameTrack(item, copy));

        Playlist p = shipped();
        p.name = "Tones";
        p.author = "Author";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        p.getItem(2).artist = "Someone";
        long before = System.currentTimeMillis();
        // The timestamp checked below is recorded when this write runs, so it must fall between
        // before and the time of the check.
        new Playlist.PlaylistFile(p).write(context, "test_playlist.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context, "test_playlist.json");
        assertFalse(file.hasFailed() || file.isCancelled());
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist read = file.getPlaylist(context);
        // The read playlist must match in tracks and in order; the asserts that follow cover
        // fields outside the track list.
        assertTrue(read.isSameAs(p) && read.hasSameOrder(p));
        assertEquals(ID, read.folder);
        assertEquals("Tones", read.name);
        assertEquals("Author", read.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.currentIndex());
        assertEquals("Someone", read.getItem(2).artist);
        assertTrue(read.getItem(0).isAsset());

        Playlist.PlaylistFile absent = new Playlist.PlaylistFile();
        try {
            absent.read(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(absent.hasFailed());
        }
    }

    @Test
    public void expandsPodcastFeedIntoTracks() throws IOException {
        String url = serve(FEED, false);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Cast");
        expander.description = "old";
        Playlist p = expander.expand(new String[]{"tone_1.mp3", url}, new String[]{"Tone", "Feed"},
                new String[]{"", ""}, new String[]{"asset", "podcast"}).build();
        assertNotNull(p);
        // After a finished expansion the expander is no longer running, pending or cancelled.
        assertFalse(expander.isRunning() || expander.isPending() || expander.isCancelled());
        // One asset plus the two feed items with enclosures; "No audio" has no enclosure and gives
        // no track.
        assertEquals(3, p.size());
        assertTrue(p.getItem(0).isAsset());
        AudioItem first = p.getItem(1);
        assertEquals("http://127.0.0.1/ep1.mp3", first.uri);
        assertEquals("Episode 1", first.title);
        assertEquals("First", first.description);
        assertEquals("Cast Author", first.artist);
        assertEquals("Test Cast", first.album);
        // The year comes from the pubDate "Mon, 01 Jan 2024 ...".
        assertEquals("2024", first.year);
        assertTrue(first.isDownloadable());
        // An item's own itunes:author overrides the channel author as artist.
        assertEquals("Guest", p.getItem(2).artist);
        // The feed's description replaces the "old" one set on the expander.
        assertEquals("About tones", p.description);
        assertEquals("Cast Author", p.author);
        assertEquals("http://127.0.0.1/logo.png", p.imageUrl);
        assertEquals("Arts", p.category);
        // Genre takes the outer itunes:category ("Music"), and category takes the plain category
        // element ("Arts").
        assertEquals("Music", p.genre);
        assertEquals("en", p.language);
    }

    @Test
    public void cancelStopsAnExpansionInProgress() throws Exception {
        String url = serve(FEED, true);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Cast");
        final String[] entry = {url};
        // Runs expand on its own thread, because the stalled server would block the test thread.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                expander.expand(entry, new String[]{"Feed"}, new String[]{""}, new String[]{"podcast"});
            }
        });
        worker.start();
        // Waiting until the server has seen the request makes sure cancel lands while the fetch is
        // in progress.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        // release fires only in tearDown, so the worker can end within 5 seconds only if cancel
        // interrupts the waiting fetch.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        // A cancelled expander builds no playlist.
        assertNull(expander.build());
    }

    @Test
    public void isExpandableOnlyWithAFeedEntry() {
        // The shipped arrays hold only asset entries, so they are not expandable.
        assertFalse(Playlist.isExpandable(context, R.array.Audio178818_track_types, R.array.Audio178818_track_files));
        final Resources base = context.getResources();
        final Resources withFeed = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Any id other than the types array gets the files array, so both lookups see one
                // asset entry and one feed URL.
                return id == R.array.Audio178818_track_types ? new String[]{"asset", "podcast"}
                        : new String[]{"tone_1.mp3", "http://127.0.0.1/feed.xml"};
            }
        };
        Context wrapped = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return withFeed;
            }
        };
        assertTrue(Playlist.isExpandable(wrapped, R.array.Audio178818_track_types, R.array.Audio178818_track_files));
    }
}
