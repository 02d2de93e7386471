/*
 * Copies the track named by the start intent to a public sound folder, adds that copy to
 * MediaStore and sets it as the default sound for the requested type. IntentService runs
 * onHandleIntent on its worker thread, one intent at a time. The steps run in a fixed order: pick
 * the folder, copy from assets or over HTTP, insert into MediaStore, then set the default. Any
 * failure along the way ends with the ERROR broadcast, so the listener always gets exactly one
 * reply.
 */
package com.renvafen.maqarit18;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, registers the copy with
 * MediaStore and makes it the default sound of its type. The outcome is broadcast locally as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.renvafen.maqarit18.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.renvafen.maqarit18.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = "com.renvafen.maqarit18.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.renvafen.maqarit18.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.renvafen.maqarit18.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing audio item extra gives null, and isAsset then throws a NullPointerException;
        // the catch below turns that into ERROR.
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // ERROR is the default outcome; only a successful MediaStore insert changes it to
        // RINGTONE_SET.
        String action = BROADCAST_ERROR;
        try {
            // The type picks the folder, and any type value other than notification or alarm goes
            // to Ringtones.
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
            // The mkdirs result is ignored; if the folder still does not exist, opening the output
            // file throws an IOException, which is caught below.
            directory.mkdirs();
            File file;
            if (audioItem.isAsset()) {
                // Only the asset's file name is kept, so "sub/tune.mp3" is written as tune.mp3 in
                // the chosen folder.
                file = new File(directory, new File(audioItem.uri).getName());
                // Same asset path as the screen uses: the playlist folder, when set, is a prefix.
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri;
                copy(getAssets().open(assetPath), file);
            } else {
                // The copy takes the URI's last path segment as its name, and FileOutputStream
                // truncates any earlier file of that name.
                file = new File(directory, Uri.parse(audioItem.uri).getLastPathSegment());
                // A URL that does not open an HttpURLConnection fails this cast with a
                // ClassCastException, which is reported as ERROR.
                HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
                try {
                    copy(connection.getInputStream(), file);
                } finally {
                    connection.disconnect();
                }
            }

            String path = file.getAbsolutePath();
            String name = file.getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            // The extension is everything after the last dot, so "tune.mp3" gives "mp3" and
            // audio/mpeg; a name with no dot gives index -1 + 1 = 0, so the whole name is treated
            // as the extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
            // At most one of the three flags is true, and for a type outside the three constants
            // all of them are false even though the file sits in Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // getContentUriForPath chooses the internal or external audio table from where the
            // path lies.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            // A null row URI means the insert failed, so the default is left untouched and ERROR
            // is sent.
            if (uri != null) {
                // Writing the default needs the WRITE_SETTINGS grant the screen asked for first.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // LocalBroadcastManager matches categories, so a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to get this broadcast.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Writes the whole stream to file and closes both.
     */
    private static void copy(InputStream in, File file) throws IOException {
        // The output is opened inside the outer try, so the input is closed even when the file
        // cannot be created; the inner finally closes the output if a read or write throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
