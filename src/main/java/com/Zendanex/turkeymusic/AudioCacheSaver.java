package com.Zendanex.turkeymusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under extra FILENAME (AudioCacheService.registerCacheMap) to the
 * app-private file of that name. Requests run one at a time on the worker thread, and each gets
 * exactly one reply, SAVED or ERROR, carrying the request's FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.Zendanex.turkeymusic.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The service is started with startForegroundService, so it enters the foreground at once,
     * on the main thread. It leaves it when the queue is done and the service is destroyed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification,
                updatingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The ongoing notification of the services that write a cache file.
     */
    static Notification updatingNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * The one reply of the services that read or write a cache file: the request's extras come
     * back with the result action.
     */
    static void sendReply(Context context, String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if ((request != null) && (request.getExtras() != null))
            reply.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
        String result = "com.Zendanex.turkeymusic.AudioCacheSaver.broadcast.ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap != null) {
                cacheMap.writeFile(getFileStreamPath(filename));
                result = "com.Zendanex.turkeymusic.AudioCacheSaver.broadcast.SAVED";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendReply(this, result, intent);
    }
}
