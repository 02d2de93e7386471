package com.renvafen.maqarit18;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play modes and current position. The screen builds it from resource
 * arrays (Builder), the playlist manager fills it (Expander) and keeps it in a file (Loader), and
 * AudioService plays from it.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum LoadType {
        AUTOMATIC
    }

    /**
     * MANUAL is a next button; COMPLETED is a track that played to its end, which is where the
     * repeat mode applies.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String language;
    public String ownerClass;
    public String folder;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public LoadType loadType = LoadType.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long expandedAt;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes over the playlist the loader has read.
     */
    public Playlist(Loader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        description = loaded.description;
        author = loaded.author;
        category = loaded.category;
        language = loaded.language;
        ownerClass = loaded.ownerClass;
        folder = loaded.folder;
        playlistMode = loaded.playlistMode;
        loadType = loaded.loadType;
        repeatMode = loaded.repeatMode;
        expandedAt = loaded.expandedAt;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        playerState = loaded.playerState;
        currentIndex = loaded.currentIndex;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Two instances of one playlist share its id, even when one of them has been reloaded or
     * expanded since.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves one step on in play order. A manual step always wraps; after a completed track
     * ONE_TRACK stays put, ALL_TRACKS wraps and OFF returns false at the end without moving.
     */
    public boolean next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves one step back in play order, from the first to the last. With no current track it
     * starts at the last.
     */
    public boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        int position = positionOf(currentIndex);
        position = (position <= 0 || position >= count) ? count - 1 : position - 1;
        currentIndex = indexAt(position);
        return true;
    }

    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The screen switches playlistMode by assigning it, and a reload can change the number of
     * tracks, so a shuffle order that does not cover every track is made anew here.
     */
    private boolean isShuffled() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    // -1 for an index that is not in the play order.
    private int positionOf(int index) {
        if (isShuffled()) {
            return shuffleOrder.indexOf(index);
        }
        return isValidIndex(index) ? index : -1;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * The screen and AudioService share playlist instances without locks, so both may touch
     * one only on the main thread.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /**
     * An expandable playlist is kept in a file and refreshed by the playlist manager, which is
     * only worth doing while the device is online.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // The folder is the part of a playlist path before its last '/', e.g. "Audio469695".
    private static String folderOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(0, slash) : "";
    }

    // The four arrays are parallel: position i of each describes track i.
    private static List<AudioItem> makeItems(String[] files, String[] titles,
            String[] descriptions, String[] types, Expander expander) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (expander != null && expander.isCancelled()) {
                break;
            }
            items.add(new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItem.Type.fromString(types[i])));
        }
        return items;
    }

    /**
     * Builds a playlist at once from arrays the caller has read from its resources. Without
     * setTracks it builds an empty shell for the playlist manager to expand.
     */
    public static class Builder {

        public enum Source {
            RESOURCES
        }

        public String path;
        public Source source = Source.RESOURCES;
        public LoadType loadType = LoadType.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        // The arrays arrive already read through setTracks, so the context is not kept.
        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = folderOf(path);
            playlist.name = path.substring(path.lastIndexOf('/') + 1);
            playlist.ownerClass = activityClassName;
            playlist.loadType = loadType;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            if (files != null) {
                playlist.items = makeItems(files, titles, descriptions, types, null);
            }
            return playlist;
        }
    }

    /**
     * Reads a playlist from, or writes one to, the app's private files as JSON text.
     */
    public static class Loader {

        public enum State {
            LOADING,
            SAVING,
            CANCELLED,
            FAILED,
            DONE
        }

        /**
         * The playlist manager sets CANCELLED from the main thread while this works on the
         * manager's thread.
         */
        public volatile State state;

        public long savedTimeMillis;

        private Playlist playlist;

        // The state starts as LOADING, so a cancel that comes before load() is not overwritten.
        public Loader() {
            state = State.LOADING;
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
            state = State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file does not exist and IOException when it is
         * not a playlist written by write(). A cancelled load returns early with nothing loaded.
         */
        public void load(Context context, String filename) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            }
            finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }

            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(),
                        StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                loaded.id = getString(json, "id");
                loaded.name = getString(json, "name");
                loaded.description = getString(json, "description");
                loaded.author = getString(json, "author");
                loaded.category = getString(json, "category");
                loaded.language = getString(json, "language");
                loaded.ownerClass = getString(json, "ownerClass");
                loaded.folder = getString(json, "folder");
                loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                loaded.loadType = LoadType.valueOf(json.getString("loadType"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.expandedAt = json.getLong("expandedAt");
                loaded.playerState = AudioService.State.valueOf(json.getString("playerState"));
                loaded.currentIndex = json.getInt("currentIndex");

                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject itemJson = items.getJSONObject(i);
                    AudioItem item = new AudioItem(getString(itemJson, "uri"),
                            getString(itemJson, "title"), getString(itemJson, "description"),
                            AudioItem.Type.valueOf(itemJson.getString("type")));
                    item.artist = getString(itemJson, "artist");
                    item.album = getString(itemJson, "album");
                    item.year = getString(itemJson, "year");
                    loaded.items.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    loaded.shuffleOrder.add(order.getInt(i));
                }

                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = loaded;
                if (state == State.LOADING) {
                    state = State.DONE;
                }
            }
            catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf on a name no enum has.
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        /**
         * Writes the playlist with the current time as its save time, which load() reads back
         * for the age check.
         */
        public void write(DataOutputStream out) throws IOException {
            savedTimeMillis = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("savedTimeMillis", savedTimeMillis);
                putString(json, "id", playlist.id);
                putString(json, "name", playlist.name);
                putString(json, "description", playlist.description);
                putString(json, "author", playlist.author);
                putString(json, "category", playlist.category);
                putString(json, "language", playlist.language);
                putString(json, "ownerClass", playlist.ownerClass);
                putString(json, "folder", playlist.folder);
                json.put("playlistMode", playlist.playlistMode.name());
                json.put("loadType", playlist.loadType.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("expandedAt", playlist.expandedAt);
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.currentIndex);

                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    putString(itemJson, "uri", item.uri);
                    putString(itemJson, "title", item.title);
                    putString(itemJson, "artist", item.artist);
                    putString(itemJson, "album", item.album);
                    putString(itemJson, "year", item.year);
                    putString(itemJson, "description", item.description);
                    itemJson.put("type", item.type.name());
                    items.put(itemJson);
                }
                json.put("items", items);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));

                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }

        // JSON drops a key whose value is null, so null is written as JSON null to keep it.
        private static void putString(JSONObject json, String key, String value)
                throws JSONException {
            json.put(key, value != null ? value : JSONObject.NULL);
        }

        private static String getString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Fills a playlist shell from the four resource arrays on the playlist manager's thread; the
     * manager may cancel it from the main thread.
     */
    public static class Expander {

        public enum State {
            PENDING,
            EXPANDING,
            DONE,
            CANCELLED
        }

        public volatile State state = State.PENDING;

        public String description;
        public String author;
        public String category;
        public String language;

        private final String id;
        private final String name;
        private Playlist playlist;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Returns this expander; toPlaylist() then gives the filled playlist, or null when the
         * expansion was cancelled.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // The state changes are synchronized with cancel(), so a cancel is never overwritten.
            synchronized (this) {
                if (state != State.PENDING) {
                    return this;
                }
                state = State.EXPANDING;
            }
            Playlist expanded = new Playlist();
            expanded.id = id;
            expanded.name = name;
            expanded.folder = folderOf(id);
            expanded.description = description;
            expanded.author = author;
            expanded.category = category;
            expanded.language = language;
            expanded.items = makeItems(files, titles, descriptions, types, this);
            expanded.expandedAt = System.currentTimeMillis();
            synchronized (this) {
                if (state == State.EXPANDING) {
                    playlist = expanded;
                    state = State.DONE;
                }
            }
            return this;
        }

        public Playlist toPlaylist() {
            return playlist;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
