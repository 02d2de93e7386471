package com.renvafen.maqarit18;

// What the cache knows of one track, keyed by its URI in an AudioCacheMap
public class CacheItem
{
    public enum State
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cached;              // A downloaded file is present
    public String fileName = "";        // Name of that file inside the cache directory
    public State state = State.NONE;
    public int progress;                // Saved play position

    public static CacheItem empty()
    {
        return (new CacheItem());
    }
}
