/*
 * Runs playlist loading, expanding and saving on a background worker, one queued intent at a time,
 * and reports each outcome through local broadcasts. A load reads a file through a Playlist.Loader
 * and rejects it if it is too old. An expand builds a full playlist from the current one plus
 * string-array resources, and can then save it. A save writes the current playlist to a private
 * file. The static current playlist links these steps: successful loads and expands replace it,
 * while expand and save read it, so an expand needs an earlier load or setCurrentPlaylist.
 */
package com.renvafen.maqarit18;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs on one worker thread while onStartCommand and onDestroy
 * run on the main thread, which is why the fields touched from both sides are volatile.
 */
public class Audio469695_PlaylistManager extends IntentService {

    /**
     * Last value given to setStatus. broadcastError and the not-loaded broadcast send its name, so
     * it must be set before either runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Loader of the current load or save. loadPlaylist and savePlaylist replace it, and
     * onStartCommand and onDestroy mark it cancelled from the main thread.
     */
    private volatile Playlist.Loader loader;

    /**
     * Expander of the current expand request, replaced for each one and cancelled from the main
     * thread.
     */
    private volatile Playlist.Expander expander;

    /**
     * Set by a cancel intent and checked after a load, and before and after an expand.
     */
    private volatile boolean canceled;

    /**
     * Static, so it outlives each service instance while the process lives. Successful loads and
     * expands and setCurrentPlaylist replace it; expand and save read it.
     */
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running save is left to finish; any other pending work is cancelled.
        if (status != PlaylistStatus.SAVING && this.loader != null
                && (loader.state == Playlist.Loader.State.LOADING
                || loader.state == Playlist.Loader.State.SAVING)) {
            loader.state = Playlist.Loader.State.CANCELLED;
        }

        // An unfinished expander is cancelled whatever the current status is.
        if (this.expander != null
                && (expander.state == Playlist.Expander.State.PENDING
                || expander.state == Playlist.Expander.State.EXPANDING)) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Dispatches on the intent action. A null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is DEFAULT_MAX_AGE_DAYS days, 1 × 86,400,000 =
                // 86,400,000 ms. createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_DAYS * DateUtils.DAY_IN_MILLIS);

                // A missing or empty name fails before any file access. broadcastError adds the
                // filename only when it is not null, so an empty name is still sent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is tested first because a cancelled load also returns null. In
                    // the other order, a cancel would be reported as not loaded.
                    if (this.canceled
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Reached after loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING. A
                        // loader that ended FAILED without an exception leaves LOADING, and that
                        // is the status sent. The current playlist is left as it was.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                    else if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }

            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Read once into a local, so a setCurrentPlaylist call during the expand cannot
                // change the playlist being expanded.
                final Playlist skeletonPlaylist = currentPlaylist;

                String playlistId = null;
                if (skeletonPlaylist != null) {
                    playlistId = skeletonPlaylist.id;

                    // Missing resource ids default to 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    final int tracksListResourceId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesListResourceId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsListResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesListResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still lets the flag
                    // through, and savePlaylist then reports ERROR_SAVING. For example, null with
                    // the flag true expands, broadcasts the result, then sends an error broadcast.
                    final boolean saveAfterExpanding = (("".equals(filename)) ?
                            false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (this.canceled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonPlaylist.id);
                        // Reported here once: an earlier, cancelled expander is not reported again
                        this.expander = null;
                    }
                    else if (skeletonPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {

                                // Assigning a new expander to the field for each request lets
                                // onStartCommand cancel this one rather than an earlier one.
                                this.expander =
                                        new Playlist.Expander(skeletonPlaylist.id,
                                                skeletonPlaylist.name);

                                if (this.expander != null) {
                                    final String[] tracksArray =
                                            res.getStringArray(tracksListResourceId);

                                    final String[] titlesArray =
                                            res.getStringArray(titlesListResourceId);

                                    final String[] descriptionsArray = res
                                            .getStringArray(descriptionsListResourceId);
                                    final String[] trackTypesArray = res
                                            .getStringArray(trackTypesListResourceId);

                                    // Carry the skeleton's properties over to the expanded playlist.
                                    expander.description = skeletonPlaylist.description;
                                    expander.author = skeletonPlaylist.author;

                                    expander.category = skeletonPlaylist.category;
                                    expander.language = skeletonPlaylist.language;

                                    expandedPlaylist = this.expander.expand(tracksArray, titlesArray,
                                             descriptionsArray,
                                             trackTypesArray).toPlaylist();
                                }
                        }
                    }

                    // Checked before the result, so a cancel during expand reports
                    // CANCELLED_EXPANDING even if expand still returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast is sent and before the current
                        // playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // Saving runs after the expanded broadcast. It moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!this.canceled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist exists, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // savePlaylist reports ERROR_SAVING when no playlist is current or the filename is
                // null or empty.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled right away instead of being queued behind running work.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag catches a cancel that arrives when no loader or expander is active yet, so
            // the next check still sees it.
            this.canceled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.Loader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent still goes to super and is queued like any other, and onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the current status name, plus the filename and playlist id only when each is not null,
     * so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Name of the shared preferences file that holds the persisted status across components.
     */
    private static final String SHARED_PREFS_NAME =
            "com.renvafen.maqarit18.Audio469695.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * The action and broadcast names below are built from this prefix, while the extras use their
     * own fixed prefix.
     */
    public static String getActionPrefix() {
        return "com.renvafen.maqarit18.Audio469695.PlaylistManager.";
    }

    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_STATUS =
            "com.renvafen.maqarit18.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.renvafen.maqarit18.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            "com.renvafen.maqarit18.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.renvafen.maqarit18.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.renvafen.maqarit18.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.renvafen.maqarit18.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.renvafen.maqarit18.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.renvafen.maqarit18.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.renvafen.maqarit18.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    private static final int DEFAULT_MAX_AGE_DAYS = 1;

    public Audio469695_PlaylistManager() {
        super("Audio469695_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus even from another component,
     * and returns UNKNOWN when none was stored. valueOf throws IllegalArgumentException for a
     * string that is not a constant name, but setStatus stores only name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs =
                context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null
                && sharedPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Works from the persisted status. After an expand that saves, the status becomes SAVING, so
     * this turns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean expanding = false;

        PlaylistStatus status = getStatus(context);

        expanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return expanding;
    }

    /**
     * True while saving or expanding, going by the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;

        PlaylistStatus status = getStatus(context);

        savingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return savingOrExpanding;
    }

    /**
     * True only while the persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;

        PlaylistStatus status = getStatus(context);

        expanding = (status == PlaylistStatus.EXPANDING);
        return expanding;
    }

    // Keeps the status in memory and persists it so other components can query it.
    private void setStatus(PlaylistStatus currentStatus) {

        // The in-memory copy is set first for broadcastError. commit then writes synchronously, so
        // getStatus sees the new value as soon as this returns.
        this.status = currentStatus;

        SharedPreferences sharedPrefs =
                this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor =
                    sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(PREF_STATUS,
                        currentStatus.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * A max age of 0 turns the staleness check off, so a saved file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio469695_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    // Returns null when the file is missing, unreadable, cancelled or older than maxAgeMs (if positive).
    private Playlist loadPlaylist(String filename, long maxAgeMs) {

        Playlist playlist = null;
        // Stored in the field before load starts, so a cancel from the main thread can reach it
        // mid-read.
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                // The start time is taken before reading, so the age does not include the time
                // spent loading.
                long startMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled()
                        && (this.loader.state != Playlist.Loader.State.FAILED)) {
                    // Example: with maxAgeMs 86,400,000, a file saved 90,000,000 ms before the
                    // start is STALE. A saved time after the start gives a negative age and is
                    // also STALE.
                    long ageMillis = startMillis - this.loader.savedTimeMillis;
                    if (maxAgeMs > 0 && (ageMillis < 0 || ageMillis > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(this.loader, this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);

                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException must be caught before its superclass IOException. Both
                // leave playlist null.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader lets onStartCommand mark this save cancelled, while onDestroy
            // leaves it alone because the status is SAVING.
            this.loader = new Playlist.Loader(playlist);
            if (this.loader == null) return;

            try {
                this.loader.state = Playlist.Loader.State.SAVING;

                DataOutputStream playlistOut = null;
                try {
                    // openFileOutput with MODE_PRIVATE writes to the app's private files
                    // directory, replacing any file with that name.
                    playlistOut = new DataOutputStream(
                            new BufferedOutputStream(this.openFileOutput(
                                    filename, Context.MODE_PRIVATE)));

                    this.loader.write(playlistOut);
                    this.loader.state = Playlist.Loader.State.DONE;
                }
                catch (IOException e) {
                    this.loader.state = Playlist.Loader.State.FAILED;
                    // Rethrown so the outer catch sets ERROR_SAVING and broadcasts the error.
                    throw e;
                }
                finally {
                    // Flushes and then closes, and close still runs if flush throws. An exception
                    // from either reaches the outer catch even though the state is already DONE.
                    if(playlistOut != null) {
                        try {
                            playlistOut.flush();
                        }
                        finally {
                            playlistOut.close();
                        }
                    }
                }


                // Reached only when writing, flushing and closing all succeeded.
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        else {
            // The playlist is null or the filename is null or empty, so nothing is written.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Lets other components set the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
