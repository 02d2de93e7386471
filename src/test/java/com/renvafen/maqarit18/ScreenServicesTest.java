/*
 * Launches the screen through Host and checks what its choices do to AudioCacheService,
 * FileDownloader and the playlist manager. Each test relies on Host.launch to bind the services
 * and settle, and on tearDown's Host.reset so that no screen, service or cache registry carries
 * over into the next test.
 */
package com.renvafen.maqarit18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The screen's work with the cache service and the playlist manager, driven as a person would. */
@RunWith(RobolectricTestRunner.class)
public class ScreenServicesTest {
    private static final String WEB_TRACK = "https://example.com/audio/harbour.mp3";

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void boundCacheLosesTheFlagOfAFileThatIsGone() {
        ConnectivityManager connectivity = (ConnectivityManager)
                Host.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The screen starts with no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The saved map flags WEB_TRACK as cached and gives it a path but creates no file there;
        // after launch the bound service reports it as not cached.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFlag(WEB_TRACK, true);
        saved.setPath(WEB_TRACK, saved.createPath(WEB_TRACK));
        AudioCacheService.putCache("audio_cache.dat", saved);

        Host.launch();

        AudioCacheService cacheService = Host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cacheService.currentFile);
        assertFalse(cacheService.isCached(WEB_TRACK));
    }

    @Test
    public void downloadChoiceReachesTheCacheService() {
        Audio469695 screen = Host.launch().get();

        // Item 2 in group 12 is the download choice. Its start is read straight from the recorded
        // starts and not delivered, so the item stays QUEUED.
        RoboMenuItem download = new RoboMenuItem(2);
        download.setGroupId(12);
        assertTrue(screen.onContextItemSelected(download));

        Intent started = shadowOf(Host.application()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        assertEquals(WEB_TRACK, started.getStringExtra("com.renvafen.maqarit18.extra.FROM_URI"));
        assertEquals(CacheItem.State.QUEUED, Host.service(AudioCacheService.class).getItem(WEB_TRACK).state);
    }

    @Test
    public void refreshShowsProgressUntilTheExpandedPlaylistArrives() {
        Audio469695 screen = Host.launch().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);

        // Choosing refresh puts a ProgressBar in the item's action view.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        // Host.launch made AsyncTasks run inline, so once settle returns the action view is
        // cleared and the status is SAVED.
        Host.settle();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio469695_PlaylistManager.getStatus(screen));
    }
}
