/*
 * Drives the playlist screen through Robolectric. Each test builds the screen with launch,
 * optionally with no active network, and then acts through real views, the toolbar menu or the
 * controller's lifecycle calls. It checks titles, tints, preferences, toasts, dialogs and sent
 * intents. The list helpers measure and lay out the RecyclerView by hand, so rows exist to find
 * and tap, and Host.settle() follows each action before its result is checked. tearDown uses the
 * controller, so every test must call launch before anything else.
 */
package com.renvafen.maqarit18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist screen as a person uses it, with its services in place. */
@RunWith(RobolectricTestRunner.class)
public class Audio469695Test {
    /**
     * The row titles in display order, which every launch is expected to show, online or offline.
     */
    private static final List<String> TITLES =
            Arrays.asList("Morning Tune", "Evening Tune", "Harbour Walk", "Live Radio");

    private ActivityController<Audio469695> controller;
    private Audio469695 screen;

    @Before
    public void setUp() throws IOException {
        Host.addBundledTracks(5000);
    }

    @After
    public void tearDown() {
        // Closed as Android would close it, so its receivers leave the shared broadcast manager.
        controller.pause().stop().destroy();
        Host.reset();
    }

    /**
     * Offline is set by clearing the shadow ConnectivityManager's active network before the screen
     * starts, so the screen reads no network from its first create.
     */
    private void launch(boolean online) {
        if (!online) {
            ConnectivityManager connectivity = (ConnectivityManager)
                    Host.application().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        controller = Host.launch();
        screen = controller.get();
    }

    @Test
    public void opensOfflineWithTheFixedPlaylist() {
        launch(false);
        assertEquals(TITLES, titles());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("Audio", screen.getSupportActionBar().getTitle());
        // This app has one screen, so there is nowhere to go Up to.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Offline, nothing loads or expands the playlist, so the stored status stays UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio469695_PlaylistManager.getStatus(screen));
    }

    @Test
    public void opensOnlineWithTheExpandedPlaylistAndLaterLoadsItsSave() {
        launch(true);
        assertEquals(TITLES, titles());
        // Saved before the screen is reopened, so the second launch can show that the saved
        // playlist was loaded instead of expanded again.
        long expandedAt = adapter().playlist.expandedAt;
        assertTrue(expandedAt > 0);
        assertEquals(PlaylistStatus.SAVED, Audio469695_PlaylistManager.getStatus(screen));

        // Opened again a minute later, the saved playlist is loaded rather than expanded anew.
        controller.pause().stop().destroy();
        Host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        launch(true);
        assertEquals(TITLES, titles());
        assertEquals(expandedAt, adapter().playlist.expandedAt);
    }

    @Test
    public void tappedRowPlaysItsTrackAndIsMarked() {
        launch(false);
        row(1).performClick();
        Host.settle();
        assertTrue(Host.service(AudioService.class).isPlaying());
        assertEquals("Evening Tune", text(R.id.track_title));
        assertEquals(Typeface.BOLD, ((TextView) row(1)).getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, ((TextView) row(0)).getTypeface().getStyle());
    }

    @Test
    public void restartedScreenKeepsThePlayersPlace() {
        // Gives the stream at this URL a duration of 5000 ms and no preparation delay in the
        // shadow media player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.com/audio/harbour.mp3"),
                new MediaInfo(5000, 0));
        launch(true);
        row(0).performClick();
        Host.settle();
        // The first track ends and the second begins while the screen is away.
        controller.pause().stop();
        Host.settle();
        // 5100 ms of main-looper time passes while the screen is stopped, so the track change has
        // to happen in the service without the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        Host.settle();
        controller.restart().resume();
        Host.settle();
        assertEquals(Typeface.BOLD, ((TextView) row(1)).getTypeface().getStyle());
        // The service's playlist and the bold row must both point at index 1, which shows the
        // restarted screen read the service's place.
        assertEquals(1, Host.service(AudioService.class).getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals("Harbour Walk", text(R.id.track_title));
        assertTrue(Host.service(AudioService.class).isPlaying());
    }

    @Test
    public void longPressOffersTheTrackMenuAndItsChoiceReachesTheScreen() {
        launch(false);
        // performLongClick returns true only when something handled the long press, here by
        // building the context menu.
        assertTrue(row(0).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            choices.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        assertTrue(choices.containsAll(Arrays.asList("Track info", "Set as alarm sound", "Share",
                "Download and play", "Play", "Delete download")));

        // The menu is matched by title rather than position, so the order of choices can change
        // without breaking the test.
        shadowOf(menu).performItemClick(choices.indexOf("Share"));
        assertEquals("Listening to Morning Tune", sharedText());
    }

    @Test
    public void shuffleAndRepeatButtonsStepPersistAndTintTheirModes() {
        launch(false);
        // The modes are stored under enum names, which the asserts compare as plain strings.
        SharedPreferences prefs = screen.getSharedPreferences("com.renvafen.maqarit18.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(PRIMARY, tint(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(SECONDARY, tint(R.id.indicator_shuffle));

        // OFF, ONE_TRACK, ALL_TRACKS, then OFF again; only OFF is drawn dimmed.
        String[] steps = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (String step : steps) {
            click(R.id.indicator_repeat);
            assertEquals(step, prefs.getString("REPEAT_MODE", null));
            assertEquals(step.equals("OFF") ? SECONDARY : PRIMARY, tint(R.id.indicator_repeat));
        }

        // A new screen starts in the stored modes.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // recreate builds a new activity instance, so screen is fetched again and the old views
        // are no longer used.
        screen = controller.recreate().get();
        Host.settle();
        assertEquals(PRIMARY, tint(R.id.indicator_shuffle));
        assertEquals(PRIMARY, tint(R.id.indicator_repeat));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, adapter().playlist.playlistMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, adapter().playlist.repeatMode);
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        launch(false);
        // Nothing chosen yet: the screen's own title stands in.
        option(R.id.share);
        assertEquals("Listening to Audio", sharedText());
        row(1).performClick();
        Host.settle();
        option(R.id.share);
        assertEquals("Listening to Evening Tune", sharedText());
    }

    @Test
    public void recreatedScreenKeepsItsStatusAndTrackInfo() throws InterruptedException {
        launch(false);
        row(0).performClick();
        Host.settle();
        // Item id 0 in group 6 is passed straight to onContextItemSelected, with no menu shown.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        // Waits at most 1000 rounds of 10 ms, about ten seconds, for pendingItem to clear, idling
        // the main looper each round so a result posted from a worker thread can run.
        for (int i = 0; i < 1000 && screen.pendingItem != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        screen = controller.recreate().get();
        Host.settle();
        assertEquals("Morning Tune", text(R.id.track_title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog after recreate must still show the first track's title and description, so
        // its content outlives the old activity.
        assertEquals("Morning Tune", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tune bundled with the app.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackAndStops() {
        launch(false);
        option(R.id.goto_current_track);
        // The first choice, made with no current track, must only toast; the later count of 1
        // shows the second choice scrolled without a new toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        row(1).performClick();
        Host.settle();
        // A screen with room for one row, scrolled to the top.
        LinearLayoutManager rows = screen.layoutManager;
        rows.scrollToPosition(0);
        // At 20 px high only the first row fits, so after scrolling to the top the last visible
        // row is 0.
        list(20);
        assertEquals(0, rows.findLastVisibleItemPosition());
        // Chosen without option()'s idling: the window's own layout, where all rows fit, would
        // use up the pending scroll.
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.goto_current_track));
        list(20);
        // Row 1 becomes the first visible row, so the choice scrolled to the current track, set by
        // the earlier tap.
        assertEquals(1, rows.findFirstVisibleItemPosition());
        assertEquals(1, ShadowToast.shownToastCount());
        option(R.id.stop);
        // Stopping must also reset the screen: the play button shows again and the title text is
        // empty.
        assertTrue(Host.service(AudioService.class).isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    // The toolbar theme's (ThemeOverlay.AppCompat.Dark.ActionBar) primary and secondary text.
    private static final ColorFilter PRIMARY = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
    /**
     * Alpha 0xB3 is about 70% opaque white; the asserts compare each view's colour filter to these
     * two with equals.
     */
    private static final ColorFilter SECONDARY = new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN);

    private ColorFilter tint(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private void option(int id) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(id));
        Host.settle();
    }

    private String sharedText() {
        // The share must start an ACTION_SEND activity; its EXTRA_TEXT is what the tests compare.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private TrackAdapter adapter() {
        return (TrackAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The list as laid out on a phone screen. */
    private RecyclerView list() {
        // Phone-sized, so the four rows fit and titles() sees them all.
        return list(1920);
    }

    private RecyclerView list(int height) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Both specs are EXACTLY, so the list takes exactly 1080 by height pixels no matter what
        // its layout params say.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return list;
    }

    private View row(int position) {
        // The list is laid out first, because findViewByPosition returns null for rows that have
        // not been laid out.
        return list().getLayoutManager().findViewByPosition(position);
    }

    private List<String> titles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        // Only child views are read, so this lists just the rows that fit in the laid-out height.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
