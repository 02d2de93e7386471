/*
 * Runs the cache service's download path end to end against a local HttpServer that serves three
 * paths. Each test launches the screen through Host and asks AudioCacheService for a download by
 * intent, direct call or context menu. Host then delivers the recorded service starts, so
 * FileDownloader fetches from the server. A receiver registered on LocalBroadcastManager in setUp
 * keeps every FileDownloader and AudioCache broadcast in events, which count and only then query.
 * The slow handler and its two latches let the cancel test hold a download half sent while it
 * cancels.
 */
package com.renvafen.maqarit18;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads asked of the cache service as the screen asks for them, fetched by FileDownloader
 * from a small server on 127.0.0.1 standing in for the track's web host.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.renvafen.maqarit18.";
    /**
     * 200 KiB, that is 204800 bytes, refilled in every setUp from the same seed so that
     * assertArrayEquals has fixed content to compare against.
     */
    private static final byte[] AUDIO = new byte[200 * 1024];

    // FileDownloader and AudioCache broadcasts, in order
    private final List<Intent> events = new ArrayList<>();
    /**
     * Appends each matching broadcast in arrival order; one test clears events between its cases
     * so that only() sees just the current case.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    // The slow answer sends half, then waits for the test before sending the rest
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Counted down by the test once its cancels are delivered, and again in tearDown, so a handler
     * parked on it always gets to return.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts hits on /track.mp3 and /slow.mp3 only; the cancel test expects 1, which shows the
     * queued track was never fetched.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private ActivityController<Audio469695> screen;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Seed 6 gives the same bytes on every run.
        new Random(6).nextBytes(AUDIO);
        // Port 0 lets the system choose a free port, which url() reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed length, so the answer carries a Content-Length of 204800.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // Status 200 with an HTML body, so the downloader can only fail on the content type;
            // the test expects "text/html" in its error message.
            byte[] page = "<html><body>Not here</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            try {
                // Sends the first 102400 bytes, and the flush lets the client read them before
                // halfSent is counted down.
                body.write(AUDIO, 0, AUDIO.length / 2);
                body.flush();
                halfSent.countDown();
                // Waits at most 10 seconds; on timeout it still tries to send the second half.
                release.await(10, TimeUnit.SECONDS);
                // Offset 102400, length 102400: the two halves cover the whole 204800 bytes
                // because the length is even.
                body.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            } catch (IOException | InterruptedException e) {
                // The downloader hung up
            }
            exchange.close();
        });
        // Any other path is answered 404 by the server itself
        server.start();

        IntentFilter filter = new IntentFilter();
        // Registers all five actions, each with PREFIX in front, as count() and only() build them.
        for (String action : new String[] {"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.ERROR",
                "FileDownloader.broadcast.CANCELLED", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts that carry the
        // default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.application()).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Done before the server stops, so a slow handler still waiting on the latch returns
        // first.
        release.countDown();
        server.stop(0);
        if (screen != null) {
            // The controller is torn down here before Host.reset, which closes only the screens
            // that are not yet destroyed.
            screen.pause().stop().destroy();
        }
        Host.reset();
    }

    @Test
    public void downloadAskedAsTheScreenAsksLandsInTheCacheAndIsSaved() throws Exception {
        screen = Host.launch();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String uri = url("/track.mp3");
        // Context-menu group 12 on the web track, which is downloaded already
        String web = "https://example.com/audio/harbour.mp3";
        // The web track gets a cache path, a cached flag and an empty file at that path, so the
        // context-menu choice below acts on a track the cache already holds.
        cache.cache.setPath(web, cache.cache.createPath(web));
        cache.setItemFlag(web, true);
        new File(cache.getCachePath(web)).getParentFile().mkdirs();
        assertTrue(new File(cache.getCachePath(web)).createNewFile());
        RoboMenuItem again = new RoboMenuItem(2);
        again.setGroupId(12);
        screen.get().onContextItemSelected(again);
        Host.settle();

        // Context-menu group 12's DOWNLOAD intent, as the screen sends it without a bound service
        Intent download = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, Host.application(), AudioCacheService.class);
        download.putExtra(PREFIX + "extra.FROM_URI", uri);
        download.putExtra(PREFIX + "extra.AUTOPLAY", false);
        Host.application().startService(download);
        // settle delivers the DOWNLOAD start, then the FileDownloader start that the cache service
        // records, and idles the IntentService loopers until none are busy.
        Host.settle();

        String path = cache.getCachePath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // No path + ".part" file may be left once the download has finished.
        assertFalse(new File(path + ".part").exists());
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
        // only() also asserts that exactly one DOWNLOADED broadcast was sent.
        assertEquals(path, only("AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        // Reads audio_cache.dat back from the app's private files into a fresh map, so the entry
        // is shown to be saved and not only held in memory.
        AudioCacheMap saved = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(Host.application().openFileInput("audio_cache.dat"))) {
            saved.readFrom(in);
        }
        assertTrue(saved.isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Progress is reported, but not for every buffer read
        int progress = count("FileDownloader.broadcast.PROGRESS");
        // AUDIO.length / 8192 is 25, so there must be between 1 and 24 progress events, fewer than
        // one per 8 KiB read of the body.
        assertTrue(progress + " progress events", progress > 0 && progress < AUDIO.length / 8192);
    }

    @Test
    public void htmlAnswerAndMissingFileEndInError() throws Exception {
        screen = Host.launch();
        AudioCacheService cache = Host.service(AudioCacheService.class);

        // Each case pairs a path with text that the error message must contain; /gone.mp3 has no
        // handler and gets 404.
        String[][] cases = {{"/page.mp3", "text/html"}, {"/gone.mp3", "404"}};
        for (String[] answer : cases) {
            events.clear();
            String uri = url(answer[0]);
            // The screen's bound-service path (group 12 with cacheService set)
            assertTrue(cache.download(uri));
            Host.settle();

            // The AudioCache ERROR below must carry this same message and the requested URI.
            String message = only("FileDownloader.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(answer[1]));
            Intent error = only("AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
            assertEquals(message, error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.State.ERROR, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
            // A failed download leaves no file at the cache path.
            assertFalse(new File(cache.getCachePath(uri)).exists());
            assertEquals(0, count("AudioCache.broadcast.DOWNLOADED"));
        }
    }

    @Test
    public void cancelStopsTheRunningDownloadAndSkipsAQueuedOne() throws Exception {
        screen = Host.launch();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String running = url("/slow.mp3");
        String queued = url("/track.mp3");

        // Both downloads reach the downloader; the first is under way before the second is queued
        assertTrue(cache.download(running));
        // Starts are delivered one at a time rather than through settle, which would wait on the
        // running download; halfSent then proves the slow answer is half sent before the second
        // download is asked for.
        Host.deliver(shadowOf(Host.application()).getNextStartedService());
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        assertTrue(cache.download(queued));
        Host.deliver(shadowOf(Host.application()).getNextStartedService());
        // The DOWNLOADING event comes once the downloader has read the answer's headers
        for (int i = 0; i < 500 && cache.getItem(running).state != CacheItem.State.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.State.DOWNLOADING, cache.getItem(running).state);
        // The second item is still waiting behind the running download.
        assertEquals(CacheItem.State.QUEUED, cache.getItem(queued).state);

        // Context-menu group 13's CANCEL for each
        for (String uri : new String[] {running, queued}) {
            Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null,
                    cache.getApplicationContext(), FileDownloader.class);
            cancel.putExtra(PREFIX + "extra.FROM_URI", uri);
            cancel.putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
            // Names the cache file in use, as the screen's cancel intent does.
            cancel.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", cache.currentFile);
            cache.startService(cancel);
            // Delivered at once: settle would wait for the running download
            Host.deliver(shadowOf(Host.application()).getNextStartedService());
        }
        // Lets the slow handler finish, so settle can drain what remains.
        release.countDown();
        Host.settle();

        assertEquals(2, count("FileDownloader.broadcast.CANCELLED"));
        // Only the slow track was fetched; the cancelled queued download never reached the server.
        assertEquals(1, requests.get());
        for (String uri : new String[] {running, queued}) {
            String path = cache.getCachePath(uri);
            assertEquals(CacheItem.State.CANCELLED, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(path).exists());
            assertFalse(new File(path + ".part").exists());
        }
        assertEquals(0, count("AudioCache.broadcast.DOWNLOADED"));
    }

    private String url(String path) {
        // Builds the URL on the port chosen when the server was created.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : events) {
            if ((PREFIX + action).equals(intent.getAction())) count++;
        }
        return count;
    }

    private Intent only(String action) {
        // Fails with the action name as its message when the count is not exactly 1.
        assertEquals(action, 1, count(action));
        for (Intent intent : events) {
            if ((PREFIX + action).equals(intent.getAction())) return intent;
        }
        throw new AssertionError(action);
    }
}
