/*
 * Checks the shared audio cache service as the Audio469695 screen starts it through Host.launch:
 * loading its file when the screen binds, saving on request, merging a second cache file, deleting
 * cached tracks and downloading from a local HTTP server. A recorder collects every AudioCache and
 * AudioCacheLoader broadcast in events, which count and last search by full action name. A new
 * session is made by closing the screen, calling Host.reset and clearing events, then launching
 * again, so only what was written to app-private files carries over. tearDown stops the server,
 * closes the screen and resets Host, in that order.
 */
package com.renvafen.maqarit18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache service as the screen uses it: bound by the screen, driven by its intents, with the
 * loader, saver, updater and downloader it starts run by Host as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.renvafen.maqarit18.";
    /**
     * Used only as a map key; no test here downloads from it.
     */
    private static final String KEY = "http://127.0.0.1:9/old/track.mp3";

    // Every AudioCache and AudioCacheLoader broadcast, in order
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    /**
     * Set by Host.launch; closeScreen drives it to destroyed and nulls it, so a test may close and
     * relaunch.
     */
    private ActivityController<Audio469695> screen;
    /**
     * Set only by the download test; tearDown stops it when present.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Five AudioCache actions and two AudioCacheLoader ones; the loader's show whether a file
        // was asked for at all.
        for (String action : new String[] {"AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.DOWNLOADED",
                "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND"}) {
            filter.addAction(PREFIX + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.application()).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        closeScreen();
        Host.reset();
    }

    @Test
    public void cacheSavedFromTheScreenIsLoadedWhenItBindsAgain() {
        screen = Host.launch();
        AudioCacheService service = Host.service(AudioCacheService.class);
        // Launching binds the service, whose current file is audio_cache.dat.
        assertEquals("audio_cache.dat", service.currentFile);
        service.setItemStatus(KEY, CacheItem.State.STOPPED);
        // Progress 4200 is read back after the reload, showing it is written to the file with the
        // state.
        service.setItemProgress(KEY, 4200);
        // With no FILENAME extra the save writes the current file, audio_cache.dat, as the reload
        // below shows.
        Host.deliver(cacheIntent("SAVE_CACHE"));
        Host.settle();
        assertEquals(1, count("AudioCache.broadcast.SAVED"));

        // The next session starts with nothing in memory
        closeScreen();
        Host.reset();
        events.clear();
        screen = Host.launch();
        // On binding, the service loads its file and broadcasts LOADED naming it.
        Intent loaded = last("AudioCache.broadcast.LOADED");
        assertEquals("audio_cache.dat", loaded.getStringExtra(PREFIX + "extra.FILENAME"));
        CacheItem item = Host.service(AudioCacheService.class).getItem(KEY);
        assertEquals(CacheItem.State.STOPPED, item.state);
        assertEquals(4200, item.progress);

        // A service with no current file yet takes the file a LOAD_CACHE names, and loads again
        closeScreen();
        Host.reset();
        events.clear();
        // No screen is running here; the intent alone brings the service up.
        Intent load = cacheIntent("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "audio_cache.dat");
        Host.deliver(load);
        Host.settle();
        AudioCacheService service2 = Host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", service2.currentFile);
        assertEquals(CacheItem.State.STOPPED, service2.getItem(KEY).state);
        // The same LOAD_CACHE a second time loads again instead of being skipped, giving two
        // LOADED broadcasts.
        Host.deliver(load);
        Host.settle();
        assertEquals(2, count("AudioCache.broadcast.LOADED"));
    }

    @Test
    public void missingCacheFileIsAnErrorAndOnlyAChangeIsSaved() throws Exception {
        screen = Host.launch();
        // With no file saved yet, the load at launch sends ERROR and no LOADED.
        assertEquals(1, count("AudioCache.broadcast.ERROR"));
        assertEquals(0, count("AudioCache.broadcast.LOADED"));

        // ONLY_IF_CHANGED drops the save while nothing has changed, so the first delivery writes
        // no file.
        Intent save = cacheIntent("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        Host.deliver(save);
        Host.settle();
        assertEquals(0, count("AudioCache.broadcast.SAVED"));
        assertFalse(privateFile("audio_cache.dat").exists());

        AudioCacheService service = Host.service(AudioCacheService.class);
        service.setItemStatus(KEY, CacheItem.State.PAUSED);
        Host.deliver(save);
        Host.settle();
        // Saved once; a second request with nothing changed since is dropped
        Host.deliver(save);
        Host.settle();
        assertEquals(1, count("AudioCache.broadcast.SAVED"));
        // Decodes the file with a separate map, so the check is against the bytes on disk and not
        // the service's memory.
        AudioCacheMap saved = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(Host.application().openFileInput("audio_cache.dat"))) {
            saved.readFrom(in);
        }
        assertEquals(CacheItem.State.PAUSED, saved.getState(KEY));
    }

    @Test
    public void unreadableCacheFileIsAnError() throws Exception {
        try (OutputStream out = Host.application().openFileOutput("audio_cache.dat", Context.MODE_PRIVATE)) {
            // Five bytes that do not form a readable cache file; the launch reports ERROR without
            // LOADED.
            out.write(new byte[] {0, 0, 0, 3, 0});
        }
        screen = Host.launch();
        assertEquals(1, count("AudioCache.broadcast.ERROR"));
        assertEquals(0, count("AudioCache.broadcast.LOADED"));
    }

    @Test
    public void screenCacheFileIsMergedDeletedAndNotAskedForAgain() {
        // An earlier version kept its own cache file beside the shared one
        String older = "http://127.0.0.1:9/older.mp3";
        // KEY is STOPPED in the screen's file and PAUSED in the shared one, so the surviving state
        // shows which side wins the merge; writeCacheFile resets Host after each write, so nothing
        // stays in memory before launch.
        writeCacheFile("Audio469695_cache.dat", CacheItem.State.STOPPED, KEY, older);
        writeCacheFile("audio_cache.dat", CacheItem.State.PAUSED, KEY);
        // Drops the broadcasts from writing, so those checked below come from the launch alone.
        events.clear();

        screen = Host.launch();
        AudioCacheService service = Host.service(AudioCacheService.class);
        assertFalse(privateFile("Audio469695_cache.dat").exists());
        // The last LOADED names the screen's file, so it is loaded after the shared one.
        assertEquals("Audio469695_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        // Its items join the current cache, whose own items win, kept under audio_cache.dat
        assertEquals(CacheItem.State.STOPPED, service.getItem(older).state);
        assertEquals(CacheItem.State.PAUSED, service.getItem(KEY).state);
        assertEquals("audio_cache.dat", service.currentFile);
        // getCache returns the very map the service holds, hence assertSame.
        assertSame(service.cache, AudioCacheService.getCache("audio_cache.dat"));

        // A later start of the screen does not load that file again
        closeScreen();
        events.clear();
        screen = Host.launch();
        // The second launch keeps the same service, and neither loader broadcast arrives, so the
        // deleted file is not asked for.
        assertEquals(0, count("AudioCacheLoader.broadcast.LOADED") + count("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
    }

    @Test
    public void deleteRemovesACachedFileAndUnflagsAMissingOne() throws Exception {
        // Deleting is local, so it works offline
        ConnectivityManager connectivity = (ConnectivityManager)
                Host.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen = Host.launch();
        AudioCacheService service = Host.service(AudioCacheService.class);
        String web = "https://example.com/audio/harbour.mp3";
        String gone = "http://127.0.0.1:9/gone.mp3";
        // Only the web track gets a real one-byte file; the file for gone is never written.
        File file = new File(markDownloaded(service, web));
        new File(file.getParent()).mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        markDownloaded(service, gone);

        // Context-menu group 19 on the web track
        RoboMenuItem delete = new RoboMenuItem(2);
        delete.setGroupId(19);
        screen.get().onContextItemSelected(delete);
        Host.settle();
        // DELETED carries the source URI and the path of the file removed.
        Intent deleted = last("AudioCache.broadcast.DELETED");
        assertEquals(web, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(web));
        // After deleting, the item is unflagged and set back to READY.
        assertEquals(CacheItem.State.READY, service.getItem(web).state);

        // A file already gone needs no deleting: the item is only unflagged
        Host.deliver(cacheIntent("DELETE").putExtra(PREFIX + "extra.FROM_URI", gone));
        Host.settle();
        assertFalse(service.isCached(gone));
        assertEquals(CacheItem.State.READY, service.getItem(gone).state);
        // Only the first deletion sends DELETED; the missing file sends none.
        assertEquals(1, count("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsRecordedInItsFileAndAutoplays() throws Exception {
        // 3000 zero bytes; the downloaded file's length at the end must equal this.
        byte[] audio = new byte[3000];
        // Port 0 lets the system pick a free port, read back through getAddress to build the URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the body length up front, then writes exactly that many bytes.
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        List<Intent> autoplays = new ArrayList<>();
        // A plain context receiver, since a broadcast PendingIntent is sent through the system and
        // not through LocalBroadcastManager.
        Host.application().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplays.add(intent);
            }
        }, new IntentFilter("test.AUTOPLAY"), Context.RECEIVER_NOT_EXPORTED);
        // Immutable and limited to this package; the service fires it when the download ends with
        // AUTOPLAY set.
        PendingIntent autoplay = PendingIntent.getBroadcast(Host.application(), 1,
                new Intent("test.AUTOPLAY").setPackage(Host.application().getPackageName()), PendingIntent.FLAG_IMMUTABLE);

        screen = Host.launch();
        AudioCacheService service = Host.service(AudioCacheService.class);
        Host.deliver(cacheIntent("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        // Another cache becomes current before the download ends
        service.switchCache("other_cache.dat", false);
        Host.settle();

        assertEquals(1, autoplays.size());
        assertEquals(uri, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        // The service's current cache, now other_cache.dat, does not offer the downloaded track.
        assertFalse(service.isAvailable(uri));
        // The file of the cache the download began in now records it
        Host.deliver(new Intent(Host.application(), AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "audio_cache.dat"));
        Host.settle();
        AudioCacheMap reloaded = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(reloaded.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, reloaded.getState(uri));
        assertEquals(audio.length, new File(reloaded.getFilePath(uri)).length());
    }

    // Writes a cache file through the service alone, as a session without this screen would
    private static void writeCacheFile(String filename, CacheItem.State state, String... keys) {
        AudioCacheService service = Host.service(AudioCacheService.class);
        for (String key : keys) {
            service.setItemStatus(key, state);
        }
        Host.deliver(cacheIntent("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", filename));
        Host.settle();
        assertTrue(privateFile(filename).exists());
        // Clears memory so the next write or launch starts from files only.
        Host.reset();
    }

    // Sets the item up as a finished download would, and returns its file's path
    private static String markDownloaded(AudioCacheService service, String key) {
        // No file is written here; callers that need one write it themselves.
        String path = service.cache.createPath(key);
        service.cache.setPath(key, path);
        service.setItemFlag(key, true);
        service.setItemStatus(key, CacheItem.State.DOWNLOADED);
        return path;
    }

    private static Intent cacheIntent(String action) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, Host.application(), AudioCacheService.class);
    }

    private static File privateFile(String name) {
        return Host.application().getFileStreamPath(name);
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : events) {
            // The full action is PREFIX plus the short name given.
            if ((PREFIX + action).equals(intent.getAction())) count++;
        }
        return count;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : events) {
            if ((PREFIX + action).equals(intent.getAction())) found = intent;
        }
        // Fails with the action name as message when no such broadcast was seen.
        assertTrue(action, found != null);
        return found;
    }

    private void closeScreen() {
        if (screen != null) {
            // Runs the lifecycle in Android's order; nulling screen makes a second call do
            // nothing.
            screen.pause().stop().destroy();
            screen = null;
        }
    }
}
