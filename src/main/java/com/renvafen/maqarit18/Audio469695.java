/*
 * Shows one audio playlist in a RecyclerView, plays it through a bound AudioService and tracks
 * downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers; onStop saves an expandable playlist, unbinds the services and
 * unregisters the receivers. The playlist is either built in onCreate from string-array resources
 * or obtained from Audio469695_PlaylistManager, which loads, expands and saves it and reports back
 * by broadcast. Service callbacks and broadcasts drive the seek bar, time labels, track title,
 * play/pause buttons and the blinking elapsed time, while per-track context menu entries set
 * sounds, share, download, play, pause, stop, rewind or delete. Shuffle and repeat modes persist
 * in a shared preferences file and are pushed to both the local and the service playlist.
 */
package com.renvafen.maqarit18;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity plays three listener roles. refreshList builds TrackAdapter with this activity as
 * its context, click listener and context-menu listener, and onCreate attaches this same object to
 * each transport and indicator button it finds.
 */
public class Audio469695 extends AndromoActivity implements View.OnClickListener,
        TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackContextMenuListener {
    private static boolean enabled;
    /**
     * One checker is shared by every instance through the static initializer. isParentReachable
     * asks it whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Holds the last toolbar swatch color other than -1 from onToolbarSwatchReady, where it also
     * becomes the background of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Holds the text last passed to setTrackTitle, even when the title view is missing. It is
     * saved as "StatusText" and reapplied in onCreate. It is also compared with the no_track
     * string to decide whether a stop or a new now-playing text may blank the title.
     */
    private String statusText;
    /**
     * Comes from the binder in onServiceConnected and is cleared only in onDestroy.
     * onServiceDisconnected leaves it set and clears serviceBound instead, so paths that can run
     * before binding test this field for null.
     */
    private AudioService audioService;
    /**
     * The four receiver fields double as registration flags. onStart registers a receiver only
     * while its field is null, and onStop unregisters it and nulls the field, so each start and
     * stop cycle registers each receiver once.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart, before the connection arrives, so onStart
     * does not bind a second time while the connection is pending. onServiceConnected sets it
     * again, and onStop unbinds and clears it.
     */
    private boolean cacheBound;
    /**
     * Set in cacheConnection.onServiceConnected and not cleared on disconnect, so
     * PlaylistCacheTask and the download menu entries go on seeing the last instance.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Taken in onCreate. Every receiver registration and removal in this class goes through it, so
     * these broadcasts stay within the app's own process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reconcile task started by the cache LOADED broadcast. onStop cancels it and drops the
     * reference, so a stopped screen does no further cache work through it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate, or -1 when
     * there is no match. ActivityTitles.getTitle uses it for the fallback share text.
     */
    int parentClassIndex = -1;
    /**
     * -1 means no parked request.
     */
    private int pendingRequestCode = -1;
    /**
     * The track position that goes with pendingRequestCode. The two are set together and reset to
     * -1 together whenever a request finishes, is denied or is dismissed. onActivityResult resumes
     * only when both differ from -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences in every onStart; it starts as STREAM.
     */
    private DownloadMode streamType = DownloadMode.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new shuffle or repeat message
     * replaces the text of the toast already shown instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons and for the title and time labels.
     * applyColors overwrites it from the toolbar theme or the swatch, and the initial value stays
     * only when neither supplies a color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyColors first copies
     * primaryColor into it, then replaces it with the theme's secondary text color when a toolbar
     * theme exists.
     */
    private int secondaryColor = -536870913;
    /**
     * The list shown on screen. It may be replaced by the service's own instance when both
     * describe the same playlist, and then index and mode changes made here reach the service
     * directly.
     */
    private Playlist playlist;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding becomes true at
     * the bindService call. onStart binds only when both are false, and onStop unbinds when either
     * is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags start true. Each gates both its entry in onCreateTrackContextMenu and its
     * handling in onContextItemSelected; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * When true, the refresh item is kept in the options menu. onCreate sets it for expandable
     * playlists, and it is saved as "NeedRefreshAction" so a recreated activity keeps the item
     * before the playlist manager answers.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than
     * straight from resource arrays. It decides the onCreate path, whether onStop saves and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call plays track 0, unless an
     * autoPlayTrack is set. It is cleared after use and at the start of onCreate.
     */
    private boolean pendingAutoPlay;
    /**
     * Its adapter is the TrackAdapter installed by refreshList. Several methods cast getAdapter()
     * to TrackAdapter or call notifyDataSetChanged on it so the rows redraw their state.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated each time onCreateDialog builds dialog 2. onPrepareDialog fills its fields and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved only while the dialog shows,
     * restored by a posted scrollTo in onPrepareDialog, and reset to 0 when fresh info arrives.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the text of the info dialog. fillTrackInfo writes them,
     * onPrepareDialog shows each nonempty one, and all six survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. The info menu entry parks it before showDialog(3),
     * and it is saved as "GettingTrackInfo"; a non-null value on restore makes onCreate treat the
     * lookup as pending.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose lookup returned null metadata. isNewHtml is false for that
     * URI, so asking again shows the info dialog with empty metadata instead of starting another
     * lookup.
     */
    volatile String lastBadHtml;
    /**
     * The visibility the blink runnable applies next. It flips on every tick, so the label
     * alternates between shown and hidden each interval.
     */
    private boolean blinkOn = false;
    /**
     * Created together with the activity, so it posts to the thread that built the activity. The
     * info callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Set when a configuration instance is retained and cleared again in onPause.
     */
    private boolean retained;
    /**
     * The refresh menu item while needRefresh holds, otherwise null. Its action view is swapped
     * for a ProgressBar while the playlist expands.
     */
    private MenuItem refreshItem;
    boolean showingTrackInfo;
    /**
     * True when progress was requested before the refresh item existed; onCreateOptionsMenu then
     * shows it. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshProgress;
    /**
     * Reconcile task started when the cache service connects, and cleared when the service
     * disconnects.
     */
    private PlaylistCacheTask cacheLoadTask;
    /**
     * Display rotation read in onCreate, or -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected and refreshList each consume it once both a playlist and a service are
     * present, whichever runs first, and then reset it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * updateSeekAndControls and resetSeekBar look it up again, and onStop nulls it. A null seek
     * bar makes progressUpdater stop reposting itself.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Connection to AudioService. On connect it adopts or hands over the playlist, refreshes the
     * controls and starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service instance, and the
            // cast requires that instance to be an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekAndControls();
            isDebugLoggingEnabled();
            // Restarts the blink of the elapsed time when the service is already paused on this
            // playlist, for example when the screen returns while playback is paused.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }
            // If the service already holds an equal, nonempty playlist, the activity takes the
            // service's instance and gives it to the adapter, so both sides share one object and
            // one current index. A service with an empty or missing playlist receives this one
            // instead, and a different nonempty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(isAutoResumeEnabled());
                        isAutoResumeEnabled();
                        TrackAdapter adapter = (TrackAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(isAutoResumeEnabled());
                }
                isAutoResumeEnabled();
                // A specific track from the launching intent takes precedence over a plain
                // auto-play of track 0. Both requests are cleared once handled, so a later
                // reconnection does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Runs even without a playlist, so the indicators show the saved modes as soon as the
            // service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it makes the shared cache file current, merges
     * this screen's own cache file and starts a reconcile pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // When the service already has a cache loaded under another nonempty name, that cache
            // is stored and saved under its own name before switching, so its entries are kept. A
            // loaded cache with no current name, or no loaded cache, switches directly; the second
            // argument to switchCache differs between these two paths.
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0) {
                if (cacheService.cache != null) {
                    if (!cacheFile.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCache(cacheFile, true);
                        } else {
                            AudioCacheService.putCache(cacheService.currentFile, cacheService.cache);
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.switchCache(cacheFile, false);
                        }
                    }
                } else {
                    cacheService.switchCache(cacheFile, false);
                }
            }
            String screenCacheFile = "Audio469695_cache.dat";
            // Merge this activity's own cache file into the shared cache once.
            if (screenCacheFile.length() > 0 && !AudioCacheService.isNotFound(cacheService, screenCacheFile)
                    && !screenCacheFile.equals(cacheService.currentFile)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.renvafen.maqarit18.extra.FILENAME", screenCacheFile);
                intent.putExtra("com.renvafen.maqarit18.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Brings each track's cache record in line with the files and the player as soon as
            // the cache service is available.
            cacheLoadTask = new PlaylistCacheTask();
            cacheLoadTask.owner = Audio469695.this;
            cacheLoadTask.execute();
            isAutoResumeEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoadTask = null;
            isAutoResumeEnabled();
        }
    };
    // Toggles the elapsed-time label on and off while playback is paused.
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio469695.this.currentTimeView != null) {
                // INVISIBLE rather than GONE, so the label keeps its space and the layout does not
                // shift while it blinks.
                Audio469695.this.currentTimeView.setVisibility(Audio469695.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio469695.this.blinkOn = !Audio469695.this.blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time once, then reposts itself one second later while the
     * service reports playing, so it stops by itself on pause or stop. updateSeekAndControls
     * starts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the bar unchanged, and the label shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(getDurationText(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugLoggingEnabled();
            }
        }
    };

    /**
     * Starts a new reconcile pass on each cache LOADED broadcast and keeps it in cacheTask so
     * onStop can cancel it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache has loaded, so each track's record is brought in line with the files.
            if ("com.renvafen.maqarit18.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                cacheTask = new PlaylistCacheTask();
                cacheTask.owner = Audio469695.this;
                cacheTask.execute();
            }
            isAutoResumeEnabled();
        }
    }

    /**
     * Mirrors player broadcasts into the controls. Every broadcast is dropped unless the service
     * is bound and on this same playlist, so playback of another playlist leaves this screen
     * unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.renvafen.maqarit18.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renvafen.maqarit18.extra.STATE");
                intent.getIntExtra("com.renvafen.maqarit18.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant; valueOf throws for any
                // other name, including null.
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the pause button and the now-playing text, and resets the
                    // progress to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the progress and shows the play button. The title is blanked
                    // unless it already shows the no_track text, which is then kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(com.renvafen.maqarit18.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rereads the duration and position and restarts progressUpdater
                    // through updateSeekAndControls.
                    case Playing:
                        isSeekBarRefreshEnabled();
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts the blink of the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so that rows can show the new
                // playing or paused state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Applies a position pushed by the service directly. For example, a SEEK_POSITION of
            // 65000 moves the bar to 65000 and sets the label to TimeFormatter's text for that
            // value. Without a seek bar nothing changes.
            if ("com.renvafen.maqarit18.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renvafen.maqarit18.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(getDurationText(position));
                    return;
                }
                isDebugLoggingEnabled();
                return;
            }
            // An empty or missing text becomes the no_track string. A nonempty text is blanked
            // while the service is stopped, unless the title already reads no_track.
            if ("com.renvafen.maqarit18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.renvafen.maqarit18.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.renvafen.maqarit18.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(com.renvafen.maqarit18.R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action here. ERROR shows its message in the title line when
            // the message is present.
            if (!"com.renvafen.maqarit18.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renvafen.maqarit18.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.renvafen.maqarit18.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results for load, expand, save and error. It installs the
     * new playlist or falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stays true only when a service is bound and holds no playlist or the same one; in
            // that case the loaded playlist is also set on the service after the local update.
            boolean keepServicePlaylist = true;
            if ("com.renvafen.maqarit18.Audio469695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    keepServicePlaylist = false;
                }
                // The saved shuffle and repeat modes are read before the loaded playlist replaces
                // the current one and are then written onto it, so the user's choices take
                // precedence over those stored with the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The manager returns its result through a static holder rather than in the
                // broadcast intent.
                Playlist loaded = Audio469695_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track index and player
                    // state into the new playlist before the list is rebuilt.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // After a load, the playlist, now carrying the saved modes, is sent back to
                    // the manager to be saved.
                    savePlaylist();
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isSeekBarRefreshEnabled();
                    updateSeekAndControls();
                    isDebugLoggingEnabled();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                    isAutoResumeEnabled();
                }
                return;
            }
            // When no saved playlist could be loaded, the playlist is expanded from its resources
            // instead.
            if ("com.renvafen.maqarit18.Audio469695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load, except that the playlist is not saved here, because the expand
            // request already asked the manager to save afterwards, and the refresh spinner is
            // hidden at the end.
            if ("com.renvafen.maqarit18.Audio469695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    keepServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio469695_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isAutoResumeEnabled();
                }
                Audio469695.this.hideRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action. For an error, only ERROR_EXPANDING changes the
            // screen, by hiding the refresh spinner; the other statuses leave it unchanged.
            if (!"com.renvafen.maqarit18.Audio469695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renvafen.maqarit18.Audio469695.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.renvafen.maqarit18.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio469695.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renvafen.maqarit18.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renvafen.maqarit18.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass over the playlist that corrects each track's cache flag and status from the
     * files on storage, the network state and the player. It returns Boolean true when any record
     * changed, and onPostExecute then redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute, since both the background step and the post-execute step
         * read through it.
         */
        Audio469695 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objectArr) {
            boolean changed = false;
            // Without a playlist or a cache service nothing is checked and false is returned.
            if (owner.playlist != null && owner.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts as mounted, because this pass only checks that
                // files exist.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean canDownload = ConnectionChecker.isConnected();
                if (owner.audioService != null) {
                    // When the service plays another playlist, current falls back to
                    // AudioItem.empty(), and the samePlaylist test below keeps the player-state
                    // update away from these tracks.
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem current;
                    if (samePlaylist) {
                        current = owner.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    changed = false;
                    // isCancelled is checked before each track, so the cancel issued by onStop
                    // ends the pass early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = owner.playlist.getItem(index);
                        if (track != null) {
                            String str2 = track.uri;
                            boolean isCurrent;
                            // A track matches the service's item by normalized URI, ignoring case;
                            // a null URI on either side means no match.
                            if (current != null && track.uri != null && current.uri != null) {
                                isCurrent = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                            } else {
                                isCurrent = false;
                            }
                            // Tracks unknown to the cache service skip the file checks but can
                            // still receive a player state below.
                            if (owner.cacheService.isAvailable(str2)) {
                                CacheItem cached = owner.cacheService.getItem(str2);
                                // A record flagged as cached loses the flag when its file is gone
                                // or storage is not mounted.
                                if (cached.cached) {
                                    if (!(mounted && owner.isCachedFilePresent(cached.fileName))) {
                                        owner.cacheService.setItemFlag(str2, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.State.DOWNLOADED) {
                                    if (mounted && owner.isCachedFilePresent(cached.fileName)) {
                                        owner.cacheService.setItemFlag(str2, true);
                                    } else {
                                        owner.cacheService.setItemStatus(str2, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cached.state;
                                // A queued track restarts its download only while connected, and
                                // only if it is cacheable and not a live stream.
                                if (canDownload && state == CacheItem.State.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        owner.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    owner.cacheService.setItemStatus(str2, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player; when it is neither playing nor paused, its record is
                            // left as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.State newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }
                                owner.cacheService.setItemStatus(str2, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cache flag and file checks run, and
                    // player states are left alone.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = owner.playlist.getItem(index);
                        if (track != null) {
                            String str2 = track.uri;
                            if (owner.cacheService.isAvailable(str2)) {
                                CacheItem cached = owner.cacheService.getItem(str2);
                                if (cached.cached) {
                                    if (mounted && owner.isCachedFilePresent(cached.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(str2, false);
                                } else {
                                    if (cached.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mounted && owner.isCachedFilePresent(cached.fileName)) {
                                        owner.cacheService.setItemFlag(str2, true);
                                    } else {
                                        owner.cacheService.setItemStatus(str2, CacheItem.State.NONE);
                                    }
                                }
                                // Reached only after a flag or status write, because each case
                                // with nothing to change leaves through continue.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // The Boolean from doInBackground is unboxed here; a cancelled task or a missing list
            // skips the redraw.
            if (!isCancelled() && bool && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    static {
        enabled = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id names the action and the item id carries the track
     * position, which onContextItemSelected reads back. The download and playback entries are
     * added for every valid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            // A null track still gets a menu under a generic header, but without the info entry.
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, position, 0, com.renvafen.maqarit18.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.renvafen.maqarit18.R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that report telephony.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, com.renvafen.maqarit18.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, com.renvafen.maqarit18.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, com.renvafen.maqarit18.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, com.renvafen.maqarit18.R.string.audio_context_menu_share);
            }
            contextMenu.add(11, position, 0, com.renvafen.maqarit18.R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, position, 0, com.renvafen.maqarit18.R.string.audio_context_menu_download);
            contextMenu.add(13, position, 0, com.renvafen.maqarit18.R.string.audio_context_menu_cancel_download);
            contextMenu.add(14, position, 0, com.renvafen.maqarit18.R.string.audio_context_menu_play);
            contextMenu.add(16, position, 0, com.renvafen.maqarit18.R.string.audio_context_menu_pause);
            contextMenu.add(17, position, 0, com.renvafen.maqarit18.R.string.audio_context_menu_stop);
            contextMenu.add(18, position, 0, com.renvafen.maqarit18.R.string.audio_context_menu_rewind);
            contextMenu.add(19, position, 0, com.renvafen.maqarit18.R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.renvafen.maqarit18.R.string.Audio469695_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.renvafen.maqarit18.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen opened by requestWriteSettingsPermission.
     * If the permission is now held and a request is parked, it continues through
     * setSoundWithPermission; otherwise the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons; clicks on views with other ids do nothing.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == com.renvafen.maqarit18.R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service and starts it at the playlist's
                    // current index, or at 0 when there is no playlist. Without a bound service
                    // the click does nothing.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renvafen.maqarit18.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renvafen.maqarit18.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.renvafen.maqarit18.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.renvafen.maqarit18.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.renvafen.maqarit18.R.id.prev) {
                // Previous and next go to the service only when it is on this playlist. Otherwise
                // only the local index moves and the list redraws, so the next play starts from
                // the new track.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.renvafen.maqarit18.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.renvafen.maqarit18.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = trackList.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.renvafen.maqarit18.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.renvafen.maqarit18.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(com.renvafen.maqarit18.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(com.renvafen.maqarit18.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.renvafen.maqarit18.R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per
                // click.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.renvafen.maqarit18.R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.renvafen.maqarit18.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.renvafen.maqarit18.R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches the entries built in onCreateTrackContextMenu: the group id picks the action and
     * the item id is the track position. An item id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Info parks the track in pendingItem and opens progress dialog 3, whose
            // onPrepareDialog starts the lookup.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        track.type.isLiveStream();
                        this.pendingItem = track;
                        showDialog(3);
                    }
                }
                return true;
            }
            Intent intent;
            switch (groupId) {
                // Setting a ringtone, notification or alarm sound first needs WRITE_SETTINGS.
                // Without it the request is parked and the user is sent to grant it, and
                // onActivityResult resumes afterwards. Storage permission is checked next, in
                // setSoundWithPermission.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem track2 = playlist.getItem(itemId);
                            if (track2 != null) {
                                // Share sends plain text: the built now-playing text, or the
                                // listening_to string with this screen's title when that text is
                                // empty.
                                String buildNowPlayingText = buildNowPlayingText(track2);
                                String shareText = buildNowPlayingText.length() == 0
                                        ? getString(com.renvafen.maqarit18.R.string.listening_to,
                                        ActivityTitles.getTitle(this, parentClassIndex)) : buildNowPlayingText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, com.renvafen.maqarit18.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.renvafen.maqarit18.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    // Groups 11 and above are handled in this inner switch. Entries that break out
                    // of it reach the analytics calls below, while the others return directly.
                    switch (groupId) {
                        // Download and play: an AudioService PLAY request for this track, with the
                        // playlist id, the manager prefix, the title and a PendingIntent that
                        // reloads the saved playlist, is wrapped in a PendingIntent and handed to
                        // the download as its auto-play intent.
                        case 11:
                            if (playlist != null) {
                                AudioItem track3 = playlist.getItem(itemId);
                                if (track3 != null && track3.isCacheable() && !track3.type.isLiveStream()) {
                                    // Separate generated request codes keep the two PendingIntents
                                    // apart from each other and from earlier ones, because a
                                    // PendingIntent with the same request code and an equal intent
                                    // is reused.
                                    int requestCode = RequestCodeGenerator.next();
                                    Playlist current = playlist;
                                    String str = track3.title;
                                    Intent intent2 = new Intent("com.renvafen.maqarit18.audio.action.PLAY", null, this, AudioService.class);
                                    intent2.putExtra("com.renvafen.maqarit18.extra.TRACK_INDEX", itemId);
                                    intent2.putExtra("com.renvafen.maqarit18.extra.PLAYER_TYPE", 0);
                                    if (current != null) {
                                        intent2.putExtra("com.renvafen.maqarit18.extra.PLAYLIST_ID", current.id);
                                    }
                                    intent2.putExtra("com.renvafen.maqarit18.extra.PLAYLIST_MANAGER_PREFIX", Audio469695_PlaylistManager.getActionPrefix());
                                    if (str != null && !str.isEmpty()) {
                                        intent2.putExtra("com.renvafen.maqarit18.extra.TITLE", str);
                                    }
                                    Intent loadIntent = Audio469695_PlaylistManager.createLoadIntent(this, "Audio469695_playlist.json");
                                    intent2.putExtra("com.renvafen.maqarit18.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                    PendingIntent service = PendingIntent.getService(this, requestCode, intent2, 0);
                                    if (service != null) {
                                        // With the cache service bound, the download starts
                                        // directly. Otherwise a DOWNLOAD intent with AUTOPLAY
                                        // starts the service and passes the same PendingIntent.
                                        if (cacheService != null) {
                                            cacheService.downloadFile(track3.uri, false, true, service);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("com.renvafen.maqarit18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.renvafen.maqarit18.extra.FROM_URI", track3.uri);
                                        downloadIntent.putExtra("com.renvafen.maqarit18.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.renvafen.maqarit18.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                        break;
                                    }
                                    Toast.makeText(this, com.renvafen.maqarit18.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            return true;
                        // Download only, with the same guard: live streams and uncacheable tracks
                        // are ignored.
                        case 12:
                            if (playlist != null) {
                                AudioItem track4 = playlist.getItem(itemId);
                                if (track4 != null && track4.isCacheable() && !track4.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(track4.uri);
                                        return true;
                                    }
                                    intent = new Intent("com.renvafen.maqarit18.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.renvafen.maqarit18.extra.FROM_URI", track4.uri);
                                    intent.putExtra("com.renvafen.maqarit18.extra.AUTOPLAY", false);
                                    startService(intent);
                                    return true;
                                }
                            }
                            return true;
                        // A cancel is sent to the file downloader only while the track is QUEUED
                        // or DOWNLOADING. It carries the URI, the time of the request and the
                        // current cache file name.
                        case 13:
                            if (playlist != null && cacheService != null) {
                                AudioItem track5 = playlist.getItem(itemId);
                                if (track5 != null) {
                                    String uri = track5.uri;
                                    if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                        CacheItem.State state = cacheService.cache.getState(uri);
                                        if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                            Intent cancelIntent = new Intent("com.renvafen.maqarit18.FileDownloader.action.CANCEL",
                                                    null, cacheService.getApplicationContext(), FileDownloader.class);
                                            cancelIntent.putExtra("com.renvafen.maqarit18.extra.FROM_URI", uri);
                                            cancelIntent.putExtra("com.renvafen.maqarit18.extra.TIMESTAMP", System.currentTimeMillis());
                                            cancelIntent.putExtra("com.renvafen.maqarit18.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                            cacheService.startService(cancelIntent);
                                            return true;
                                        }
                                    }
                                }
                            }
                            return true;
                        // Groups 14 and 15 both start the chosen track.
                        case 14:
                        case 15:
                            playTrack(itemId);
                            break;
                        // Pause and stop act only on the service's current track of this same
                        // playlist, and first reset the retry count and turn auto-resume off.
                        case 16:
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                return true;
                            }
                            return true;
                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                return true;
                            }
                            return true;
                        // Rewind seeks to 0 when the track is current in the service, and resets
                        // the track's saved cache progress in both cases when the cache service is
                        // bound; the list then redraws. For example, rewinding a track that is not
                        // playing only sets its stored progress to 0.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean handled = false;
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                    }
                                    handled = true;
                                } else if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                    handled = true;
                                }
                                if (handled) {
                                    RecyclerView.Adapter adapter = trackList.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        // Delete goes to the bound cache service directly, or through a DELETE
                        // intent that starts the service.
                        case 19:
                            if (playlist != null) {
                                AudioItem track6 = playlist.getItem(itemId);
                                if (track6 != null) {
                                    if (cacheService != null) {
                                        cacheService.delete(track6.uri);
                                        return true;
                                    }
                                    intent = new Intent("com.renvafen.maqarit18.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.renvafen.maqarit18.extra.FROM_URI", track6.uri);
                                    startService(intent);
                                    return true;
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the controls and the list, restores saved state, and then loads the playlist, builds
     * it, or waits for the manager.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.renvafen.maqarit18.R.string.Audio469695_activity_title);
        // The music controls are inflated from a ViewStub, and a failed inflation hides the stub.
        ViewStub viewStub = findViewById(com.renvafen.maqarit18.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.renvafen.maqarit18.R.layout.music_controls);
            // The inflated layout keeps the id given in its own XML.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if it is not cached yet, and gets this activity as its
        // click listener when found.
        if (this.playButton == null) {
            this.playButton = findViewById(com.renvafen.maqarit18.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(com.renvafen.maqarit18.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(com.renvafen.maqarit18.R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = findViewById(com.renvafen.maqarit18.R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        imageButton = findViewById(com.renvafen.maqarit18.R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton2 = findViewById(com.renvafen.maqarit18.R.id.indicator_repeat);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        this.trackList = findViewById(com.renvafen.maqarit18.R.id.recycler);
        // Adapter changes cannot change the RecyclerView's own size, which lets it skip a full
        // relayout when rows change.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        // Finds this class in activity_000_classes by its full name. For example, an entry
        // "Audio469695" matches "com.renvafen.maqarit18.Audio469695". With no match the index
        // stays -1.
        if (this.parentClassIndex == -1) {
            String[] parentClassNamesArray = getResources().getStringArray(com.renvafen.maqarit18.R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int length = parentClassNamesArray.length;
            int index = -1;
            for (int i = 0; i < length; i++) {
                if (name.equals(prefix + parentClassNamesArray[i])) {
                    index = i;
                    break;
                }
            }
            this.parentClassIndex = index;
        }
        boolean trackInfoPending;
        // trackInfoPending is true when the track-info dialog was showing or its lookup was still
        // running. The saved playlist is then loaded with a maximum age of 0 instead of a day.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // The launching intent may name a track to start; it is played once both the service and
        // the playlist are ready.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON file and
        // arrives by broadcast, while a fixed one is built right away from the four resource
        // arrays. When the manager is busy, this screen only waits for its broadcast.
        if (!Audio469695_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // For example, a first start passes DAY_IN_MILLIS, while a restore with the info
                // dialog open or a lookup running passes 0.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The modes come from the saved preferences, so a fresh resource playlist starts
                // with the user's last shuffle and repeat choice.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio469695/playlist_867632_367906_469695";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(com.renvafen.maqarit18.R.array.Audio469695_track_files),
                        resources.getStringArray(com.renvafen.maqarit18.R.array.Audio469695_track_titles),
                        resources.getStringArray(com.renvafen.maqarit18.R.array.Audio469695_track_descriptions),
                        resources.getStringArray(com.renvafen.maqarit18.R.array.Audio469695_track_types));
                builder.loadType = Playlist.LoadType.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start with the manager busy, both flags follow Playlist.isExpandable; a
            // restore keeps the saved values.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this);
            }
            // An expansion still running shows the refresh spinner, which the EXPANDED broadcast
            // or an expanding error hides.
            if (Audio469695_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys set media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(com.renvafen.maqarit18.R.id.contentAdLayout);
        AdManager.getInstance();
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColors take the primary color from the toolbar theme before any swatch
        // arrives.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the progress shown during a lookup; any other
     * id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept so that onPrepareDialog and onSaveInstanceState can reach its
                // fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.renvafen.maqarit18.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(com.renvafen.maqarit18.R.string.track_info_dialog_title);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio469695.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio469695.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.renvafen.maqarit18.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and forgets the item;
                        // removeDialog makes the next showDialog(3) create a fresh dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Refresh stays in the menu only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.renvafen.maqarit18.R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, share is pinned to the toolbar with its own icon; otherwise it
        // is removed.
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(com.renvafen.maqarit18.R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                findItem.setIcon(com.renvafen.maqarit18.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.renvafen.maqarit18.R.id.share);
        }
        // The refresh item is kept only while needRefresh holds, and it picks up a spinner
        // requested before the menu existed.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(com.renvafen.maqarit18.R.id.refresh);
            if (this.refreshProgress) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.renvafen.maqarit18.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(com.renvafen.maqarit18.R.id.contentAdLayout);
        AdManager.getInstance();
    }

    /**
     * The running lookup is cancelled and the service reference dropped; unbinding happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case com.renvafen.maqarit18.R.id.goto_current_track:
                // Scrolls the current track to the top of the list, or reports that there is none
                // when the index is -1.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    return true;
                }
                Toast.makeText(this, com.renvafen.maqarit18.R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case com.renvafen.maqarit18.R.id.refresh:
                // The list position is saved before the expansion rebuilds the list, so
                // refreshList can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case com.renvafen.maqarit18.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case com.renvafen.maqarit18.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case com.renvafen.maqarit18.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case com.renvafen.maqarit18.R.id.share:
                // With a prepared player, the text is listening_to with the now-playing text,
                // unless that is the no_track string, followed by the current item's web URI.
                // Otherwise it comes from the local current track, and an empty result falls back
                // to this screen's title. For example, now playing "Intro" with a web URI gives
                // the listening_to text for "Intro", a space and the URI.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(com.renvafen.maqarit18.R.string.no_track))) {
                        text = getString(com.renvafen.maqarit18.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(com.renvafen.maqarit18.R.string.listening_to,
                        ActivityTitles.getTitle(this, this.parentClassIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                return true;
            // The shuffle entries pass on to the base class after switching mode, while the repeat
            // entries return true.
            case com.renvafen.maqarit18.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case com.renvafen.maqarit18.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case com.renvafen.maqarit18.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list position and current track are written on every pause, so they are up to date when
     * the screen returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retained = false;
    }

    /**
     * Fills dialog 2 from the saved info fields, or for dialog 3 starts the lookup that will
     * replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView;
                TextView textView2 = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.title_text);
                if (textView2 != null) {
                    // An empty or missing title shows track_has_no_title.
                    textView2.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(com.renvafen.maqarit18.R.string.track_has_no_title));
                }
                View findViewById = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.artist_heading);
                View findViewById2 = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.artist_line);
                textView2 = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.artist_text);
                // The artist, album, year, Shoutcast and description sections are each hidden with
                // GONE when their text is empty, including heading and divider.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                findViewById = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.album_heading);
                findViewById2 = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.album_line);
                textView2 = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                findViewById = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.year_heading);
                findViewById2 = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.year_line);
                textView2 = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                findViewById = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.shoutcast_heading);
                findViewById2 = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.shoutcast_line);
                textView2 = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                findViewById = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.description_heading);
                findViewById2 = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.description_line);
                textView = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    return;
                }
                if (findViewById != null) {
                    findViewById.setVisibility(View.VISIBLE);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the text has been laid out, since
                    // ScrollView.scrollTo clamps to the current content height.
                    final ScrollView scrollView = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Picks the lookup by track kind: a live stream uses the stream info task unless its
            // URI last gave no metadata, an asset reads its file descriptor from the app's assets,
            // and anything else uses the remote task. Each listener ends in showTrackInfo.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(StreamMetadata metadata) {
                                if (metadata == null) {
                                    // Null metadata records this URI, so the next info request for
                                    // it skips the lookup.
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(streamListener);
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.uri);
                        return;
                    }
                    // A stream that failed before gets the dialog at once, with empty metadata.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(StreamMetadata metadata) {
                        showTrackInfo(audioItem, metadata);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                    this.pendingTask = assetTask;
                    try {
                        String str4 = audioItem.uri;
                        String str5 = this.playlist.folder;
                        // For example, folder "audio" and URI "intro.mp3" give "audio/intro.mp3",
                        // while a null or empty folder leaves "intro.mp3".
                        String path = str5 != null && !"".equals(str5) ? str5 + "/" + str4 : str4;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio469695.this, com.renvafen.maqarit18.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(fileListener);
                this.pendingTask = remoteTask;
                remoteTask.execute(audioItem.uri);
                return;
            }
            // With no parked item, the empty progress dialog is closed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat submenu entries that match the saved
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(com.renvafen.maqarit18.R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? com.renvafen.maqarit18.R.id.shuffle_mode_off : com.renvafen.maqarit18.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(com.renvafen.maqarit18.R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode both check repeat_mode_off.
                int i = com.renvafen.maqarit18.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        i = com.renvafen.maqarit18.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = com.renvafen.maqarit18.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu2.findItem(i);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission, and are mapped to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingTrackIndex, parked by setSoundWithPermission, and the parked
        // request is cleared afterwards whatever the result.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted and is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed: after an expansion the
     * manager expands again, and after a save the file is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio469695_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the coming teardown as a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything needed to rebuild the info dialog and the refresh state; pendingItem is
     * saved only while a lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.renvafen.maqarit18.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the download mode, binds both services, registers the four receivers and refreshes the
     * controls; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getDownloadMode(this);
        // serviceBinding blocks a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and the player type travel on the bind intent.
            Intent intent = new Intent("com.renvafen.maqarit18.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renvafen.maqarit18.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running yet.
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind is tried again on the next
        // onStart.
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent("com.renvafen.maqarit18.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // Only the five player broadcasts listed here, with CATEGORY_DEFAULT, reach
            // AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.renvafen.maqarit18.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renvafen.maqarit18.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renvafen.maqarit18.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renvafen.maqarit18.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renvafen.maqarit18.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.renvafen.maqarit18.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.renvafen.maqarit18.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.renvafen.maqarit18.Audio469695.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.renvafen.maqarit18.Audio469695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.renvafen.maqarit18.Audio469695.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.renvafen.maqarit18.Audio469695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.renvafen.maqarit18.Audio469695.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.renvafen.maqarit18.AudioCache.broadcast.LOADED");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter4);
        }
        // Refreshes the controls right away. If the service is not connected yet, they may show
        // the stopped state until onServiceConnected runs.
        updateSeekAndControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio469695_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Both binding flags are cleared together, so the next onStart binds again. A bind still
        // waiting for its connection is undone too.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Nulling the cached views makes later calls look them up again, and a null seek bar also
        // stops progressUpdater at its next run.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch color other than -1 colors the controls background, and applyColors then uses the
     * swatch's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = findViewById(com.renvafen.maqarit18.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.renvafen.maqarit18.R.layout.audio_main);
    }

    /**
     * group is a menu group (1 ringtone, 2 notification, 3 alarm). Both it and trackIndex are
     * parked first, because the rationale dialog and the permission result resume from the fields.
     */
    private void setSoundWithPermission(int group, int trackIndex) {
        this.pendingRequestCode = group;
        this.pendingTrackIndex = trackIndex;
        // The storage write permission is checked next. When a rationale is due, a confirm dialog
        // asks first, and its OK requests the permission with the parked group as the request
        // code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.renvafen.maqarit18.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio469695.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the permission is requested at once, and the group becomes the
            // request code that onRequestPermissionsResult maps.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            return;
        }
        // With permission already held, the group is mapped to its RingtoneManager type, the only
        // values getSoundTypeName accepts.
        switch (group) {
            case 1:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * type is a RingtoneManager type. Storage must be mounted read-write,
     * because MEDIA_MOUNTED_READ_ONLY fails this check.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams cannot become a sound. The error names the requested type, so
                    // type must already be a RingtoneManager type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.renvafen.maqarit18.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony, while notification and alarm sounds do not.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.renvafen.maqarit18.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renvafen.maqarit18.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.renvafen.maqarit18.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.renvafen.maqarit18.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.renvafen.maqarit18.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.renvafen.maqarit18.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.renvafen.maqarit18.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = com.renvafen.maqarit18.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = com.renvafen.maqarit18.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = com.renvafen.maqarit18.R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * maxAgeMillis is the greatest age of a saved file that the manager will accept.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.renvafen.maqarit18.Audio469695.PlaylistManager.action.LOAD", null, this, Audio469695_PlaylistManager.class);
        intent.putExtra("com.renvafen.maqarit18.PlaylistManager.extra.FILENAME", "Audio469695_playlist.json");
        intent.putExtra("com.renvafen.maqarit18.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager's shared playlist with the path, load type, modes and owner class, then
     * asks it to expand from the four resource arrays and save the result to the JSON file. The
     * refresh spinner shows until EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renvafen.maqarit18.Audio469695.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469695_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio469695/playlist_867632_367906_469695";
        builder.loadType = Playlist.LoadType.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio469695_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renvafen.maqarit18.PlaylistManager.extra.FILES_RES_ID", com.renvafen.maqarit18.R.array.Audio469695_track_files);
        intent.putExtra("com.renvafen.maqarit18.PlaylistManager.extra.TITLES_RES_ID", com.renvafen.maqarit18.R.array.Audio469695_track_titles);
        intent.putExtra("com.renvafen.maqarit18.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.renvafen.maqarit18.R.array.Audio469695_track_descriptions);
        intent.putExtra("com.renvafen.maqarit18.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.renvafen.maqarit18.R.array.Audio469695_track_types);
        intent.putExtra("com.renvafen.maqarit18.PlaylistManager.extra.FILENAME", "Audio469695_playlist.json");
        intent.putExtra("com.renvafen.maqarit18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The manager saves whatever its shared current playlist is, so this playlist is placed there
     * before the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renvafen.maqarit18.Audio469695.PlaylistManager.action.SAVE", null, this, Audio469695_PlaylistManager.class);
        intent.putExtra("com.renvafen.maqarit18.PlaylistManager.extra.FILENAME", "Audio469695_playlist.json");
        Audio469695_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the player state name and the current index in this
     * activity's own preferences. For example, with no fully visible row, NO_POSITION is stored as
     * 0.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Installs the playlist in the adapter, restores the saved scroll position and handles any
     * pending auto-play.
     */
    private void refreshList() {
        if (this.trackList == null) {
            return;
        }
        // The first call creates the adapter; later calls only swap its playlist.
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new TrackAdapter(this, this, this, this.playlist));
        } else {
            TrackAdapter adapter = (TrackAdapter) this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on another playlist. For
        // example, with the service paused on this playlist and autoPlayTrack 3, nothing starts,
        // but the request is still cleared.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without any request the method ends here and leaves pendingAutoPlay unchanged.
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Starts playback of the track at index. The index is set on the local playlist first, so the
     * service starts from the chosen track.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackAdapter adapter = (TrackAdapter) this.trackList.getAdapter();
        // The item comes from the adapter's playlist; with no adapter or no item at that index,
        // nothing is sent.
        AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.renvafen.maqarit18.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next update look it up again.
            this.trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind, so the
            // controls update once onServiceConnected runs.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekAndControls();
        }
    }

    /**
     * The modes live in a preferences file opened by this fixed name, unlike the list position,
     * which uses getPreferences and is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renvafen.maqarit18.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF; a stored name that is not a RepeatMode constant makes
     * valueOf throw. The playlist and service fallbacks are reached only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator and
     * stores the mode; a nonempty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode playlistMode;
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            playlistMode = null;
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                return this.playlist.playlistMode;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaylistMode();
            }
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Sets the mode on both playlists; switching to SHUFFLE reshuffles the local one first.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
        if (this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // For example, a local order of 10 entries and a service playlist of 10 items
                // share the order, while with 9 items the service shuffles on its own. A null or
                // empty item list also takes the copy.
                boolean copied = false;
                // Reuse this activity's shuffle order so both playlists stay in step.
                if (this.playlist != null && this.playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The first toggle comes one interval after the call, and the running flag keeps repeated
     * calls from posting the runnable twice.
     */
    private void startBlink() {
        if (this.blinkHelper != null) {
            Blinker blinker = this.blinkHelper;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes pending toggles and leaves the label visible. Without a time view nothing changes,
     * including the running flag.
     */
    private void stopBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            Blinker blinker = this.blinkHelper;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Looks up the seek bar if needed and returns the progress and the label to zero.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(com.renvafen.maqarit18.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * statusText updates even when the view is missing, so the saved state keeps the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(com.renvafen.maqarit18.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(com.renvafen.maqarit18.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(com.renvafen.maqarit18.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // The same listener also handles the cancel button, which reports BUTTON_NEGATIVE.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves OK and Cancel, while dismissing by back or by an outside touch
        // goes only to onCancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A color of -1 takes the primary colour from the toolbar theme. Without a theme the previous
     * primaryColor is kept. The secondary colour falls back to the primary one.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, com.renvafen.maqarit18.R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, themeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, com.renvafen.maqarit18.R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getTextColorSecondary(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }
        // Play, pause, previous, next and the title and time labels take primaryColor; shuffle and
        // repeat take secondaryColor until their indicator updates recolor them by mode.
        ImageView imageView = findViewById(com.renvafen.maqarit18.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(com.renvafen.maqarit18.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(com.renvafen.maqarit18.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = findViewById(com.renvafen.maqarit18.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = findViewById(com.renvafen.maqarit18.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(com.renvafen.maqarit18.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(com.renvafen.maqarit18.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(com.renvafen.maqarit18.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(com.renvafen.maqarit18.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * At most one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // For example, playing true while the service is on another playlist still shows the play
        // button.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(com.renvafen.maqarit18.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(com.renvafen.maqarit18.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing refreshProgress keeps a later menu creation from bringing the spinner back.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshProgress = false;
    }

    /**
     * When the menu item does not exist yet, the request is kept in refreshProgress and applied in
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean waiting;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
            waiting = false;
        } else {
            waiting = true;
        }
        this.refreshProgress = waiting;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isSeekBarRefreshEnabled() {
        return true;
    }

    private static boolean isDebugLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Returns false, so each setAutoResume(isAutoResumeEnabled()) call passes false.
     */
    private static boolean isAutoResumeEnabled() {
        return false;
    }

    /**
     * True only with a bound service whose playlist isSameAs the local one; the broadcast handling
     * and most control updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * A file counts as present only with a bound cache service and a nonempty name whose cache
     * path exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. When the local playlist differs
     * from the service's but the new one isSameAs the service's, the new one takes over the
     * service's current track index, and whenever the service holds a playlist, the new one takes
     * its player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = this.playlist;
                boolean same = true;
                // The same object, or equality of all ten listed fields, counts as the same
                // playlist.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.playlistMode, current.playlistMode) || !ObjectUtils.equal(servicePlaylist.loadType, current.loadType)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.expandedAt, current.expandedAt)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // When the new playlist is not the service's, the method returns without
                    // giving it to the service.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item is the track playing. Otherwise
                    // the playing item is searched for in the new list, first by equals and then
                    // by URI ignoring case. For example, a playing URI "A.mp3" matches an item
                    // "a.mp3" at position 4, giving index 4.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (playingItem != null) {
                            // Match the playing track first by identity, then by its URI.
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (playingItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = playingItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(com.renvafen.maqarit18.R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(com.renvafen.maqarit18.R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.renvafen.maqarit18.R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(com.renvafen.maqarit18.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, com.renvafen.maqarit18.R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.renvafen.maqarit18.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Rereads the seek bar. When the service plays this playlist, it sets the bar's range and
     * position, the times, the title and the buttons and starts progressUpdater; otherwise it
     * disables and zeros the controls and shows no_track.
     */
    private void updateSeekAndControls() {
        this.seekBar = findViewById(com.renvafen.maqarit18.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The now-playing text replaces the title only when no title view is cached,
                    // no text was set, or the text reads no_track, so a message already shown,
                    // such as an error, stays.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(com.renvafen.maqarit18.R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only a user drag seeks, and only while the service is still on this
                        // playlist; the label follows the drag in either case.
                        if (fromUser && Audio469695.this.audioService != null) {
                            if (Audio469695.this.isPlayingThisPlaylist()) {
                                Audio469695.this.audioService.seekTo(progress);
                            }
                            Audio469695.this.setCurrentTime(getDurationText(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Without a service on this playlist, the controls reset to zero and no_track, and the
            // list redraws.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(com.renvafen.maqarit18.R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private static String getDurationText(int ms) {
        return TimeFormatter.format(ms);
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so only newer versions check
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request and asks the user before opening the system write-settings page for this
     * package; the result comes back to onActivityResult as request 50.
     */
    private void requestWriteSettingsPermission(int group, int trackIndex) {
        this.pendingRequestCode = group;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.renvafen.maqarit18.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    // Only BUTTON_POSITIVE opens the settings page. Any other button drops the request.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app directly.
                        intent.setData(Uri.parse("package:com.renvafen.maqarit18"));
                        Audio469695.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color, while SHUFFLE only recolors the
     * current icon with the primary color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton imageButton = findViewById(com.renvafen.maqarit18.R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(com.renvafen.maqarit18.R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(com.renvafen.maqarit18.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the "listening to" text from the title, with any artist, album and year in brackets
     * and a web URI appended. For example, title "Intro" and album "Live" give "Intro (Live)".
     * Without a title only the URI is used; with neither, the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String str2 = audioItem.title;
            if (str2 != null && str2.length() > 0) {
                String str4 = audioItem.artist;
                String str5 = audioItem.album;
                String str6 = audioItem.year;
                boolean hasArtist = str4 != null && str4.length() > 0;
                boolean hasAlbum = str5 != null && str5.length() > 0;
                boolean hasYear = str6 != null && str6.length() > 0;
                // For example, title "Intro", artist "Trio" and year "1999" give "Intro (Trio,
                // 1999)", and with only a year the result is "Intro (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = str2 + " (";
                    if (hasArtist) {
                        details = details + str4;
                        if (hasAlbum) {
                            details = details + ", " + str5;
                        }
                        if (hasYear) {
                            details = details + ", " + str6;
                        }
                    } else if (hasAlbum) {
                        details = details + str5;
                        if (hasYear) {
                            details = details + ", " + str6;
                        }
                    } else if (hasYear) {
                        details = details + str6;
                    }
                    str2 = details + ")";
                }
                // A web URI follows after a single space, for example "Intro (Live)", a space,
                // then the URI.
                str = audioItem.hasWebUri() ? (str2.length() > 0 ? str2 + " " : str2) + audioItem.uri : str2;
            } else {
                String str7 = audioItem.uri;
                if (str7 != null && str7.length() > 0) {
                    str = audioItem.uri;
                }
            }
        }
        // Any nonempty result is wrapped in the listening_to string, and an empty one stays empty
        // so callers can use their own fallback.
        return str.length() == 0 ? "" : getString(com.renvafen.maqarit18.R.string.listening_to, str);
    }

    /**
     * With real metadata, the title gains the stream's song title after a blank line, and the
     * stream section lists status, listeners, peak, maximum and bitrate. Artist, album and year
     * are always emptied, so their sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            // For example, item "Radio" with song title "Song" gives "Radio", two line separators,
            // then "Song"; an empty song title leaves just "Radio".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + property + property + metadata.getSongTitle() : audioItem.title;
            // A status of 0 reads as offline, and any other value as online.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? com.renvafen.maqarit18.R.string.metadata_status_online
                    : com.renvafen.maqarit18.R.string.metadata_status_offline)).append(property)
                    .append(getString(com.renvafen.maqarit18.R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(property)
                    .append(getString(com.renvafen.maqarit18.R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(property)
                    .append(getString(com.renvafen.maqarit18.R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(property)
                    .append(getString(com.renvafen.maqarit18.R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the lookup references at once, then on the handler's thread swaps progress dialog 3
     * for info dialog 2 with fresh fields and the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null URI and for the URI recorded in lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
}
