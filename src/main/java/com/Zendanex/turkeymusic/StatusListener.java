package com.Zendanex.turkeymusic;

/**
 * AudioCacheMap calls this on every item status change, on the thread that made the change.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
