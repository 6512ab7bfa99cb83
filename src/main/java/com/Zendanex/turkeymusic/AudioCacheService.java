/*
 * Keeps the audio cache map in use and drives separate loader, saver, updater and file downloader
 * services, hearing their results back as local broadcasts. Requests arrive either as intents in
 * onStartCommand or as AudioCacheControl calls on the bound service. Each request either changes
 * the map, whose status changes are rebroadcast and stamp lastChangeTime, or starts one of those
 * services with filename or key extras. Four inner receivers turn the replies into map updates and
 * outgoing AudioCache broadcasts. Downloads are counted in activeDownloads and tracked by key in
 * pendingDownloads; when the count falls back to zero the service leaves the foreground and saves
 * the map if it changed since the last confirmed save.
 */
package com.Zendanex.turkeymusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.Zendanex.turkeymusic.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheControl getters and setters forward to cacheMap and fall back to a default when it
 * is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Count of download requests holding the foreground notification: raised once by each download
     * call that gets past the pending check, lowered when a pending key ends, and clamped to zero
     * so extra decrements cannot push it negative.
     */
    private int activeDownloads;
    /**
     * Name of the cache file the saver is writing, or empty when no save is in flight; startSaver
     * refuses a second save of the same name, and saver replies naming any other file are ignored.
     */
    private String savingFilename;
    /**
     * Name of the cache file being loaded, or empty; loadCache refuses to start the same name
     * twice, and loader cancel or error replies only count when they name it.
     */
    private String loadingFilename;
    /**
     * Keys with a download in flight. Set back to null rather than left empty once the last key is
     * removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    // the cache map has unsaved changes while lastChangeTime > lastSaveTime
    private long lastChangeTime;
    /**
     * Stays at 0 until a save is confirmed, so any change made before the first SAVED reply counts
     * as pending.
     */
    private long lastSaveTime;
    // when the save in flight started; changes after it are not in that save
    private long saveStartTime;
    /**
     * Optional extra listener that itemListener calls after broadcasting each status change; null
     * means nobody is told.
     */
    private StatusListener statusListener;
    /**
     * Name of the cache file behind cacheMap, empty until a cache is chosen; SAVE_CACHE and
     * LOAD_CACHE fall back to it when their intent names no file, and download tags its requests
     * with it.
     */
    private String currentFilename = "";
    /**
     * A cache file waiting to be loaded once the running save ends; each saver reply loads it and
     * empties it.
     */
    private String queuedFilename = "";

    /**
     * Handed to every map this service takes over: a file that was cached and is now removed is
     * announced as DELETED with key and path, anything else as an ERROR carrying the
     * unable_to_delete_file message with the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, final String path, boolean wasCached) {
            if (wasCached) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }

        }
    };

    /**
     * Field initializers run in order, so deleteListener already exists when this map is built;
     * onCreate adds itemListener. The field is later replaced by setCurrentCache and by merge
     * loads, and set to null in onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each status change stamps lastChangeTime, which makes hasPendingChanges true until a save
     * started after it is confirmed, then broadcasts STATUS_CHANGE and calls the optional
     * statusListener.
     */
    private StatusListener itemListener = new StatusListener() {

        @Override
        public void onStatusChanged(String filename, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Stores the map under filename in the static registry, or removes that entry when the map is
     * null; a null or empty filename does nothing. The registry is created on first use, and a
     * second map under the same name replaces the first.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or for a name with no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {

        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null)
                return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Static, so it lives on after onDestroy and is shared by every instance of the service in the
     * process; a ConcurrentHashMap so lookups need no extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Writes the current map under currentFilename only when something changed since the last
     * confirmed save; startSaver still drops it when currentFilename is empty or that file is
     * already being saved.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sets the flag "notfound_" plus the filename in the private AudioCacheService preferences,
     * which mergeCache reads to skip that file later. apply writes in the background, so the call
     * returns before the flag reaches disk.
     */
    private static void markNotFound(final Context context, final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance, so clients call the
        // AudioCacheControl methods directly on it.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // The local broadcast manager must exist before any receiver below is registered;
        // NetworkUtils is set up here because download and deleteItem later ask it whether a
        // network is available.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on; the id "audio_cache" must match the one
        // getNotificationBuilder uses. The channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing or EMPTY map is replaced by a fresh one, and itemListener is attached so
        // status changes stamp lastChangeTime and are rebroadcast.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = itemListener;

        // Each receiver is registered only while its field is null, so the same receiver is never
        // registered twice; onDestroy unregisters each one and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Zendanex.turkeymusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Zendanex.turkeymusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Zendanex.turkeymusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Zendanex.turkeymusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Zendanex.turkeymusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // savingFilename starts empty, so no save counts as in flight and the first startSaver
        // request is accepted.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Zendanex.turkeymusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Zendanex.turkeymusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Zendanex.turkeymusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        // loadingFilename starts empty, so the first loadCache call for any name is accepted.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Zendanex.turkeymusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Zendanex.turkeymusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Zendanex.turkeymusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Zendanex.turkeymusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Zendanex.turkeymusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Zendanex.turkeymusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Zendanex.turkeymusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers go first, so replies from downloads still running, and from the save started just
     * below, no longer reach this instance; that save's SAVED reply therefore never moves
     * lastSaveTime here.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map can stay reachable through the static registry, so its callbacks are cleared so
        // that it no longer calls back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each action below carries its own extras; START does no work beyond bringing the service
        // up.
        final String action = intent.getAction();
        if (action.equals("com.Zendanex.turkeymusic.AudioCache.action.START")) {

        } else if (action.equals("com.Zendanex.turkeymusic.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.Zendanex.turkeymusic.extra.FILENAME");
            // An empty or missing filename falls back to currentFilename; when both are empty,
            // startSaver receives an empty name and starts nothing.
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;

            // ONLY_IF_CHANGED true with no change since the last confirmed save skips the save;
            // the default false saves regardless, still subject to the same-name guard in
            // startSaver.
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.Zendanex.turkeymusic.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges())
                saveCache(filename);

        } else if (action.equals("com.Zendanex.turkeymusic.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.Zendanex.turkeymusic.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;

            // The same fallback to currentFilename applies; loadCache ignores the request when
            // that file is already loading.
            loadCache(filename);

        } else if (action.equals("com.Zendanex.turkeymusic.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.Zendanex.turkeymusic.AudioCache.action.DOWNLOAD")) {

            // A missing FROM_URI gives a null key, for which download enters the foreground,
            // leaves it again and returns false.
            download(intent.getStringExtra("com.Zendanex.turkeymusic.extra.FROM_URI"),
                    intent.getBooleanExtra("com.Zendanex.turkeymusic.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.Zendanex.turkeymusic.AudioCache.action.DELETE")) {

            // The key is the same FROM_URI extra used for downloads; deleteItem checks the map,
            // network and cache state itself.
            deleteItem(intent.getStringExtra("com.Zendanex.turkeymusic.extra.FROM_URI"));
        }

        // START_NOT_STICKY: a service killed by the system is not restarted until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onUnbind again, when
        // clients bind after all have left.
        return true;
    }

    /**
     * Built once and reused for every download notification. Callers change only the content text
     * and progress on this shared builder, so a progress bar set by one PROGRESS broadcast stays
     * on later builds until another setProgress replaces it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void setItemProgress(String key, int progress) {

        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public void setItemStatus(String key, CacheStatus status) {

        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * Looks the filename up in the registry. With no map registered, a fresh map is created,
     * registered under the name and a load is started for it, and mergeCurrent has no effect. With
     * a registered map, it gets this service's listeners and, when mergeCurrent is set, absorbs
     * the map in use before replacing it. currentFilename is set last in both cases; a LOADED
     * reply is only applied when it names currentFilename, which is set before this method
     * returns.
     */
    private void setCurrentCache(final String filename, boolean mergeCurrent) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = itemListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            newCacheMap.deleteCallback = deleteListener;
            newCacheMap.statusListener = itemListener;
            if (mergeCurrent) {
                if ((cacheMap != null) && (newCacheMap != cacheMap)) {
                    newCacheMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Both times are milliseconds, and a SAVED result counts from the time its save started, so a
     * change in the same millisecond as that start counts as saved. For example, a change at 1000
     * and a save started at 1500 give false once it is SAVED; another change at 1600, even while
     * that save runs, gives true again.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Always writes the map in use, even under a name other than currentFilename; switchCache uses
     * this to store the outgoing map under its old name.
     */
    private void saveCache(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Needs a non-empty name, a map, and no save of that same name in flight. The map is
     * registered under the name first, so getCacheMap finds it by that name. saveStartTime is
     * stamped before the start, because a SAVED reply sets lastSaveTime to it and changes after it
     * must stay pending. A save of another name while one runs replaces savingFilename, so the
     * earlier save's reply is then ignored.
     */
    private void startSaver(final String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) &&
                (cacheMap != null) && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.Zendanex.turkeymusic.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Sent for both a cancelled save and a cancelled load, naming the cache file.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Zendanex.turkeymusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zendanex.turkeymusic.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.Zendanex.turkeymusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", key);
        intent.putExtra("com.Zendanex.turkeymusic.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message; used for saver and loader failures
     * and for download errors that came without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Zendanex.turkeymusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zendanex.turkeymusic.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one key, with the key in the FILE extra and a readable message.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.Zendanex.turkeymusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zendanex.turkeymusic.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Zendanex.turkeymusic.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.Zendanex.turkeymusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", key);
        intent.putExtra("com.Zendanex.turkeymusic.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load and after a merge load, naming the file that was loaded in each
     * case.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Zendanex.turkeymusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zendanex.turkeymusic.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum name, so receivers get a plain string; status must not be
     * null because name() is called on it.
     */
    private void broadcastStatusChange(final String filename, final CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.Zendanex.turkeymusic.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zendanex.turkeymusic.extra.STATUS", status.name());
        intent.putExtra("com.Zendanex.turkeymusic.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or while no download is pending, since the set is null then.
     */
    final boolean isPending(final String key) {
        return ((pendingDownloads != null) &&
                (key != null) && pendingDownloads.contains(key));
    }

    /**
     * The set is created on first use; adding a key twice keeps one entry, so one end event
     * removes it.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * filename must not be null, since its length is read first. Files flagged by markNotFound and
     * the current file are skipped; otherwise the loader is started with MERGE_AND_DELETE, and its
     * LOADED reply merges the map in use into the loaded one and deletes that file.
     */
    @Override
    public void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null)
                    notfound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }

            // A flagged file stays skipped for as long as the preference flag remains set.
            if (!notfound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Zendanex.turkeymusic.extra.FILENAME", filename);
                intent.putExtra("com.Zendanex.turkeymusic.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename))
                    return;

                // With no current file yet, the map in use has no name of its own, so it is merged
                // into the new cache instead of being saved.
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    setCurrentCache(filename, true);
                    return;
                }

                registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }

            // Reached directly when there is no map in use, which simply adopts or creates the map
            // for the new name.
            setCurrentCache(filename, false);
        }
    }

    /**
     * Needs a non-empty name that is not already loading. loadingFilename is set before the start
     * so a repeated request is refused; it is cleared again by the loader's LOADED reply for the
     * current file, by CANCELLED and by errors.
     */
    final void loadCache(final String filename) {
        if ((filename != null) && (filename.length() > 0) &&
                !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Zendanex.turkeymusic.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // Loading the queued file now fulfils the queued request, so it is cleared here.
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * A key that is already pending returns true at once. Otherwise this enters the foreground
     * before any check, and leaves it again when nothing is queued. A cached key whose file exists is reported with ALREADY_IN_CACHE.
     * Otherwise the download is queued only when a network is available. It returns false with no
     * map, an empty key or no network.
     */
    @Override
    public boolean download(String key, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // A duplicate request returns before the counter is raised, so it cannot hold the
        // foreground for a second count.
        if (isPending(key))
            return true;

        // The foreground notification comes up before any check; the block at the end takes it
        // down again if this call queued nothing.
        final Notification notification =
                getNotificationBuilder().setContentText("").build();
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null) {
            if ((key != null) && (key.length() > 0)) {

                // forceDownload skips the cache check, so the file is downloaded again to the
                // path from generatePath.
                if (!forceDownload && cacheMap.isCached(key)) {
                    // A cached entry whose file is gone falls through to the network path below
                    // and is downloaded again.
                    String path = cacheMap.getFilePath(key);
                    if (new File(path).exists()) {
                        result = true;
                        cacheMap.setStatus(key, CacheStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.Zendanex.turkeymusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", key);
                        intent.putExtra("com.Zendanex.turkeymusic.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                    }
                }

                if (!result && NetworkUtils.isNetworkAvailable()) {
                    result = true;
                    cacheMap.setStatus(key, CacheStatus.QUEUED);
                    // The cache directory is created before a path inside it is generated; the
                    // stored path is read back through getFilePath for TO_PATH.
                    new File(cacheMap.getDirectory()).mkdirs();
                    String path = cacheMap.generatePath(key);
                    cacheMap.setPath(key, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", key);
                    intent.putExtra("com.Zendanex.turkeymusic.extra.TO_PATH", cacheMap.getFilePath(key));
                    intent.putExtra("com.Zendanex.turkeymusic.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY", autoplay);
                    // The cache file name rides along so downloader replies can be matched to the
                    // cache that started the download, even after switchCache has moved on.
                    intent.putExtra("com.Zendanex.turkeymusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.Zendanex.turkeymusic.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("com.Zendanex.turkeymusic.extra.OVERWRITE", false);
                    // text/html is refused as a response type, so a web page served in place of
                    // the audio file is not saved as audio.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.Zendanex.turkeymusic.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    startService(intent);
                    // Marked pending after the downloader is started, so the check below keeps the
                    // raised count until the download reports its end.
                    addPendingDownload(key);
                }
            }
        }

        // A request that queued nothing gives its slot back at once.
        if (!isPending(key)) {
            --activeDownloads;
            // Example: with nothing else downloading, a key already cached raises the count to 1
            // and drops it back to 0 here, which saves the map if it changed and removes the
            // notification.
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }

        return result;
    }

    @Override
    public boolean downloadItem(final String key) {
        return download(key, false, false, null);
    }

    @Override
    public void cancelDownload(final String key) {

        if (cacheMap != null) {
            if ((key != null) && (key.length() > 0)) {
                CacheStatus status = cacheMap.getStatus(key);
                if ((status == CacheStatus.QUEUED) ||
                        (status == CacheStatus.DOWNLOADING)) {
                    Intent intent = new Intent(
                            "com.Zendanex.turkeymusic.FileDownloader.action.CANCEL", null,
                            getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", key);
                    intent.putExtra("com.Zendanex.turkeymusic.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    intent.putExtra("com.Zendanex.turkeymusic.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public boolean deleteItem(String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0) &&
                NetworkUtils.isNetworkAvailable() && cacheMap.isCached(key)) {
            final String path = cacheMap.getFilePath(key);
            if (path != null) {
                if (path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleter task =
                                new FileDeleter(new FileDeleter.DeleteListener() {
                                    public void onDeleteResult(boolean deleted) {
                                        if (deleted) {
                                            cacheMap.setDownloaded(key, false);
                                            cacheMap.setStatus(key, CacheStatus.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key,
                                                    AudioCacheService.this.
                                                            getString(R.string.unable_to_delete_file,
                                                                    path));
                                        }
                                    }
                                });
                        task.execute(path);
                        return true;
                    } else {
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheStatus.READY);
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public CacheItem getItem(String key) {

        if (cacheMap != null)
            return cacheMap.getItem(key);

        return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String key) {

        if (cacheMap != null)
            return cacheMap.isTracked(key);

        return false;
    }

    @Override
    public boolean isCached(String key) {

        if (cacheMap != null)
            return cacheMap.isCached(key);

        return false;
    }

    @Override
    public void setItemDownloaded(String key, boolean downloaded) {

        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    @Override
    public String getFilePath(String key) {

        if (cacheMap != null)
            return cacheMap.getFilePath(key);

        // An empty path stands in when there is no map.
        return "";
    }

    /**
     * Handles the saver's three outcomes, each only for the file named in savingFilename. Each one
     * clears savingFilename and then loads any queued file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Zendanex.turkeymusic.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename =
                        intent.getStringExtra("com.Zendanex.turkeymusic.extra.FILENAME");

                // A reply for another name, such as an earlier save replaced in startSaver,
                // changes nothing.
                if ((filename != null) && filename.equals(savingFilename)) {
                    // The save holds the changes made before it started; later ones stay pending.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Zendanex.turkeymusic.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Zendanex.turkeymusic.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name lets a later save of the same file through the guard in
                    // startSaver.
                    savingFilename = "";
                    // loadCache clears queuedFilename itself when it starts the load; clearing it
                    // here as well drops the request when that file is already loading, so no
                    // second load of it starts.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.Zendanex.turkeymusic.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename =
                        intent.getStringExtra("com.Zendanex.turkeymusic.extra.FILENAME");
                // lastSaveTime is not moved, so the changes stay pending and the next
                // saveIfChanged writes them.
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.Zendanex.turkeymusic.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename =
                        intent.getStringExtra("com.Zendanex.turkeymusic.extra.FILENAME");
                // The failure goes out as the generic error with an empty FILE extra; changes stay
                // pending as after a cancel.
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies for normal loads and for merge loads started by mergeCache; merge
     * loads never set loadingFilename, so their cancel and error replies do not report an error.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Zendanex.turkeymusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.Zendanex.turkeymusic.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.Zendanex.turkeymusic.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        // The file may have become current since the merge was requested; then it
                        // is not merged into itself.
                        if ((filename.length() > 0) &&
                                !filename.equals(currentFilename)) {

                            // The merge only goes ahead when a map is registered under the loaded
                            // name. That map absorbs the map in use, takes its place and is
                            // registered under currentFilename, so the merged content continues
                            // under the current file's name.
                            AudioCacheMap newCacheMap = getCacheMap(filename);
                            if (newCacheMap != null) {
                                if (newCacheMap != null) {
                                    newCacheMap.deleteCallback = deleteListener;
                                    newCacheMap.statusListener = itemListener;
                                    if ((newCacheMap != cacheMap) && (cacheMap != null)) {
                                        newCacheMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = newCacheMap;
                                    registerCacheMap(currentFilename, cacheMap);
                                }
                                // The merged file is removed from the app's private files; the
                                // delete result is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleter task =
                                            new FileDeleter(new FileDeleter.DeleteListener() {
                                                public void onDeleteResult(boolean deleted) {
                                                }
                                            });
                                    task.execute(path);
                                }
                                // The flag stops mergeCache from requesting this file again, and
                                // the registry entry under its old name is dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename.length() > 0) && (cacheMaps != null))
                                    cacheMaps.remove(filename);
                                merged = true;
                            }
                        }

                        if (merged) {
                            long now = System.currentTimeMillis();
                            // Stamping the change makes the merged map count as unsaved, so the
                            // next saveIfChanged writes it under the current name.
                            lastChangeTime = now;
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The map registered under the name is adopted, with the map in use merged
                        // into it; the stamped change below makes it count as unsaved.
                        setCurrentCache(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        long now = System.currentTimeMillis();
                        lastChangeTime = now;
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.Zendanex.turkeymusic.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename =
                        intent.getStringExtra("com.Zendanex.turkeymusic.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.Zendanex.turkeymusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename =
                        intent.getStringExtra("com.Zendanex.turkeymusic.extra.FILENAME");
                // A missing file for a merge load is flagged so mergeCache skips it from now on,
                // and no error is broadcast.
                if (intent.getBooleanExtra("com.Zendanex.turkeymusic.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.Zendanex.turkeymusic.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename =
                        intent.getStringExtra("com.Zendanex.turkeymusic.extra.FILENAME");
                // Errors of merge loads are dropped silently; only a failure of the file being
                // loaded is reported.
                if (!intent.getBooleanExtra("com.Zendanex.turkeymusic.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Maps downloader events onto the map and the download count. A reply counts as current when
     * its AUDIO_CACHE_FILENAME matches currentFilename; replies for other caches are still handled
     * when the current map tracks the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String filename =
                    intent.getStringExtra(
                            "com.Zendanex.turkeymusic.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = ((filename != null) &&
                    filename.equals(currentFilename));

            // Adds the key to pendingDownloads, so its later end lowers activeDownloads even when
            // the reply is not for the current file.
            if ("com.Zendanex.turkeymusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key =
                        intent.getStringExtra("com.Zendanex.turkeymusic.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrent ||
                        cacheMap.isTracked(key))) {
                    String path =
                            intent.getStringExtra("com.Zendanex.turkeymusic.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Zendanex.turkeymusic.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.Zendanex.turkeymusic.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.Zendanex.turkeymusic.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // DOWNLOADING is checked in a separate if, so this chain is evaluated after it for
            // every broadcast.
            if ("com.Zendanex.turkeymusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.Zendanex.turkeymusic.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || cacheMap.isTracked(key)) {
                        final String path =
                                intent.getStringExtra("com.Zendanex.turkeymusic.extra.TO_PATH");
                        // Marks the item downloaded and sends the autoplay intent when one was
                        // requested; a cancelled PendingIntent is ignored.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Whether the key was pending is read before it is removed below; checked
                        // afterwards it would always be false and the count would never drop.
                        boolean stopProgress = isCurrent || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (stopProgress) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the branch above did. The updater is started as a
                    // foreground service with all of the downloader's extras plus the cache
                    // filename, key and path, so the download is recorded in the cache file it was
                    // started for.
                    if (!isCurrent) {
                        // let the updater record the download in the cache file it was started for
                        final String path =
                                intent.getStringExtra("com.Zendanex.turkeymusic.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty() &&
                                (key != null) && !key.isEmpty() &&
                                (path != null) && !path.isEmpty()) {
                            // Example: a key that is not pending, for another cache, ends above
                            // with its pending entry already removed; the updater's SAVED reply
                            // then only broadcasts DOWNLOADED again.
                            final Intent updaterIntent = new Intent(
                                    "com.Zendanex.turkeymusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.Zendanex.turkeymusic.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updaterIntent.putExtra("com.Zendanex.turkeymusic.extra.KEY",
                                    key);
                            updaterIntent.putExtra("com.Zendanex.turkeymusic.extra.PATH",
                                    path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.Zendanex.turkeymusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress updates only the notification, never the count or the map.
                final String key =
                        intent.getStringExtra("com.Zendanex.turkeymusic.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrent ||
                        cacheMap.isTracked(key))) {
                    long progress = intent.getLongExtra("com.Zendanex.turkeymusic.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.Zendanex.turkeymusic.extra.TOTAL_BYTES", 0);
                    String text = intent.getStringExtra("com.Zendanex.turkeymusic.extra.TO_PATH");
                    // The notification shows the name after the last '/' or, with none, after the
                    // last '\\'; for example "/music/song.mp3" shows "song.mp3", and a path
                    // without either separator is shown whole.
                    if (text == null)
                        text = "";
                    else {
                        int p;

                        p = text.lastIndexOf('/'); // Unix separator
                        if (p < 0)
                            p = text.lastIndexOf('\\'); // Windows separator
                        if (p >= 0)
                            text = text.substring(p + 1);
                    }

                    // Byte counts are cast to int, so totals above Integer.MAX_VALUE wrap; a
                    // missing TOTAL_BYTES gives a maximum of 0. The same id as startForeground
                    // updates the foreground notification in place.
                    final Notification notification =
                            getNotificationBuilder().setContentText(text).
                                    setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            } else if ("com.Zendanex.turkeymusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.Zendanex.turkeymusic.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.isTracked(key))) {
                    // The status changes for any tracked key, but the count only drops for current
                    // or pending ones, as with DOWNLOADED.
                    cacheMap.setStatus(key, CacheStatus.CANCELLED);
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Zendanex.turkeymusic.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.Zendanex.turkeymusic.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.isTracked(key))) {
                    // The downloader's own message is forwarded with the key when present;
                    // otherwise the generic error is sent.
                    cacheMap.setStatus(key, CacheStatus.ERROR);

                    String message =
                            intent.getStringExtra("com.Zendanex.turkeymusic.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        broadcastErrorMessage(key, message);
                    } else
                        broadcastError();

                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads it recorded. Each reply ends a pending key and
     * lowers the count; SAVED also broadcasts DOWNLOADED and sends any autoplay intent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Zendanex.turkeymusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.Zendanex.turkeymusic.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.Zendanex.turkeymusic.extra.PATH");
                    if (intent.getBooleanExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.Zendanex.turkeymusic.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A key that is no longer pending, such as one already ended by the DOWNLOADED
                    // handler, is still announced but does not lower the count a second time.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.Zendanex.turkeymusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.Zendanex.turkeymusic.extra.KEY");
                // Cancel and error replies send no broadcast and only release a key that is still
                // pending.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.Zendanex.turkeymusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.Zendanex.turkeymusic.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
