package com.Zendanex.turkeymusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Reads the app-private cache file named by extra FILENAME and registers the map under that name
 * (AudioCacheService.registerCacheMap) before replying LOADED. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR. Requests run one at a time in arrival order, and each
 * reply carries the request's extras (FILENAME, MERGE_AND_DELETE). The file is never deleted
 * here.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.Zendanex.turkeymusic.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
        String result = "com.Zendanex.turkeymusic.AudioCacheLoader.broadcast.ERROR";
        try {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "com.Zendanex.turkeymusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFile(file));
                result = "com.Zendanex.turkeymusic.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AudioCacheSaver.sendReply(this, result, intent);
    }
}
