package com.renvafen.maqarit18;

// Told when the state of a cached item changes
public interface StatusListener
{
    void onStatusChange(String key, CacheItem.State status);
}
