package com.renvafen.maqarit18;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cached items of one cache file, keyed by URI. The service changes it on the main thread
 * while the loader, saver, updater and the screen's cache task use it on their own threads, so
 * every access to the items is synchronized. Listeners are called outside the lock.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDelete(String key, String filename, boolean succeeded);
    }

    // A placeholder map that belongs to no service
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key)
    {
        return (items.containsKey(key));
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return (item != null && item.cached);
    }

    /**
     * Returns a copy, so a caller on another thread reads a consistent item and cannot change the
     * map behind its back.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null ? copy(item) : CacheItem.empty());
    }

    public synchronized CacheItem.State getState(String key)
    {
        CacheItem item = items.get(key);
        return (item != null ? item.state : CacheItem.State.NONE);
    }

    public void setStatus(String key, CacheItem.State state)
    {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = (item.state != state);
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChange(key, state);
        }
    }

    public synchronized void setFlag(String key, boolean cached)
    {
        obtain(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    // The folder on external storage that holds the downloaded audio
    public String getDirectory()
    {
        return (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Maqarit").getPath());
    }

    /**
     * A path in the cache directory named by a digest of the URI, so distinct URIs get distinct
     * files, followed by the URI's extension so players can tell the format.
     */
    public String createPath(String uri)
    {
        StringBuilder name = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime provides SHA-1
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return (new File(getDirectory(), name.toString()).getPath());
    }

    /**
     * Keeps only the file's name, as the directory may move. A different file the item had
     * before is deleted.
     */
    public void setPath(String key, String path)
    {
        String newName = new File(path).getName();
        String oldName;
        synchronized (this) {
            CacheItem item = obtain(key);
            oldName = item.fileName;
            item.fileName = newName;
        }
        if (oldName != null && oldName.length() > 0 && !oldName.equals(newName)) {
            File oldFile = new File(getDirectory(), oldName);
            if (oldFile.exists()) {
                boolean deleted = oldFile.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(key, oldFile.getPath(), deleted);
                }
            }
        }
    }

    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return ("");
        }
        return (new File(getDirectory(), item.fileName).getPath());
    }

    // Copies in the other map's items; where both have a key, the other's item wins
    public void mergeFrom(AudioCacheMap other)
    {
        // Copied under the other's lock first so the two locks are never held together
        Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Stream format: the item count, then for each item its key, cached flag, file name, state
     * name and progress.
     */
    public synchronized void writeTo(DataOutputStream out) throws IOException
    {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    // Reads items written by writeTo into this map. An unknown state name is an IOException too.
    public synchronized void readFrom(DataInputStream in) throws IOException
    {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.cached = in.readBoolean();
            item.fileName = in.readUTF();
            String state = in.readUTF();
            try {
                item.state = CacheItem.State.valueOf(state);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache item state " + state, e);
            }
            item.progress = in.readInt();
            items.put(key, item);
        }
    }

    // The item of that key, created when missing. Callers hold the lock.
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return (item);
    }

    private static CacheItem copy(CacheItem item)
    {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.progress = item.progress;
        return (copy);
    }
}
