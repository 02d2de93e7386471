/*
 * Drives the player service through the Audio469695 screen: taps on track rows, clicks on
 * transport buttons, context-menu items, and the main looper's clock advanced by play. Playback
 * runs on Robolectric's ShadowMediaPlayer, so setUp registers every source as 5000 ms long before
 * launching, and tests add exceptions, scheduled errors or a local file source. Each helper
 * settles Host after acting, so assertions see the screen after the service has answered. Titles
 * identify the tracks: 0 is Morning Tune, 1 Evening Tune, 2 Harbour Walk on the web, 3 Live Radio.
 */
package com.renvafen.maqarit18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The player as the screen drives it. Every track lasts 5 s; the host's media player knows the
 * bundled assets, the web track and the live stream of the fixed playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String WEB = "https://example.com/audio/harbour.mp3";
    private static final String LIVE = "http://example.com:8000/";

    private ActivityController<Audio469695> controller;
    private Audio469695 screen;

    @Before
    public void setUp() throws IOException {
        Host.addBundledTracks(5000);
        // MediaInfo(5000, 0) gives a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB), new MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(5000, 0));
        controller = Host.launch();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void tappedTrackPlaysAndTheScreenFollows() {
        tap(0);
        assertTrue(service().isPlaying());
        assertEquals("Morning Tune", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // 5000 ms shows as 0:05.
        assertEquals("0:05", text(R.id.time_total));
        play(2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void transportButtonsPauseResumeRewindAndStep() {
        tap(0);
        play(2000);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play));
        // A second passes while paused and must not count toward the position checked below.
        play(1000);
        // Play resumes the paused track where it stopped instead of starting it again.
        click(R.id.play);
        assertTrue(service().isPlaying());
        int position = service().getPosition();
        // 2000 ms were played before the pause, so a resumed position falls within 2000 to 2999.
        assertTrue(position >= 2000 && position < 3000);
        // Rewind from the track's context menu.
        RoboMenuItem rewind = new RoboMenuItem(0);
        // Group 18 with item 0 is the rewind entry.
        rewind.setGroupId(18);
        screen.onContextItemSelected(rewind);
        Host.settle();
        assertTrue(service().getPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Evening Tune", text(R.id.track_title));
        assertTrue(service().isPlaying());
        click(R.id.prev);
        assertEquals("Morning Tune", text(R.id.track_title));
        assertTrue(service().isPlaying());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // Off: the end of a track plays the next one, the end of the last one stops.
        tap(2);
        // 5100 ms is just past a 5000 ms track, enough to reach its end.
        play(5100);
        assertEquals("Live Radio", text(R.id.track_title));
        assertTrue(service().isPlaying());
        play(5100);
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
        // Stopping after the last track clears the title.
        assertEquals("", text(R.id.track_title));

        // Each click steps the repeat mode, here to ONE_TRACK and below to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        tap(1);
        play(5100);
        assertEquals("Evening Tune", text(R.id.track_title));
        assertTrue(service().isPlaying());
        // A position under 1000 shows the same track started over.
        assertTrue(service().getPosition() < 1000);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        tap(3);
        play(5100);
        // With ALL_TRACKS the end of track 3, the last, wraps to track 0.
        assertEquals("Morning Tune", text(R.id.track_title));
        assertTrue(service().isPlaying());
    }

    @Test
    public void unplayableSourceShowsErrorOnTheTitle() {
        // The web host refuses the stream; the live stream breaks off after a second.
        ShadowMediaPlayer.addException(DataSource.toDataSource(WEB), new IOException("refused"));
        // One second into playback the player reports an error with what 1 and extra 0.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(LIVE)).scheduleErrorAtOffset(1000, 1, 0);
        tap(2);
        assertEquals(screen.getString(R.string.unable_to_play_track, "Harbour Walk"), text(R.id.track_title));
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));

        tap(3);
        assertTrue(service().isPlaying());
        // 1100 ms passes the error set at 1000 ms.
        play(1100);
        assertEquals(screen.getString(R.string.unable_to_play_track, "Live Radio"), text(R.id.track_title));
        assertTrue(service().isStopped());
    }

    @Test
    public void downloadedTrackPlaysFromItsFile() throws IOException {
        // The cache entry is written straight into the shared map, with no download.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        File file = new File(cache.createPath(WEB));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        cache.setPath(WEB, file.getPath());
        cache.setFlag(WEB, true);
        // The local file must be a known source too, or playing from it would fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(WEB)), new MediaInfo(5000, 0));
        tap(2);
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
        // "Download and play" of the downloaded track plays it from its file too
        tap(1);
        RoboMenuItem downloadAndPlay = new RoboMenuItem(2);
        // Group 11 with item 2 is the "download and play" entry.
        downloadAndPlay.setGroupId(11);
        screen.onContextItemSelected(downloadAndPlay);
        Host.settle();
        assertEquals("Harbour Walk", text(R.id.track_title));
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());

        // Once its file is gone the track streams again.
        file.delete();
        tap(1);
        tap(2);
        assertTrue(service().isPlaying());
        assertTrue(service().isStreaming());
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItThenPlays() {
        // Kept to check that the restarted service ends up holding the same playlist.
        String id = service().getPlaylist().id;
        // The screen saved its playlist; a restarted service holds none.
        controller.pause().stop().destroy();
        Host.settle();
        Host.reset();
        Context app = Host.application();
        AudioService fresh = service();
        Intent play = new Intent(fresh.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.renvafen.maqarit18.extra.TRACK_INDEX", 1);
        play.putExtra("com.renvafen.maqarit18.extra.PLAYLIST_ID", id);
        // Wraps a playlist-manager LOAD of the saved file; the service sends it because it holds
        // no playlist with this id.
        play.putExtra("com.renvafen.maqarit18.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio469695_PlaylistManager.createLoadIntent(app, "Audio469695_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        Host.deliver(play);
        // Nothing plays right after delivery; playing waits for the load, which settle lets
        // finish.
        assertTrue(fresh.isStopped());
        Host.settle();
        assertEquals(id, fresh.getPlaylist().id);
        assertTrue(fresh.isPlaying());
        // Index 1 of the loaded playlist is Evening Tune.
        assertEquals("Evening Tune", fresh.getNowPlayingText());
    }

    private AudioService service() {
        return Host.service(AudioService.class);
    }

    private void tap(int track) {
        screen.onTrackClick(track);
        Host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private void play(long ms) {
        // Advances the main looper's clock by ms, running the timed work due by then, including
        // the media player's events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
