/*
 * Runs DownloaderManager against a local JDK HTTP server. The server returns the same 100000-byte
 * model for every path except one ending in missing.bin, which gets a 404. A single test covers a
 * first download into the cache folder, a repeat answered from the cached file, a 404 error and an
 * MD5 mismatch, checking the events recorded and the file written. Events serves both as the
 * per-download listener and as the update callback given to init, and its latch lets the test
 * block until completed or error arrives.
 */
package com.alibaba.ailabs.ar.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.ailabs.ar.utils.ScreenUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloaderManagerTest {
    /**
     * Shared by the server's responses and the byte comparison; it is refilled before each test.
     */
    private static final byte[] MODEL = new byte[100_000];
    private HttpServer server;
    private String base;

    /** Records the events of one download and lets the test wait for its end. */
    static class Events implements DownloaderManager.DownloadListener, DownloaderManager.UpdateCallback {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Only completed and error count the latch down, so await returns once the download ends
         * either way; start, progress and paused never release it.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String path;
        int code;

        public void onStart() { events.add("start"); }
        public void onProgress(long finished, long total) { events.add("progress"); }
        public void onPaused(boolean isNetworkLimit) { events.add("paused"); }
        public void onCompleted(boolean fromCache, long elapsed, String bizId, String path) {
            // A cache hit records only "cached", while a fresh download records the bizId, so the
            // test can tell which id reached the callback.
            events.add(fromCache ? "cached" : "completed:" + bizId);
            this.path = path;
            done.countDown();
        }
        public void onCanceled() { events.add("canceled"); }
        public void onError(int code, String message) { events.add("error"); this.code = code; done.countDown(); }
        public void onStart(String url) { onStart(); }
        public void onProgress(String url, long finished, long total) { onProgress(finished, total); }
        public void onPaused(String url, boolean isNetworkLimit) { }
        /**
         * The update callback passes the url where the listener would pass a bizId, so the update
         * callback's recorded entry is "completed:" followed by the url.
         */
        public void onCompleted(String url, boolean fromCache, long elapsed, String bizId, String path) { onCompleted(fromCache, elapsed, url, path); }
        public void onCanceled(String url) { }
        public void onError(String url, int code, String message) { onError(code, message); }

        Events await() throws InterruptedException {
            // If neither completed nor error arrives within 20 s, the test fails instead of
            // hanging.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < MODEL.length; i++) {
            // (byte) i wraps every 256 values, so the content is not uniform and a shifted or
            // truncated file fails the array comparison.
            MODEL[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("missing.bin")) {
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Every other path, including other.bin, gets the same fixed-length 100000-byte
                // body.
                exchange.sendResponseHeaders(200, MODEL.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(MODEL);
                }
            }
            exchange.close();
        });
        server.start();
        // Every url the test builds lies under /files/, and the handler looks only at the
        // missing.bin suffix.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsIntoTheCacheThenCompletesFromTheFileAndReportsErrors() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String cachePath = ScreenUtils.getCachePath(context);
        // Robolectric reports block counts for the cache path (100000 total, 50000 free and
        // available), so any free-space query made on that path sees room.
        ShadowStatFs.registerStats(cachePath, 100_000, 50_000, 50_000);
        Events update = new Events();
        DownloaderManager manager = DownloaderManager.getInstance();
        manager.init(context, update);

        Events first = new Events();
        // The three-argument form carries a bizId, which must come back in onCompleted.
        manager.startDownload("model-1", base + "model.bin", first);
        first.await();
        // The update callback registered in init must also hear of this download.
        update.await();
        assertEquals("start", first.events.get(0));
        assertTrue(first.events.contains("progress"));
        assertEquals("completed:model-1", first.events.get(first.events.size() - 1));
        // The file is named after the last url segment and placed directly under the cache path.
        assertEquals(cachePath + "/model.bin", first.path);
        assertArrayEquals(MODEL, Files.readAllBytes(new File(first.path).toPath()));
        assertEquals("completed:" + base + "model.bin", update.events.get(update.events.size() - 1));

        Events again = new Events();
        manager.startDownload(base + "model.bin", again);
        // The same url again without a bizId must produce a cache hit as the only event, with no
        // start or progress.
        assertEquals(Collections.singletonList("cached"), again.await().events);

        Events missing = new Events();
        manager.startDownload(base + "missing.bin", missing);
        assertEquals(404, missing.await().code);
        // A 404 must leave no partial file in the cache.
        assertFalse(new File(cachePath, "missing.bin").exists());

        Events wrongMd5 = new Events();
        // The fourth argument is an expected MD5 that the test treats as not matching the served
        // bytes, and it expects the manager to report code -11.
        manager.startDownload(base + "other.bin", wrongMd5, "0123456789abcdef0123456789abcdef");
        assertEquals(-11, wrongMd5.await().code);
    }
}
