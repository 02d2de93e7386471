/*
 * Keeps the list of downloaded audio items for one current cache file in memory and passes all
 * disk and network work to separate services. Those services are the loader, the saver, the
 * metadata updater and the file downloader; it starts them with intents and hears back from them
 * through in-process broadcasts. Each result is matched against shared state (currentFile,
 * loadingFile, savingFile, pendingDownloads, activeDownloads) before it changes anything, and is
 * then re-broadcast as an AudioCache event. A static registry hands AudioCacheMap objects between
 * these services by filename. onCreate must run before any other call, because it sets the
 * broadcaster and registers the receivers; each download raises a counter, and when that counter
 * falls back to zero the cache is saved if it has changed and the foreground notification is
 * removed.
 */
package com.renvafen.maqarit18;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Download files and remember them from session to session
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Handles results from the loader service. A result is acted on only when its filename matches
     * the file this service is waiting for, so results for a load that has since been replaced are
     * dropped. Clearing loadingFile afterwards lets startLoading accept the same name again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // LOADED either replaces the current cache (a plain load of currentFile or of the file
            // loading) or merges another file into it (MERGE_AND_DELETE). A plain load of any
            // other file is ignored.
            if ("com.renvafen.maqarit18.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Loaded cached file info
                String filename = intent.getStringExtra("com.renvafen.maqarit18.extra.FILENAME");
                // A missing or empty FILENAME extra makes the whole LOADED event a no-op.
                if (filename != null && filename.length() > 0) {
                    // switchCacheAndDeleteFile returns false when the filename is the current one
                    // or no loaded map is registered under it; in that case nothing is broadcast.
                    if (intent.getBooleanExtra("com.renvafen.maqarit18.extra.MERGE_AND_DELETE", false)) {
                        // Merge any current items with new cache and delete new cache and cached file
                        if (AudioCacheService.this.switchCacheAndDeleteFile(filename)) {
                            // Let owner know
                            lastChangeTime = System.currentTimeMillis();
                            // Stamping the change time makes hasChanged true, so the next
                            // saveIfChanged writes the merged items out under currentFile.
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile) || filename.equals(loadingFile)) {
                        // Replace current cached items
                        AudioCacheService.this.switchCache(filename, true);

                        // No other file is pending
                        if (filename.equals(pendingLoad)) pendingLoad = "";

                        // Let owner know
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after switchCache has run. While loadingFile still equals
                        // the filename, a startLoading call made inside switchCache (when no map
                        // is registered) is skipped as a duplicate.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.renvafen.maqarit18.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancelled reading cached file info
                String filename = intent.getStringExtra("com.renvafen.maqarit18.extra.FILENAME");
                // A cancellation is passed on only for the load currently awaited; a stale
                // cancellation is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.renvafen.maqarit18.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // No cached file info
                String filename = intent.getStringExtra("com.renvafen.maqarit18.extra.FILENAME");
                // For a merge load, a missing file is recorded in shared preferences so that
                // isNotFound reports it later; markNotFound itself ignores a null or empty name.
                if (intent.getBooleanExtra("com.renvafen.maqarit18.extra.MERGE_AND_DELETE", false)) {
                    // Remember that non-existent file
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    // The error sent here carries an empty FILE extra and no message.
                    AudioCacheService.this.broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.renvafen.maqarit18.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Error
                String filename = intent.getStringExtra("com.renvafen.maqarit18.extra.FILENAME");
                // Errors from merge loads are dropped without any broadcast; only a plain load
                // that is still awaited reports an error.
                if (!intent.getBooleanExtra("com.renvafen.maqarit18.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the saver service. Saved, cancelled and error outcomes all end a save
     * the same way: savingFile is cleared and any load deferred in pendingLoad is started. Only
     * SAVED moves lastSaveTime, so after a cancel or an error hasChanged can still report true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renvafen.maqarit18.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Saved cached file info
                String filename = intent.getStringExtra("com.renvafen.maqarit18.extra.FILENAME");
                // A result for a file other than savingFile is ignored, so when a newer save has
                // replaced an older one, the older save's result changes nothing.
                if (filename != null && filename.equals(savingFile)) {
                    // Any change stamped before this moment now counts as saved. For example, with
                    // a change at 5000 ms and this receipt at 6000 ms, hasChanged then returns
                    // false.
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFile = "";
                    // A load is started only once the saver is free, and pendingLoad is emptied
                    // afterwards so that the load is not started a second time.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        AudioCacheService.this.startLoading(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            else if ("com.renvafen.maqarit18.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cancelled saving cached file info
                String filename = intent.getStringExtra("com.renvafen.maqarit18.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        AudioCacheService.this.startLoading(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            else if ("com.renvafen.maqarit18.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Error
                String filename = intent.getStringExtra("com.renvafen.maqarit18.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        AudioCacheService.this.startLoading(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the metadata updater, which writes download results into a cache file
     * other than the current one. SAVED always rebroadcasts DOWNLOADED for the key. For every
     * outcome, a key that this service is tracking is removed from pendingDownloads and one active
     * download is counted off.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renvafen.maqarit18.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Downloaded to internal storage
                String key = intent.getStringExtra("com.renvafen.maqarit18.extra.KEY");
                // Events without a KEY extra are ignored.
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.renvafen.maqarit18.extra.PATH");
                    // Autoplay is fired before the bookkeeping below; a PendingIntent cancelled in
                    // the meantime simply means no playback.
                    if (intent.getBooleanExtra("com.renvafen.maqarit18.extra.AUTOPLAY", false)) {
                        // Autoplay
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.renvafen.maqarit18.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cancelled) {
                                // Ignore, autoplay won't happen
                            }
                        }
                    }
                    // The isPending check keeps events for downloads this service did not start
                    // from lowering activeDownloads.
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set goes back to null when it is empty, so isPending returns
                            // false cheaply and addPending builds a fresh set later.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Counts off one download and clamps at zero. For example, 1 becomes 0, so
                        // the cache is saved if changed and stopForeground(true) removes the
                        // notification; a stray decrement from 0 to -1 is reset to 0 and takes the
                        // same path.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.renvafen.maqarit18.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled metadata update
                String key = intent.getStringExtra("com.renvafen.maqarit18.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancellation of a tracked update only ends its tracking; no AudioCache
                    // broadcast is sent for it.
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.renvafen.maqarit18.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Metadata not updated
                String key = intent.getStringExtra("com.renvafen.maqarit18.extra.KEY");
                if (key != null && key.length() > 0) {
                    // An updater error is handled exactly like a cancellation: tracking ends and
                    // nothing is broadcast.
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles events from the file downloader. Each event carries AUDIO_CACHE_FILENAME, which
     * downloadFile sets to currentFile when the request is made. An event for another cache file
     * is still applied to the in-memory map when that map already has the key. A finished download
     * for another cache file is also handed to AudioCacheUpdater so that file's metadata gets
     * updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check for file download events (for any or only the current cache)
            String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.renvafen.maqarit18.extra.AUDIO_CACHE_FILENAME");
            // isCurrent becomes false when the cache has been switched since the request. For
            // example, a download requested while currentFile was "a" still carries "a" after a
            // switch to "b".
            final boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));
            // The action strings differ, so this if and the else-if chain that follows never both
            // run for one intent.
            if ("com.renvafen.maqarit18.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Downloading expected MIME type
                String key = intent.getStringExtra("com.renvafen.maqarit18.extra.FROM_URI");
                // A key is acted on only if the event belongs to the current file or the current
                // map already knows the key.
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(key))) {
                    String path = intent.getStringExtra("com.renvafen.maqarit18.extra.TO_PATH");
                    // Marking the key pending here lets the terminal event for it count off
                    // activeDownloads; the set ignores the duplicate add made by downloadFile.
                    AudioCacheService.this.cache.setStatus(key, CacheItem.State.DOWNLOADING);
                    AudioCacheService.this.addPending(key);
                    AudioCacheService.this.broadcastDownloading(key, path);
                }
            }
            if ("com.renvafen.maqarit18.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Downloaded to cache dir
                String key = intent.getStringExtra("com.renvafen.maqarit18.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.hasItem(key)) {
                        String path = intent.getStringExtra("com.renvafen.maqarit18.extra.TO_PATH");
                        // Setting the flag marks the item as present on disk; delete clears the
                        // same flag.
                        AudioCacheService.this.cache.setFlag(key, true);
                        AudioCacheService.this.cache.setStatus(key, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.renvafen.maqarit18.extra.AUTOPLAY", false)) {
                            // Autoplay
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.renvafen.maqarit18.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException cancelled) {
                                    // Ignore, autoplay won't happen
                                }
                            }
                        }

                        // Worked out before the key is removed below, because after the removal
                        // isPending would always be false for it.
                        boolean active = isCurrent || AudioCacheService.this.isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // Only downloads that belong to the current file or that were being
                        // tracked lower the counter, which matches the single increment in
                        // downloadFile.
                        if (active) {
                            // Started here
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Update the metadata of a cache that isn't the current one
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.renvafen.maqarit18.extra.TO_PATH");
                        // The updater is started only when the cache filename, key and path are
                        // all non-empty.
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.renvafen.maqarit18.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every downloader extra is copied first; the three extras set
                                // next then override any copies with the checked values.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.renvafen.maqarit18.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.renvafen.maqarit18.extra.KEY", key);
                            updaterIntent.putExtra("com.renvafen.maqarit18.extra.PATH", path);
                            // Started as a foreground service, as the saver is, so it can run
                            // while the app is in the background on newer Android versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.renvafen.maqarit18.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress downloading to cache file
                String key = intent.getStringExtra("com.renvafen.maqarit18.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(key))) {
                    // Both byte counts default to 0 when missing.
                    long progress = intent.getLongExtra("com.renvafen.maqarit18.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.renvafen.maqarit18.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String path = intent.getStringExtra("com.renvafen.maqarit18.extra.TO_PATH");
                    if (path != null) {
                        // Keeps only the name after the last separator, trying '/' first and then
                        // '\\'. For example, "/data/a/song.mp3" gives "song.mp3"; a path with no
                        // separator is used whole, and a null path leaves the text empty.
                        int seperator = path.lastIndexOf('/');
                        if (seperator < 0) seperator = path.lastIndexOf('\\');
                        if (seperator >= 0) {
                            filename = path.substring(seperator + 1);
                        }
                        else {
                            filename = path;
                        }
                    }
                    // The shared builder keeps its title and flags, and only the text and the bar
                    // change. The long byte counts are cast to int, so only sizes up to
                    // 2,147,483,647 bytes fit the bar exactly.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Replaces the previous notification
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.renvafen.maqarit18.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancellation
                String key = intent.getStringExtra("com.renvafen.maqarit18.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(key))) {
                    // The CANCELLED state is set even for keys that were not started here; only
                    // the counting below depends on where the download started.
                    AudioCacheService.this.cache.setStatus(key, CacheItem.State.CANCELLED);
                    // Stop tracking it if it was started here
                    if (isCurrent || AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.renvafen.maqarit18.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error
                String key = intent.getStringExtra("com.renvafen.maqarit18.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(key))) {
                    // The ERROR state is stored before any broadcast, so receivers that read the
                    // item see the new state.
                    AudioCacheService.this.cache.setStatus(key, CacheItem.State.ERROR);
                    // Pass on the downloader's message if there is one
                    String message = intent.getStringExtra("com.renvafen.maqarit18.extra.ERROR_MESSAGE");
                    // A downloader message is sent as ERROR_MESSAGE beside the key in FILE;
                    // without one, FILE is empty.
                    if (message != null && message.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(key, message);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Stop tracking it if it was started here
                    if (isCurrent || AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, so it outlives any one service instance; it is created lazily as a
     * ConcurrentHashMap. startSaving stores the current map here for the saver, and switchCache
     * and switchCacheAndDeleteFile look loaded maps up here by filename.
     */
    static private Map<String,AudioCacheMap> cacheRegistry;

    /**
     * Registers a map under a filename, or removes the entry when the map is null; an empty or
     * null name does nothing. The guards matter because ConcurrentHashMap rejects null keys and
     * null values.
     */
    public static void putCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return (cacheRegistry.get(filename));
        }
        return null;
    }

    // Remember that this file name cannot be loaded (to stop multiple loads)
    private static void markNotFound(Context context, String filename)
    {
        // Writes a preference key made of the prefix and the filename with the value true; apply()
        // saves it in the background, and the value survives restarts of the app.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
                if (sharedPrefEdit != null) {
                    sharedPrefEdit.putBoolean(PREFIX_NOTFOUND + filename, true);
                    sharedPrefEdit.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or when no flag has been stored; otherwise it returns the
     * flag that markNotFound wrote.
     */
    static boolean isNotFound(Context context, String filename)
    {
        if (filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                return (sharedPref.getBoolean(PREFIX_NOTFOUND + filename, false));
            }
        }
        return(false);
    }

    // ------------------------------------------------------------------------

    // Told about status changes of cached items
    private StatusListener listener;

    /**
     * Passed to every AudioCacheMap this service creates or adopts. A delete done by the map
     * itself is turned into either a DELETED broadcast or an ERROR broadcast carrying a localized
     * message that names the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String filename, boolean succeeded)
        {
            if (succeeded) {
                broadcastDeleted(key, filename);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Set to null in onDestroy, which is why the public accessors check it before use.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);    // Current file cache (replaceable)
    /**
     * An empty name means no file is current; saveIfChanged and startSaving then do nothing.
     */
    String currentFile = "";                        // Current cache filename

    /**
     * A filename whose load should start once the running save finishes; an empty string means
     * there is none.
     */
    private String pendingLoad = "";

    /**
     * Preference file name and key prefix; for example, the file "x.cache" gives the key
     * "notfound_x.cache".
     */
    private final static String PREFS_NAME = "AudioCacheService";
    private final static String PREFIX_NOTFOUND = "notfound_";

    // ------------------------------------------------------------------------
    // Private
    private AudioCacheSaverReceiver saverReceiver;                  // Receiver to handle cache save events from the cache writer
    /**
     * Stays null until onCreate sets it to an empty string; startSaving compares against it to
     * skip a second save of the same name.
     */
    private String                  savingFile;                     // The file being saved by the cache writer
    private AudioCacheLoaderReceiver loaderReceiver;                // Receiver to handle cache load events from the cache reader
    /**
     * Compared in startLoading to skip duplicate loads, and in the loader receiver to drop stale
     * results.
     */
    private String                  loadingFile;                    // The file being loaded by the cache reader
    private AudioCacheUpdaterReceiver updaterReceiver;              // Receiver to handle metadata updates from the cache metadata updater
    private FileDownloaderReceiver  downloaderReceiver;             // Receiver to handle file download events from the downloader
    /**
     * Null whenever it holds no keys.
     */
    private Set<String>             pendingDownloads;               // All files downloading or in the updater (could be current or not)
    /**
     * Incremented once per download request that is started; decremented by terminal events for
     * tracked keys; clamped at zero.
     */
    private int                     activeDownloads;                // Current active downloads (could be current or not)
    private NotificationManager     notificationManager;
    /**
     * Created once and reused, so every progress update replaces the same notification rather than
     * posting a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Both times are in milliseconds from System.currentTimeMillis and start at 0, so a new
     * service reports no change until a status change or a load stamps lastChangeTime.
     */
    private long                    lastChangeTime;                 // Time of last change to the cache
    private long                    lastSaveTime;                   // Time of last save

    // ------------------------------------------------------------------------
    // Public
    LocalBroadcastManager broadcaster;


    // ------------------------------------------------------------------------

    // Convenience update used everywhere for the current cache that only saves if it has changed
    private void saveIfChanged()
    {
        // Always saves under currentFile; when no file is current, startSaving ignores the empty
        // name.
        if (hasChanged()) {
            saveCache(currentFile);
        }
    }

    /**
     * For example, a change at 5000 and a save at 4000 gives true, while equal times give false.
     */
    private boolean hasChanged()
    {
        // Has the cache changed since its last save?
        return (lastChangeTime > lastSaveTime);
    }


    // Save the current cache to file
    void saveCache(String filename)
    {
        // Always writes the current in-memory map, whatever name is given, so SAVE_CACHE with
        // another filename stores the current items under that name.
        startSaving(filename, cache);
    }

    /**
     * Stores the map in the registry under the filename so the saver service can find it, then
     * records savingFile and starts the saver. A request for the name already being saved is
     * skipped; a request for a different name replaces savingFile, so results for the earlier save
     * are then ignored.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        // Hand the cache to the saver service through the registry
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFile)) {
                // Not already saving
                Intent savingIntent;

                savingIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCache(filename, cache);
                savingIntent.putExtra("com.renvafen.maqarit18.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, savingIntent);
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Get a notification builder
        if (notificationBuilder == null) {
            // The channel id must match the channel that onCreate creates on Android O and later,
            // or the notification has no channel there.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // So when text changes, icon won't keep alerting
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return(notificationBuilder);
    }

    /**
     * Builds the set on first use; adding a key that is already present changes nothing.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Safe to call when the set is null or the key is null; both cases give false.
     */
    boolean isPending(String key)
    {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Attached to every map that becomes current. Each status change stamps lastChangeTime, so the
     * next saveIfChanged writes it, and the change is then broadcast.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChange(String key, CacheItem.State status)
        {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(key, status);
        }
    };

    // Partial AudioCache implementation
    private void broadcastSaved(String from)
    {
        // Every broadcast goes through LocalBroadcastManager, so only receivers in this process
        // get it; broadcaster must already have been set by onCreate.
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit18.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqarit18.extra.FILENAME", from);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit18.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqarit18.extra.FROM_URI", from);
        intent.putExtra("com.renvafen.maqarit18.extra.TO_PATH", to);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloaded(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit18.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqarit18.extra.FROM_URI", from);
        intent.putExtra("com.renvafen.maqarit18.extra.TO_PATH", to);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit18.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqarit18.extra.FROM_URI", from);
        intent.putExtra("com.renvafen.maqarit18.extra.TO_PATH", to);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename parameter actually receives an item key; STATUS carries the enum constant's
     * name, for example "DOWNLOADING". The listener field, if set, is also called.
     */
    private void broadcastStatusChanged(String filename, CacheItem.State status)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit18.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqarit18.extra.STATUS", status.name());
        intent.putExtra("com.renvafen.maqarit18.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
        if (listener != null) {
            listener.onStatusChange(filename, status);
        }
    }

    /**
     * Uses the same action as broadcastErrorMessage; receivers can tell the two apart because this
     * one has no ERROR_MESSAGE extra and an empty FILE.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit18.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqarit18.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit18.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqarit18.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.renvafen.maqarit18.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Also sent after a merge load, with the merged file's name, even though currentFile does not
     * change in that case.
     */
    void broadcastLoaded(String filename)
    {
        // Current is now available too
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit18.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqarit18.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit18.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqarit18.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    // ------------------------------------------------------------------------
    // Service interface

    @Override
    public IBinder onBind(Intent intent)
    {
        // Clients get a binder that wraps this instance, so they can call the AudioCacheApi
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        // broadcaster is set first because every receiver below is registered with it and every
        // broadcast method uses it.
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        ConnectionChecker.init(getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, so on older versions the builder's channel
        // id is simply not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the EMPTY sentinel is replaced with a fresh map, so later calls can use
        // cache without checking it for null.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // The status listener has to be attached before any download event arrives, or changes
        // would not stamp lastChangeTime.
        cache.statusListener = statusListener;
        // Register for saver requests-to-cache completed
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renvafen.maqarit18.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.renvafen.maqarit18.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.renvafen.maqarit18.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Moves savingFile from null to an empty string to mean idle.
                savingFile = "";
            }
        }
        // Register for requests-to-load AudioCache completed
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renvafen.maqarit18.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.renvafen.maqarit18.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.renvafen.maqarit18.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.renvafen.maqarit18.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Likewise moves loadingFile from null to an empty string to mean no load is
                // running.
                loadingFile = "";
            }
        }
        // Register for requests-to-update metadata for already downloaded file completed
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renvafen.maqarit18.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.renvafen.maqarit18.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.renvafen.maqarit18.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
        // Register for progress/complete/cancelled file downloads
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renvafen.maqarit18.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.renvafen.maqarit18.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.renvafen.maqarit18.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.renvafen.maqarit18.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.renvafen.maqarit18.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregister for progress/complete/cancelled file downloads
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Called after the saver receiver is gone, so the result of this save is not seen here. It
        // has to run before cache is set to null, because startSaving hands the map itself to the
        // registry.
        saveIfChanged();

        // Detaching both listeners stops the map, which may still be held in the registry, from
        // calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the intent action; unknown actions fall through and return
        // START_NOT_STICKY like all the others.
        final String action = intent.getAction();
        if (action.equals("com.renvafen.maqarit18.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.renvafen.maqarit18.AudioCache.action.SAVE_CACHE")) {
            // Save the cache
            String filename = intent.getStringExtra("com.renvafen.maqarit18.extra.FILENAME");
            // A missing filename falls back to currentFile; if both are empty, saveCache ignores
            // the request.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
            // hasChanged is true.
            if (!intent.getBooleanExtra("com.renvafen.maqarit18.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                // Save if requested or has changed
                saveCache(filename);
            }
        }
        else if (action.equals("com.renvafen.maqarit18.AudioCache.action.LOAD_CACHE")) {
            // Load the cache from file
            String filename = intent.getStringExtra("com.renvafen.maqarit18.extra.FILENAME");
            // The same fallback is used for loading; startLoading ignores an empty name and a file
            // that is already loading.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            startLoading(filename);
        }
        else if (action.equals("com.renvafen.maqarit18.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.renvafen.maqarit18.AudioCache.action.DOWNLOAD")) {
            // Option to download a file
            String from = intent.getStringExtra("com.renvafen.maqarit18.extra.FROM_URI");
            // The boolean result of downloadFile is discarded here; failures show up only through
            // broadcasts or their absence.
            boolean overwrite = intent.getBooleanExtra("com.renvafen.maqarit18.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.renvafen.maqarit18.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.renvafen.maqarit18.extra.AUTOPLAY_INTENT");
            // Download it
            AudioCacheService.this.downloadFile(from, overwrite, play, playIntent);
        }
        else if (action.equals("com.renvafen.maqarit18.AudioCache.action.DELETE")) {
            // Option to delete a file
            String from = intent.getStringExtra("com.renvafen.maqarit18.extra.FROM_URI");
            // Delete it
            AudioCacheService.this.delete(from);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return (START_NOT_STICKY);
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when clients bind again later.
        return (true);
    }

    /**
     * Makes filename the current cache. With no registered map for it, a new empty map is
     * registered and a load of the file is started. Otherwise the registered map is adopted and,
     * when replace is true, the items held in memory are merged into it. The previous map keeps
     * its own registry entry.
     */
    void switchCache(String filename, boolean replace)
    {
        // Switch cache to that identified by the filename
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            // None exists, create and start loading one
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            AudioCacheService.putCache(filename, cache);
            // When called from the LOADED handler, this load is skipped if loadingFile still
            // equals the filename, and it starts a new load otherwise.
            startLoading(filename);
        }
        else {
            // Adopt any current items
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // The identity check stops a map from being merged into itself.
            if (replace && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // Assume current
        currentFile = filename;
    }

    // Support AudioCache

    public void setItemStatus(String from, CacheItem.State status)
    {
        // All three setters do nothing after onDestroy has set cache to null.
        if (cache != null) cache.setStatus(from, status);
    }

    public void setItemFlag(String from, boolean flag)
    {
        if (cache != null) cache.setFlag(from, flag);
    }

    public void setItemProgress(String from, int progress)
    {
        if (cache != null) cache.setProgress(from, progress);
    }

    /**
     * Returns true when the key is already tracked, when a cached file still exists (READY is set,
     * ALREADY_IN_CACHE is broadcast and autoplay fires), or when a download is queued. Returns
     * false for no cache, an empty key, or no connection. A key marked cached whose file is gone
     * falls through and is downloaded again.
     */
    public boolean downloadFile(String from, boolean overwrite, boolean autoplay, PendingIntent intent)
    {
        if (AudioCacheService.this.isPending(from)) {
            // Pending items return true as already being handled
            return (true);
        }
        // Return whether download promised
        if (cache != null && from != null && from.length() > 0) {
            // First check if already downloaded
            if (!overwrite && cache.isCached(from)) {
                // Check that the file exists too
                String path = cache.getFilePath(from);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(from, CacheItem.State.READY);
                    // Already downloaded
                    Intent intent2 = new Intent();
                    intent2.setAction("com.renvafen.maqarit18.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.renvafen.maqarit18.extra.FROM_URI", from);
                    intent2.putExtra("com.renvafen.maqarit18.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(intent2);
                    if (autoplay && intent != null) {
                        try {
                            intent.send();
                        } catch (PendingIntent.CanceledException cancelled) {
                            // Ignore, autoplay won't happen
                        }
                    }
                    return (true);
                }
            }
            // ConnectionChecker was set up in onCreate; when offline, nothing is queued and false
            // is returned.
            if (ConnectionChecker.isConnected()) {
                // Queue the download
                cache.setStatus(from, CacheItem.State.QUEUED);
                // Create the directory if necessary
                File file = new File(cache.getDirectory());
                // mkdirs returns false when the directory already exists; the result is not
                // checked.
                file.mkdirs();
                // The new path is stored on the item before the intent is built, so TO_PATH reads
                // it back through getFilePath.
                String path = cache.createPath(from);
                cache.setPath(from, path);
                Intent intent2 = new Intent(this, FileDownloader.class);
                intent2.putExtra("com.renvafen.maqarit18.extra.FROM_URI", from);
                intent2.putExtra("com.renvafen.maqarit18.extra.TO_PATH", cache.getFilePath(from));
                intent2.putExtra("com.renvafen.maqarit18.extra.ACCEPT_HEADER", "audio/*");
                // Pass on options so they come back with the download events
                intent2.putExtra("com.renvafen.maqarit18.extra.AUTOPLAY", autoplay);
                // Records which cache file was current when the request was made; the downloader
                // receiver compares it with currentFile to set isCurrent.
                intent2.putExtra("com.renvafen.maqarit18.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent2.putExtra("com.renvafen.maqarit18.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    intent2.putExtra("com.renvafen.maqarit18.extra.AUTOPLAY_INTENT", intent);
                }
                // The caller's overwrite flag only skips the already-cached check above.
                intent2.putExtra("com.renvafen.maqarit18.extra.OVERWRITE", false);
                // MIME types to reject
                ArrayList<String> unacceptibleTypes = new ArrayList<String>();
                // Responses typed text/html are rejected, for example a web page sent back instead
                // of audio.
                unacceptibleTypes.add("text/html");
                intent2.putStringArrayListExtra("com.renvafen.maqarit18.extra.UNACCEPTABLE_MIME_TYPES", unacceptibleTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Incremented before the download starts; the terminal event for this key, being
                // tracked, decrements it once.
                ++activeDownloads;
                // Shows the notification with empty text; PROGRESS events later replace it under
                // the same id.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent2); // This will result in a downloading status
                addPending(from);
                return (true);
            }
        }
        return (false);
    }

    /**
     * Returns true when deletion is promised or nothing is left to delete, and false without a
     * cached key. A key whose file is gone is only unflagged and set READY. An
     * empty path returns true with nothing changed.
     */
    public boolean delete(String key)
    {
        // Return whether deletion promised
        if (cache != null && key != null && key.length() > 0 && cache.isCached(key)) {
            // First check whether it still exists
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                final String filename = key;
                // The key is captured as filename and the path as final so the delete callback can
                // use them after this method returns.
                File file = new File(path);
                if (file.exists()) {
                    // Delete it on a background thread
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public void onResult(boolean deleted)
                                {
                                    if (deleted) {
                                        cache.setFlag(filename, false);
                                        cache.setStatus(filename, CacheItem.State.READY);
                                        AudioCacheService.this.broadcastDeleted(filename, path);
                                    }
                                    else {
                                        AudioCacheService.this.broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                    );
                    deleteTask.execute(path);
                    return(true);
                }
                else {
                    // Unflag as no longer cached
                    cache.setFlag(filename, false);
                    cache.setStatus(filename, CacheItem.State.READY);
                }
            }
            return(true);
        }
        return(false);
    }

    /**
     * Same as downloadFile without overwrite, autoplay or a play intent.
     */
    public boolean download(String key)
    {
        return(downloadFile(key, false, false, null));
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public CacheItem getItem(String key)
    {
        if (cache!= null) {
            return (cache.getItem(key));
        }
        return(CacheItem.empty());
    }

    /**
     * True when the current map knows the key at all, whether or not its file has been downloaded.
     */
    public boolean isAvailable(String key)
    {
        if (cache!= null) {
            return (cache.hasItem(key));
        }
        return(false);
    }

    public boolean isCached(String key)
    {
        if (cache!= null) {
            return (cache.isCached(key));
        }
        return(false);
    }

    // The path of a file name inside the cache directory
    public String getCachedFilePath(String fileName)
    {
        // Joins the cache directory and the name. For example, the directory "/d/audio" and the
        // name "a.mp3" give "/d/audio/a.mp3".
        return (new File(cache.getDirectory(), fileName).getPath());
    }

    public String getCachePath(String key)
    {
        if (cache!= null) {
            return (cache.getFilePath(key));
        }
        // Returns an empty string instead of null when there is no map.
        return("");
    }

    /**
     * Starts the loader for the file unless the name is empty or that same file is already
     * loading. loadingFile is set before the service starts. Asking for "b" while "a" is loading
     * replaces loadingFile, so results for "a" are then ignored.
     */
    void startLoading(String filename)
    {
        // Start loading the cached items list
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadingIntent = new Intent(this, AudioCacheLoader.class);
            loadingIntent.putExtra("com.renvafen.maqarit18.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadingIntent);
            // A load that was deferred under the same name has now started, so its deferral is
            // cleared.
            if (filename.equals(pendingLoad)) pendingLoad = "";
        }
    }

    /**
     * Merges a loaded cache file into the current one. The items in memory are merged into the
     * loaded map, which becomes current and is registered under currentFile; the other file is
     * then deleted, flagged as not found and dropped from the registry. For example, with "main"
     * current and "old" loaded, the combined map is saved as "main" and "old" is gone.
     */
    boolean switchCacheAndDeleteFile(String filename)
    {
        // Switch to the loaded cache merged with the current one, and delete its file
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap newCache = AudioCacheService.getCache(filename);
            if (newCache != null) {
                if (newCache != null) {
                    // Adopt any current items
                    newCache.deleteListener = deleteListener;
                    newCache.statusListener = statusListener;
                    if (newCache != cache && cache != null) {
                        newCache.mergeFrom(cache);
                    }
                    cache = newCache;
                    // Register it under the current filename
                    AudioCacheService.putCache(currentFile, cache);
                }
                // Check if file exists and delete if so
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete runs in the background and its outcome is not used.
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    // Nothing to do once deleted
                                }
                            }
                    );
                    deleteTask.execute(path);
                }
                // Don't ask for this file again
                markNotFound(this, filename);
                // Drop it from the registry
                if (filename != null && filename.length() > 0 && cacheRegistry != null) cacheRegistry.remove(filename);
                return (true);
            }
        }
        return (false);
    }

}
