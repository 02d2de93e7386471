package com.renvafen.maqarit18;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer AudioCacheService's current one,
 * so the download is not lost when that file is loaded again.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.renvafen.maqarit18.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.renvafen.maqarit18.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.renvafen.maqarit18.extra.KEY";
    private static final String EXTRA_PATH = "com.renvafen.maqarit18.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.renvafen.maqarit18.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.renvafen.maqarit18.extra.AUTOPLAY_INTENT";
    private static final String BROADCAST_SAVED = "com.renvafen.maqarit18.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.renvafen.maqarit18.AudioCacheUpdater.broadcast.ERROR";

    // Apart from the service's and the saver's notifications, so ending this one leaves those up
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it must go to the foreground for every start
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent done;
        try {
            // The map still registered for that file has the latest items; else the file does
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // Never saved: the file starts with this download
                }
            }
            // The state goes last, so a status listener sees the whole item
            map.setFlag(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            done = new Intent(BROADCAST_SAVED);
            done.putExtra(EXTRA_PATH, path);
            done.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                done.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        } catch (IOException e) {
            done = new Intent(BROADCAST_ERROR);
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
