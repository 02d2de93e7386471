package com.renvafen.maqarit18;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Download one file at a time into the cache and report each step by local broadcast
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.renvafen.maqarit18.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.renvafen.maqarit18.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.renvafen.maqarit18.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.renvafen.maqarit18.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.renvafen.maqarit18.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.renvafen.maqarit18.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.renvafen.maqarit18.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.renvafen.maqarit18.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.renvafen.maqarit18.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.renvafen.maqarit18.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.renvafen.maqarit18.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.renvafen.maqarit18.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_OVERWRITE = "com.renvafen.maqarit18.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.renvafen.maqarit18.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.renvafen.maqarit18.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.renvafen.maqarit18.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.renvafen.maqarit18.extra.ERROR_MESSAGE";

    // PROGRESS is sent once per this many bytes written, so the receiver does not rebuild its
    // notification for every buffer.
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * URIs cancelled by CANCEL. onStartCommand adds them on the main thread while the worker
     * thread reads them, hence a concurrent set. A mark is dropped when its CANCEL intent comes
     * up in the queue: every download queued before it has been skipped or stopped by then, and
     * a later download of the same URI is not cancelled.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private LocalBroadcastManager broadcaster;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests are handled at once instead of waiting behind the downloads they cancel
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null) {
                cancelled.add(from);
            }
        }
        // The cancel intent is still queued; onHandleIntent drops its mark
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null) {
                cancelled.remove(from);
            }
        }
        else {
            // Download intents carry no action
            download(intent);
        }
    }

    private void download(Intent request)
    {
        final String from = request.getStringExtra(EXTRA_FROM_URI);
        final String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // A download cancelled while queued never starts
        if (cancelled.contains(from)) {
            broadcast(BROADCAST_CANCELLED, request);
            return;
        }
        File to = new File(toPath);
        // Only whole files ever stand at TO_PATH, so one already there is a finished download
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && to.exists()) {
            broadcastDownloaded(request);
            return;
        }
        // Written aside and moved in place once complete
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        boolean stopped = false;
        try {
            connection = (HttpURLConnection)new URL(from).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, getString(R.string.download_http_error, from, code));
                return;
            }
            // Compare the media type alone, without parameters such as charset
            String type = connection.getContentType();
            if (type != null) {
                int separator = type.indexOf(';');
                if (separator >= 0) type = type.substring(0, separator);
                type = type.trim();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (refused != null) {
                    for (String unacceptable : refused) {
                        if (unacceptable.equalsIgnoreCase(type)) {
                            broadcastError(request, getString(R.string.download_refused_type, from, type));
                            return;
                        }
                    }
                }
            }
            broadcast(BROADCAST_DOWNLOADING, request);

            // 0 when the server does not say, as the receiver reads a missing total
            long total = Math.max(connection.getContentLength(), 0);
            long written = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel stops the download between buffers
                    if (cancelled.contains(from)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    written += count;
                    if (written - reported >= PROGRESS_STEP) {
                        reported = written;
                        broadcastProgress(request, written, total);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            if (stopped) {
                broadcast(BROADCAST_CANCELLED, request);
            }
            else if (part.renameTo(to)) {
                broadcastDownloaded(request);
            }
            else {
                broadcastError(request, getString(R.string.download_failed, from, toPath));
            }
        }
        catch (IOException e) {
            broadcastError(request, getString(R.string.download_failed, from, e.toString()));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Nothing is left aside after a failed or cancelled download
            if (part.exists()) {
                part.delete();
            }
        }
    }

    // Every event carries the three extras the receiver identifies the download by
    private Intent event(String action, Intent request)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return (intent);
    }

    private void broadcast(String action, Intent request)
    {
        broadcaster.sendBroadcast(event(action, request));
    }

    private void broadcastProgress(Intent request, long progress, long total)
    {
        Intent intent = event(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloaded(Intent request)
    {
        // The autoplay options come back so the receiver can start playback
        Intent intent = event(BROADCAST_DOWNLOADED, request);
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message)
    {
        Intent intent = event(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }
}
