/*
 * Robolectric tests for AudioCacheService covering download, a web-page answer, save and load of
 * the cache map, and delete. A local JDK HttpServer answers each request with the request path as
 * the body, so a cached file's content shows which URI it came from. The service works on other
 * threads and may itself start services, so nothing is checked right after a start. Instead, await
 * polls: relay hands those started intents to lazily built controllers, the main looper is idled
 * so broadcasts reach the receiver, and the collected broadcasts are scanned, for up to 10 s.
 * start and relay share one counter, so every start command gets a new id.
 */
package com.alvolio.suaratokekmp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Context for the receiver, and the app whose shadow queues the intents passed to
     * startService.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private final List<String> acceptHeaders = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Keyed by service class name, so repeated intents for one service reach the same instance
     * instead of a new one.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<String, ServiceController<? extends Service>>();
    private HttpServer server;
    private int startId;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each answer's body is its own path; .html paths answer as a web page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
                String path = exchange.getRequestURI().getPath();
                // The body is the path's bytes, for example "/one.mp3", with the length sent up
                // front.
                byte[] body = path.getBytes("UTF-8");
                // Only paths ending in .html answer as text/html, which webPageAnswerEndsInError
                // relies on.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_ERROR,
                AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Calls onStartCommand directly through the controller, so these intents never enter the
     * started-service queue that relay drains.
     */
    private AudioCacheService start(ServiceController<AudioCacheService> controller, String action, String extra, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Hands the service intents started so far to their services, as the system would. */
    private void relay() throws ClassNotFoundException {
        Intent next;
        // Each call removes one queued intent, so the loop ends once every intent started so far
        // is delivered; a helper's own starts are picked up in the same loop.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> controller = helpers.get(name);
            if (controller == null) {
                // The class comes from the intent's component name; ClassNotFoundException
                // propagates and fails the test.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                helpers.put(name, controller);
            }
            controller.withIntent(next).startCommand(0, ++startId);
        }
    }

    /** Waits (10 s at most) for this service broadcast with the URI or filename given. */
    private Intent await(String action, String extra, String value) throws Exception {
        // The deadline is wall-clock time, because downloads run on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            relay();
            shadowOf(getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                // Both action and extra must match; earlier broadcasts stay in the list, so an old
                // match is returned too unless the test has cleared it.
                if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(extra))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no " + action + " for " + value);
        return null;
    }

    private String download(ServiceController<AudioCacheService> cache, String path) throws Exception {
        String uri = url(path);
        start(cache, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        return uri;
    }

    @Test
    public void downloadsTwoFilesIntoTheCache() throws Exception {
        // Both downloads start before any await, so they may run at once.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        String first = download(cache, "/one.mp3");
        String second = download(cache, "/two.mp3");
        for (String uri : new String[] {first, second}) {
            Intent done = await(AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.EXTRA_FROM_URI, uri);
            String path = done.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            assertTrue(path.startsWith(cache.get().getCacheDirectory()));
            // The text after the last '/', such as "/one.mp3", equals the path the server echoed
            // as the body.
            assertArrayEquals(uri.substring(uri.lastIndexOf('/')).getBytes("UTF-8"), Files.readAllBytes(new File(path).toPath()));
            assertTrue(cache.get().isCached(uri));
        }
        assertFalse(cache.get().getItemPath(first).equals(cache.get().getItemPath(second)));
        assertEquals(Collections.nCopies(2, "audio/*"), acceptHeaders);
    }

    @Test
    public void webPageAnswerEndsInError() throws Exception {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        String uri = download(cache, "/login.html");
        // The error broadcast names the URI under EXTRA_FILE, not EXTRA_FROM_URI.
        Intent error = await(AudioCacheService.ACTION_ERROR, AudioCacheService.EXTRA_FILE, uri);
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.get().getItemStatus(uri));
        assertFalse(cache.get().isCached(uri));
        // The failed item still has a path, but no file is left at it.
        assertFalse(new File(cache.get().getItemPath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws Exception {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        // A file that is not there yet loads as an empty map.
        start(cache, AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "CacheTest_cache.dat");
        await(AudioCacheService.ACTION_LOADED, AudioCacheService.EXTRA_FILENAME, "CacheTest_cache.dat");
        String uri = download(cache, "/kept.mp3");
        await(AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.EXTRA_FROM_URI, uri);
        // Saved after the download, so the map written holds the item as DOWNLOADED.
        start(cache, AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "CacheTest_cache.dat");
        await(AudioCacheService.ACTION_SAVED, AudioCacheService.EXTRA_FILENAME, "CacheTest_cache.dat");
        // Without clearing, the earlier LOADED broadcast for the same filename would satisfy the
        // second await at once.
        broadcasts.clear();

        ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
        // The fresh instance starts without the item, so what follows can only come from the saved
        // file.
        assertFalse(fresh.get().containsItem(uri));
        start(fresh, AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "CacheTest_cache.dat");
        await(AudioCacheService.ACTION_LOADED, AudioCacheService.EXTRA_FILENAME, "CacheTest_cache.dat");
        assertTrue(fresh.get().isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.get().getItemStatus(uri));
        // The loaded entry points at the file the first instance wrote.
        assertEquals(cache.get().getItemPath(uri), fresh.get().getItemPath(uri));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        String uri = download(cache, "/gone.mp3");
        File file = new File(await(AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.EXTRA_FROM_URI, uri)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(file.exists());
        start(cache, AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
        await(AudioCacheService.ACTION_DELETED, AudioCacheService.EXTRA_FROM_URI, uri);
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(uri));

        // A delete whose result comes after the service is destroyed still reports it.
        String last = download(cache, "/last.mp3");
        File lastFile = new File(await(AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.EXTRA_FROM_URI, last)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        start(cache, AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, last);
        // Helper controllers built by relay are not destroyed here, so await can keep relaying to
        // them after the cache service is gone.
        cache.destroy();
        await(AudioCacheService.ACTION_DELETED, AudioCacheService.EXTRA_FROM_URI, last);
        assertFalse(lastFile.exists());
    }
}
