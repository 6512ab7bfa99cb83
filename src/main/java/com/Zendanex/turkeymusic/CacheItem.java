package com.Zendanex.turkeymusic;

/**
 * One entry of an AudioCacheMap. The screens read the public fields of the copies that
 * AudioCacheMap.getItem returns, so changing a copy never changes the map.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    /**
     * This is true once the audio has been downloaded to the file named by fileName.
     */
    public boolean cached;
    /**
     * This is the file name inside the cache folder, or an absolute path for a file elsewhere.
     * Pass it to getFilePath for the absolute path.
     */
    public String fileName;
    public CacheStatus status = CacheStatus.NONE;
    // saved playback position in milliseconds
    int position;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.status = status;
        item.position = position;
        return item;
    }
}
