package com.renvafen.maqarit18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules AudioService and the screen move through a playlist by: next and previous under each
 * repeat mode and in shuffle order, and how one track is recognised in another playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    // Built as the offline screen builds its fixed list.
    private static Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(Host.application());
        builder.path = "Audio469695/test";
        builder.repeatMode = repeatMode;
        String[] four = {"a", "b", "c", "d"};
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav", "d.wav"}, four, four,
                new String[]{"file", "FILE", "live", "other"});
        return builder.build();
    }

    @Test
    public void nextFollowsRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        // With no current track the first one comes next.
        assertTrue(off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(3);
        assertFalse(off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, off.getCurrentIndex());
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        assertTrue(all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void previousWraps() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsShuffleOrder() {
        Playlist playlist = playlist(Playlist.RepeatMode.ALL_TRACKS);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(order));

        playlist.setCurrentIndex(order.get(0));
        for (int position = 1; position <= 4; position++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
            assertEquals(order.get(position % 4).intValue(), playlist.getCurrentIndex());
        }
        assertTrue(playlist.previous());
        assertEquals(order.get(3).intValue(), playlist.getCurrentIndex());

        // The screen turns shuffle on by assigning the mode to a playlist loaded without an
        // order; every track is still played once before the first comes back.
        Playlist loaded = playlist(Playlist.RepeatMode.OFF);
        loaded.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        while (loaded.next(Playlist.AdvanceReason.COMPLETED)) {
            played.add(loaded.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(played));
        assertEquals(4, played.size());
    }

    @Test
    public void tracksAreRecognisedAcrossSpellingsAndParcels() {
        AudioItem stream = new AudioItem("HTTP://Example.COM:8000/", "Live", null,
                AudioItem.Type.fromString("Live"));
        AudioItem same = new AudioItem(" http://example.com:8000", "Other", "", AudioItem.Type.LIVE);
        assertTrue(AudioItem.isSameTrack(stream, same));
        // The path keeps its case; only scheme and host are not case sensitive.
        assertEquals("http://example.com/Audio/A.mp3",
                AudioItem.normalizeUri("HTTP://EXAMPLE.com/Audio/A.mp3/"));
        assertFalse(AudioItem.isSameTrack(stream, AudioItem.empty()));
        assertFalse(AudioItem.isSameTrack(stream, null));

        // The screen keeps the item in its saved state and hands it to SetRingtoneService.
        stream.artist = "Someone";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(stream, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(stream.uri, copy.uri);
        assertEquals(stream.title, copy.title);
        assertEquals("Someone", copy.artist);
        assertEquals(AudioItem.Type.LIVE, copy.type);
        parcel.recycle();
    }
}
