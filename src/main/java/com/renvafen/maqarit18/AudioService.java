package com.renvafen.maqarit18;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist through a MediaPlayer. The screen binds it, hands it the
 * playlist and sends it the transport actions; every change is told back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.renvafen.maqarit18.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.renvafen.maqarit18.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.renvafen.maqarit18.audio.action.STOP";
    private static final String ACTION_PREV = "com.renvafen.maqarit18.audio.action.PREV";
    private static final String ACTION_NEXT = "com.renvafen.maqarit18.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.renvafen.maqarit18.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.renvafen.maqarit18.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.renvafen.maqarit18.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE = "com.renvafen.maqarit18.extra.PLAYER_TYPE";

    /**
     * Tries of one track after player errors while auto-resume is on.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The running service, for the playlist manager's static hooks. Volatile because the manager
     * reads it on its worker thread.
     */
    private static volatile AudioService instance;

    public int retryCount;
    private boolean autoResume;
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean prepared;
    private boolean streaming;
    private int playerType;
    /**
     * A PLAY for a playlist this service does not hold waits here until the manager hands it over.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else if (playlist != null) {
                // Without an index the current track resumes, or starts when nothing plays.
                playTrack(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                startItem(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startItem(playlist.getCurrentItem());
            }
        }
        // A killed player has nothing to resume.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager on its worker thread when it has loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by the playlist manager on its worker thread when it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    // The player belongs to the main thread, so the playlist is taken over there.
    private static void handOver(final Playlist arrived) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playParked(arrived);
                }
            });
        }
    }

    private void playParked(Playlist arrived) {
        if (pendingPlaylistId != null && arrived != null && pendingPlaylistId.equals(arrived.id)) {
            pendingPlaylistId = null;
            setPlaylist(arrived);
            // playTrack plays nothing when the playlist does not hold the track.
            playTrack(pendingTrackIndex);
        }
    }

    /**
     * -1 plays the first track in play order. The track already in the player is not restarted:
     * when paused it resumes.
     */
    private void playTrack(int index) {
        if (index == -1) {
            // From no current track, one step on is the first in play order.
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (state != State.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        startItem(item);
    }

    /**
     * Opens the item in a new player: the bundled asset, else the downloaded copy when the shared
     * cache has its file, else the stream from its URI.
     */
    private void startItem(AudioItem item) {
        if (item == null) {
            stop();
            return;
        }
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The screen reads the title when it hears Preparing, so the item is set first.
        setState(State.Preparing);
        send(new Intent("com.renvafen.maqarit18.broadcast.TRACK_CHANGED"));
        Intent text = new Intent("com.renvafen.maqarit18.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.renvafen.maqarit18.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(text);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                String path = getDownloadedPath(item.uri);
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private String getDownloadedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void resume() {
        // A track paused while preparing starts once onPrepared arrives.
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else {
            setState(State.Preparing);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    /**
     * Stops the failed track and reports it. Stopped goes first, because the screen blanks its
     * title on Stopped and the error message must stay.
     */
    private void fail() {
        String title = currentItem != null ? currentItem.title : "";
        int index = playlist.getCurrentIndex();
        stop();
        Intent error = new Intent("com.renvafen.maqarit18.broadcast.ERROR");
        error.putExtra("com.renvafen.maqarit18.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        send(error);
        if (autoResume && retryCount < MAX_RETRIES) {
            retryCount++;
            startItem(playlist.getItem(index));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state == State.Preparing) {
            player.start();
            setState(State.Playing);
        }
    }

    /**
     * The playlist's repeat mode decides: next(COMPLETED) is false only at the end with repeat off.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    // Returning true keeps MediaPlayer from calling onCompletion as well.
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.renvafen.maqarit18.broadcast.STATE_CHANGED");
        intent.putExtra("com.renvafen.maqarit18.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    // The screen's receivers filter on the DEFAULT category.
    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent("com.renvafen.maqarit18.broadcast.POSITION_CHANGED");
            intent.putExtra("com.renvafen.maqarit18.extra.SEEK_POSITION", ms);
            send(intent);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
