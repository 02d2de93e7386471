/*
 * Declares operations on cache items keyed by strings: setting an item's status, flag and
 * progress, starting a download or delete, and asking for an item, its availability, cached flag
 * and path.
 */
package com.renvafen.maqarit18;

import android.app.PendingIntent;

// The cache operations AudioCacheService offers its bound clients
public interface AudioCacheApi
{
    void setItemStatus(String from, CacheItem.State status);

    void setItemFlag(String from, boolean flag);

    void setItemProgress(String from, int progress);

    boolean downloadFile(String from, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean delete(String key);

    boolean download(String key);

    CacheItem getItem(String key);

    boolean isAvailable(String key);

    boolean isCached(String key);

    String getCachePath(String key);
}
