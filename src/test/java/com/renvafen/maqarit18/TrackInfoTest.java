/*
 * Tests the track info dialog for a live stream and for file tracks. serve starts a local server
 * that counts its requests and answers /7.html with a status page for browser agents and a stream
 * greeting for others. launch points track 3 at that server, and trackInfo picks group 6 and waits
 * until the screen's pendingItem clears before taking the latest dialog. The tests then compare
 * the dialog's title, statistics and description texts.
 */
package com.renvafen.maqarit18;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from the screen's context menu (group 6): Shoutcast statistics and file tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Atomic because the handler runs on the server's thread while the test reads the count.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        Host.reset();
    }

    /** A Shoutcast server: 7.html answers browsers with the page, other clients with the stream. */
    private String serve(int status, String page) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The page goes only to agents whose name starts with "Mozilla/"; any other client
            // gets "ICY 200 OK".
            byte[] body = (agent != null && agent.startsWith("Mozilla/") ? page : "ICY 200 OK").getBytes(UTF_8);
            // The one status applies to both answers, so 404 fails every request.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only /7.html has a handler, so statistics can only come from that path on the stream's
        // host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Launches the screen with the live track (index 3) pointing at uri. */
    private static Audio469695 launch(String uri) {
        Audio469695 activity = Host.launch().get();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.getItem(3).uri = uri;
        return activity;
    }

    /** Picks "track info" for a track and waits for the lookup to replace the progress dialog. */
    private static Dialog trackInfo(Audio469695 activity, int track) throws InterruptedException {
        // Robolectric prepares a dialog only when it creates it (Android on every show), so the
        // info dialog of an earlier lookup is dropped first.
        activity.removeDialog(2);
        // The item id is the track index and group 6 asks for track info.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Polls at most 1000 times with 10 ms sleeps, about ten seconds, idling the main looper so
        // posted results run; if pendingItem never clears, the loop ends without failing.
        for (int i = 0; i < 1000 && activity.pendingItem != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs anything posted after the field cleared, such as showing the info
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void liveStreamShowsTheServersSongAndListeners() throws Exception {
        // The fields map in order: 3 current listeners, 1 online, 10 peak, 100 max, 2 unique, 128
        // kbps, and the rest is the song, so its own comma stays in it.
        Audio469695 activity = launch(serve(200,
                "<html><head></head><body>3,1,10,100,2,128,Artist - Song, Part 2</body></html>"));

        Dialog dialog = trackInfo(activity, 3);

        assertEquals("Live Radio\n\nArtist - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("A Shoutcast live stream.", text(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutStatisticsShowsPlainInfoAndIsNotAskedAgain() throws Exception {
        // With 404 there are no statistics, so the statistics view stays hidden.
        Audio469695 activity = launch(serve(404, "<html><body>Not found</body></html>"));

        Dialog dialog = trackInfo(activity, 3);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        // A second lookup on the same screen shows the same plain info.
        dialog = trackInfo(activity, 3);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // Only one request reached the server, so the failed lookup is not repeated.
        assertEquals(1, requests.get());
    }

    @Test
    public void fileTracksShowTheirTitleTagsAndDescription() throws Exception {
        // The web track's tags, as the device's media framework would read them.
        String web = "https://example.com/audio/harbour.mp3";
        // Tags are keyed by the track's URI string; the bitrate is in bits per second, so 192000
        // shows as 192 kbps.
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_TITLE, "Harbour Song");
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        Audio469695 activity = Host.launch().get();

        // The bundled track carries no tags, so only its own title and description show.
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Morning Tune", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short tune bundled with the app.", text(dialog, R.id.description_text));
        dialog.dismiss();

        // When a title tag exists, it follows the track's own title after a blank line.
        dialog = trackInfo(activity, 2);
        assertEquals("Harbour Walk\n\nHarbour Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 192 kbps"));
        assertEquals("A track downloaded from the web.", text(dialog, R.id.description_text));
    }
}
