/*
 * Checks the playlist manager by sending it LOAD, SAVE, EXPAND and CANCEL intents through Host and
 * gathering the local broadcasts it sends back in a list, which run clears before each batch. One
 * test expands a shell from four resource arrays and saves it, then edits modes, order, position
 * and an artist, saves again and loads the file back. A second test feeds the manager stale,
 * missing, truncated and empty-named files and reads the STATUS extra of each answer. A third
 * covers saving with no playlist and a cancel ahead of a load. The current playlist is held behind
 * the manager's static calls, so tests set and read it there.
 */
package com.renvafen.maqarit18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the playlist manager with the intents the screen sends, started as Android would start
 * it, and listens to its broadcasts as the screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio469695_PlaylistManagerTest {

    /**
     * Actions are PREFIX plus "action." or "broadcast." and a name, while extras use the separate
     * EXTRA prefix without the screen's name; both must match the manager's strings exactly or the
     * filter hears nothing.
     */
    private static final String PREFIX = "com.renvafen.maqarit18.Audio469695.PlaylistManager.";
    private static final String EXTRA = "com.renvafen.maqarit18.PlaylistManager.extra.";
    private static final String FILE = "Audio469695_playlist.json";
    /**
     * The shell's path, which a later load reports back as the PLAYLIST_ID extra.
     */
    private static final String PATH = "Audio469695/playlist_867632_367906_469695";

    private final Context app = Host.application();
    /**
     * Broadcasts in order of arrival; run clears it first, so afterwards it holds only that
     * batch's answers and tests index into it by position.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are heard; a broadcast under any other name never
        // reaches received.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A broadcast matches only if every category it carries is in the filter, so the default
        // category is added for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        Host.reset();
    }

    private Intent intent(String action) {
        // Explicit intent naming the manager class, with no data URI, so Host hands it to the
        // manager directly.
        return new Intent(PREFIX + "action." + action, null, app,
                Audio469695_PlaylistManager.class);
    }

    private Intent load(String filename) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    // Hands the intents over and waits until the manager has answered.
    private Intent run(Intent... intents) {
        received.clear();
        for (Intent intent : intents) {
            Host.deliver(intent);
        }
        Host.settle();
        // Returns the last answer of the batch; if none arrived, get(-1) throws
        // IndexOutOfBoundsException and fails the test. Example: expandAndSave receives EXPANDED
        // then SAVED, so run returns the SAVED broadcast.
        return received.get(received.size() - 1);
    }

    private static String name(Intent broadcast) {
        // Strips PREFIX plus "broadcast.", so an action ending in "broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED".
        return broadcast.getAction().substring((PREFIX + "broadcast.").length());
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    // Expands a shell as the screen's expandPlaylist does, saving it to FILE.
    private Playlist expandAndSave() {
        // The shell carries only a path and the screen class, no tracks; it must be current before
        // EXPAND runs, since EXPAND fills the current playlist.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = PATH;
        builder.activityClassName = Audio469695.class.getName();
        Audio469695_PlaylistManager.setCurrentPlaylist(builder.build());
        // SAVE_AFTER_EXPANDING makes this one intent produce two broadcasts, EXPANDED then SAVED,
        // which the first test reads as get(0) and get(1).
        run(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio469695_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio469695_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio469695_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio469695_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        return Audio469695_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void expandSavesAndLoadGivesThePlaylistBack() {
        Playlist expanded = expandAndSave();
        assertEquals("PLAYLIST_EXPANDED", name(received.get(0)));
        assertEquals("PLAYLIST_SAVED", name(received.get(1)));
        // After a save the status is SAVED; after the load below the same call gives FRESH.
        assertEquals(PlaylistStatus.SAVED, Audio469695_PlaylistManager.getStatus(Host.application()));
        assertTrue(app.getFileStreamPath(FILE).exists());

        // The shell is filled from the four arrays: two bundled files, a web file, a live stream.
        assertEquals(4, expanded.size());
        assertEquals("Audio469695", expanded.folder);
        // Expansion stamps a positive time, which must come back unchanged from the file.
        assertTrue(expanded.expandedAt > 0);
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(2).isCacheable());
        assertTrue(expanded.getItem(3).type.isLiveStream());
        assertFalse(expanded.getItem(3).isCacheable());

        // The screen changes modes and position and saves again, as on PLAYLIST_LOADED.
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // shuffle fills shuffleOrder, which the load must restore element for element.
        expanded.shuffle();
        expanded.setCurrentIndex(2);
        expanded.getItem(1).artist = "Someone";
        // This second save writes over FILE with the changed modes, order, index and artist.
        assertEquals("PLAYLIST_SAVED", name(run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE))));

        // Clearing the current playlist leaves the load as the only source of what is checked
        // below; assertNotSame confirms a new object was built.
        Audio469695_PlaylistManager.setCurrentPlaylist(null);
        Intent loadedIntent = run(load(FILE));
        assertEquals("PLAYLIST_LOADED", name(loadedIntent));
        assertEquals(PATH, loadedIntent.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio469695_PlaylistManager.getStatus(Host.application()));
        Playlist loaded = Audio469695_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < expanded.size(); i++) {
            assertEquals(expanded.getItem(i).uri, loaded.getItem(i).uri);
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
        }
        assertEquals("Someone", loaded.getItem(1).artist);
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(expanded.expandedAt, loaded.expandedAt);
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        expandAndSave();

        // A file saved two days ago is older than the default day.
        JSONObject json = new JSONObject(read(FILE));
        // 86400000 ms is 24 hours, so the saved time is set 48 hours back.
        json.put("savedTimeMillis", System.currentTimeMillis() - 2 * 86400000L);
        write("old.json", json.toString());
        // The NOT_LOADED answer names the file in its FILENAME extra, so a listener can tell which
        // load failed.
        Intent stale = run(load("old.json"));
        assertEquals("PLAYLIST_NOT_LOADED", name(stale));
        assertEquals("STALE", status(stale));
        assertEquals("old.json", stale.getStringExtra(EXTRA + "FILENAME"));
        // The screen's reload after a track-info dialog turns the age check off.
        assertEquals("PLAYLIST_LOADED",
                name(run(load("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L))));
        // The last load that succeeds; each failure below is checked against it at the end.
        Playlist lastGood = Audio469695_PlaylistManager.getCurrentPlaylist();

        assertEquals("NOT_FOUND", status(run(load("missing.json"))));

        // Keeping only the first 40 characters cuts the JSON off, so the load fails with
        // ERROR_LOADING rather than NOT_FOUND.
        write("bad.json", read(FILE).substring(0, 40));
        Intent corrupt = run(load("bad.json"));
        assertEquals("PLAYLIST_NOT_LOADED", name(corrupt));
        assertEquals("ERROR_LOADING", status(corrupt));

        // An empty filename answers with the ERROR broadcast, not PLAYLIST_NOT_LOADED, though the
        // status is the same.
        Intent empty = run(load(""));
        assertEquals("ERROR", name(empty));
        assertEquals("ERROR_LOADING", status(empty));
        // None of these replaced the playlist of the last good load.
        assertSame(lastGood, Audio469695_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWithoutPlaylistAndCancelReportErrors() {
        // No playlist has been set in this test yet, so the save answers ERROR_SAVING and writes
        // no file.
        Intent save = run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR", name(save));
        assertEquals("ERROR_SAVING", status(save));
        assertFalse(app.getFileStreamPath(FILE).exists());

        Playlist expanded = expandAndSave();
        // A cancelled manager reports any load it still handles as cancelled.
        Intent cancelled = run(intent("CANCEL"), load(FILE));
        assertEquals(1, received.size());
        assertEquals("ERROR", name(cancelled));
        assertEquals("CANCELLED_LOADING", status(cancelled));
        assertSame(expanded, Audio469695_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_LOADING,
                Audio469695_PlaylistManager.getStatus(Host.application()));
    }

    private String read(String filename) throws IOException {
        try (InputStream in = app.openFileInput(filename)) {
            // Reads the whole file and decodes it as UTF-8, matching how write encodes.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void write(String filename, String text) throws IOException {
        // MODE_PRIVATE without MODE_APPEND replaces any existing file of that name.
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
