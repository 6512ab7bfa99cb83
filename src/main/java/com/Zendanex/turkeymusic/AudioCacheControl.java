package com.Zendanex.turkeymusic;

import android.app.PendingIntent;

/**
 * The calls a bound client can make on AudioCacheService. Keys are audio URIs.
 */
public interface AudioCacheControl {

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void mergeCache(String filename);

    void switchCache(String filename);

    boolean download(String key, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    void setItemDownloaded(String key, boolean downloaded);

    /**
     * This takes a key or a CacheItem.fileName and returns an absolute path, never null.
     */
    String getFilePath(String keyOrFileName);
}
