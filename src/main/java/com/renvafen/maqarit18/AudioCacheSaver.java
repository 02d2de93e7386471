package com.renvafen.maqarit18;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that private file.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.renvafen.maqarit18.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.renvafen.maqarit18.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.renvafen.maqarit18.AudioCacheSaver.broadcast.ERROR";

    // Apart from the service's download notification, so ending this one leaves that one up
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it must go to the foreground for every start
        startForeground(NOTIFICATION_ID, notification(this));
        return (super.onStartCommand(intent, flags, startId));
    }

    // The foreground notification of the saver and the updater
    static Notification notification(Context context)
    {
        return (new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    // Writes the map to the app's private file of that name
    static void write(Context context, String filename, AudioCacheMap map) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.writeTo(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                write(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                // Reported as ERROR
            }
        }
        Intent done = new Intent(result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
