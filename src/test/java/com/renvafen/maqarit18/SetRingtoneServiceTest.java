/*
 * Tests that picking a track in the screen's context menu copies it into public storage, adds a
 * row for it to the media provider and makes that row the default sound. Across these tests, group
 * 1 asks for the ringtone, group 2 for the notification sound and group 3 for the alarm. setUp
 * grants storage permission, reports storage as mounted, registers the in-memory provider under
 * "media" and collects every local result broadcast into results. Each test then calls launch and
 * select, and checks the copied bytes, the row the default URI points to and the collected
 * actions.
 */
package com.renvafen.maqarit18;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as a sound from the screen's context menu (groups 1 to 3). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Android's media provider, which Robolectric lacks: keeps inserted rows, knows their type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Inserted rows in order; a row's id is its 1-based position, so the first insert gets id
         * 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        /**
         * Maps a URI's trailing id back to its row: a URI ending in /3 reads rows.get(2); an id
         * outside 1 to rows.size() throws from the list.
         */
        ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes to the caller's values leave the stored row as
            // inserted.
            rows.add(new ContentValues(values));
            // The new size is the new row's id, which keeps ids in step with row().
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the stored row, so a row inserted without MIME_TYPE yields null.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = Host.application();
    /**
     * Actions of the received broadcasts, in arrival order.
     */
    private final List<String> results = new ArrayList<>();
    private MediaProvider media;
    private HttpServer server;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the "media" authority, so inserts into MediaStore content URIs reach
        // this provider.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // The filter lists the default category, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        Host.reset();
    }

    /** Launches the screen with the web track (index 2) served by a local server: 200 with body, or 404. */
    private Audio469695 launch(byte[] body) throws IOException {
        // Port 0 lets the system choose a free port; launch reads it back when building the track
        // URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/harbour.mp3", exchange -> {
            // A length of -1 sends no body, so a null body gives an empty 404.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        Audio469695 activity = Host.launch().get();
        // Reads the screen's private playlist so the web track can point at the local server
        // before any menu pick.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/harbour.mp3";
        return activity;
    }

    private static void select(Audio469695 activity, int group, int track) {
        // The item id is the track index and the group id picks the sound type.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Assertions follow at once, so the work started by the pick has to be finished here.
        Host.settle();
    }

    private static byte[] read(InputStream in) throws IOException {
        // Closes the stream once all bytes are read.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void bundledTrackBecomesTheAlarmSound() throws Exception {
        Audio469695 activity = launch(null);

        select(activity, 3, 0);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "morning.wav");
        // The copy must match the bundled asset byte for byte.
        assertArrayEquals(read(app.getAssets().open("Audio469695/morning.wav")), read(new FileInputStream(copy)));
        // Reading the row through the default alarm URI shows that the default points at the
        // inserted row.
        ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Morning Tune", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), results);
    }

    @Test
    public void unreadableTrackEndsInError() throws Exception {
        Audio469695 activity = launch(null);

        // The web track answers 404, so this ends in one error broadcast, with no row added and no
        // notification default set.
        select(activity, 2, 2);

        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), results);
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutTelephonyRingtoneIsRefusedButNotificationSoundWorks() throws Exception {
        // With no phone type, the device counts as having no telephony.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        byte[] song = {1, 2, 3, 4, 5};
        Audio469695 activity = launch(song);

        select(activity, 1, 0);
        // The ringtone pick is refused with a toast and sends no broadcast.
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());

        // On the same screen the notification pick still works, and results holding only one
        // action shows the refusal sent nothing.
        select(activity, 2, 2);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "harbour.mp3");
        assertArrayEquals(song, read(new FileInputStream(copy)));
        ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), results);
    }
}
