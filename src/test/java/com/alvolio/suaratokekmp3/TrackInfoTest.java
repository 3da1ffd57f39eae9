/*
 * Tests the background tasks that read track tags and stream status, and the service that sets a
 * notification sound. Robolectric's metadata retriever is seeded with tags, or with an exception,
 * for each data source. A local HTTP server supplies status pages, and idleUntil polls the main
 * looper until the listener or callback has been called the expected number of times.
 * startRingtoneService runs the service synchronously and collects the actions of its broadcasts;
 * the test then checks the sound's MediaStore row and its bytes.
 */
package com.alvolio.suaratokekmp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The same asset folder that PlaylistTest uses as its playlist id.
     */
    static final String FOLDER = "Audio178818/playlist_653313_245788_178818";
    static final String ASSET = "tone_1.mp3";

    /** Lets the task's background thread finish and runs its onPostExecute on the main looper. */
    private static void idleUntil(List<?> calls, int count) throws InterruptedException {
        // Gives up silently after 1000 rounds of 5 ms (about 5 seconds), leaving the size
        // assertion to report the failure.
        for (int i = 0; i < 1000 && calls.size() < count; i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void tagsOfAnAssetReachTheListenerAndAnUnreadableSourceGivesNull() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's retriever reads no file: it serves the tags registered for a data source.
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + ASSET);
        // The tags are keyed by descriptor, offset and length, so the same AssetFileDescriptor is
        // passed to the task below.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        // A device throws this for a file it cannot open.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/missing.mp3"),
                new IllegalArgumentException());

        final List<TrackInfo> results = new ArrayList<TrackInfo>();
        TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                results.add(info);
            }
        };
        // Both tasks share one listener; the second starts only after the first result arrived, so
        // results keep this order.
        new AssetTrackInfoTask(listener).execute(afd);
        idleUntil(results, 1);
        new FileTrackInfoTask(listener).execute("/sdcard/missing.mp3");
        idleUntil(results, 2);

        assertEquals(2, results.size());
        TrackInfo info = results.get(0);
        assertEquals("Tone", info.title);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2015", info.year);
        // An unreadable file still reaches the listener, with null in place of a TrackInfo.
        assertNull(results.get(1));
    }

    @Test
    public void statusPageIsParsedAndAnErrorPageGivesTheFailurePath() throws Exception {
        // Kept in an array so the handler always serves the current body and the test can swap in
        // an error page.
        final String[] page = {"<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler serves only /7.html, though the stream URI's path is "/;stream.mp3", so a
        // parsed result proves the task fetched that page.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = page[0].getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            final List<Object> calls = new ArrayList<Object>();
            MetadataFetchTask.TrackCallback callback = new MetadataFetchTask.TrackCallback() {
                @Override
                public void onShoutcastInfo(ShoutcastInfo info) {
                    calls.add(info);
                }

                @Override
                public void onFileReady(String status, int code) {
                    calls.add(status + " " + code);
                }
            };
            new MetadataFetchTask(callback).execute(uri);
            idleUntil(calls, 1);
            assertEquals(1, calls.size());
            ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
            // The first six comma-separated numbers map in order to current listeners, online
            // flag, peak, maximum, unique listeners and bitrate.
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.online);
            assertEquals(30, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            // The title keeps its own comma, so splitting stops after the six numeric fields.
            assertEquals("Artist - Song, live", info.getStreamTitle());

            calls.clear();
            page[0] = "<html><head><title>Error</title></head><body><h1>Service Unavailable</h1></body></html>";
            new MetadataFetchTask(callback).execute(uri);
            // An error page brings two callbacks, which are awaited together.
            idleUntil(calls, 2);
            assertEquals(2, calls.size());
            // First onFileReady with the stream URI and code -3, then onShoutcastInfo with null.
            assertEquals(uri + " -3", calls.get(0));
            assertNull(calls.get(1));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Reads the stream to its end, closes it, and returns every byte read.
     */
    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static List<String> startRingtoneService(Application app, String uri) {
        final List<String> actions = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.alvolio.suaratokekmp3.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        // Registered before the service runs, so no broadcast it sends is missed.
        app.registerReceiver(receiver, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(uri, "Tone", "", AudioItem.TrackType.ASSET));
        intent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // handleIntent runs the service's work synchronously on this thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Delivers the broadcasts queued on the main looper before the receiver is removed.
        shadowOf(getMainLooper()).idle();
        app.unregisterReceiver(receiver);
        return actions;
    }

    @Test
    public void ringtoneServiceSetsTheCopyAsNotificationSoundOrBroadcastsError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("[com.alvolio.suaratokekmp3.SetRingtoneService.ERROR]",
                startRingtoneService(app, "missing.mp3").toString());
        // After a failure, no notification sound has been set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        assertEquals("[com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_SET]",
                startRingtoneService(app, ASSET).toString());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        assertTrue(row.moveToFirst());
        // The relative path carries a trailing slash, so the expected text is "Notifications/
        // tone_1.mp3": the path, a space, then the display name.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/ " + ASSET, row.getString(0) + " " + row.getString(1));
        row.close();
        // The sound must be a byte-for-byte copy of the asset.
        assertArrayEquals(read(app.getAssets().open(FOLDER + "/" + ASSET)),
                read(app.getContentResolver().openInputStream(sound)));
    }
}
