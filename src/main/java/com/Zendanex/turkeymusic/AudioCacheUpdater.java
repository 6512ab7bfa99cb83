package com.Zendanex.turkeymusic;

import android.app.IntentService;
import android.content.Intent;

import com.Zendanex.turkeymusic.CacheItem.CacheStatus;

import java.io.File;

/**
 * Records a finished download in a cache file that is not current: the item KEY gets the file
 * PATH and is marked downloaded in the map registered under AUDIO_CACHE_FILENAME, or else in the
 * file read from disk (a new map when there is none), and the file is written back. Each request
 * gets exactly one reply, SAVED or ERROR, carrying the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
    }

    /**
     * The service is started with startForegroundService, so it enters the foreground at once,
     * on the main thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.updatingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "com.Zendanex.turkeymusic.AudioCacheUpdater.broadcast.ERROR";
        try {
            String filename =
                    intent.getStringExtra("com.Zendanex.turkeymusic.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.Zendanex.turkeymusic.extra.KEY");
            String path = intent.getStringExtra("com.Zendanex.turkeymusic.extra.PATH");
            if ((filename != null) && (filename.length() > 0) && (key != null) &&
                    (key.length() > 0) && (path != null) && (path.length() > 0)) {
                File file = getFileStreamPath(filename);
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null)
                    cacheMap = file.exists() ? AudioCacheMap.readFile(file) : new AudioCacheMap(null);
                cacheMap.setPath(key, path);
                cacheMap.setDownloaded(key, true);
                cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
                cacheMap.writeFile(file);
                result = "com.Zendanex.turkeymusic.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AudioCacheSaver.sendReply(this, result, intent);
    }
}
