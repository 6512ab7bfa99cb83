/*
 * Tests AudioCacheService by taking the host's place. It starts the service with its own intents,
 * forwards every intent the service starts to FileDownloader, and runs AudioCacheSaver and
 * AudioCacheLoader by hand. Audio is served from a local HttpServer on a port the system picks.
 * Broadcasts arrive through one LocalBroadcastManager receiver into a shared list, and all and
 * only filter that list in arrival order. A typical test calls start, then deliverStartedServices,
 * then finishDownloader, and asserts on the cache state and broadcasts afterwards.
 */
package com.Zendanex.turkeymusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.Zendanex.turkeymusic.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The test plays the host: it starts AudioCacheService with its own intents, hands every intent the
 * service starts to FileDownloader, and serves the audio from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's action and broadcast names.
     */
    private static final String AC = "com.Zendanex.turkeymusic.AudioCache.";
    /**
     * Prefix of every extra name the service and the downloader read or write.
     */
    private static final String X = "com.Zendanex.turkeymusic.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast, in the order it was received. The error test relies on that order
     * to pair each error with its key.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> cacheService;
    private ServiceController<FileDownloader> downloader;
    /**
     * One counter shared by both service controllers, so each startCommand call gets a start id no
     * earlier call used.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a handler that blocks, as /long.mp3 does, leave the server free to
        // answer other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AC + "broadcast.DOWNLOADED", AC + "broadcast.DELETED",
                AC + "broadcast.ERROR", AC + "broadcast.STATUS_CHANGE",
                "com.Zendanex.turkeymusic.AudioCacheSaver.broadcast.SAVED",
                "com.Zendanex.turkeymusic.AudioCacheLoader.broadcast.LOADED"})
            filter.addAction(action);
        // A filter matches only if it lists every category an intent carries, so DEFAULT lets
        // broadcasts that include it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Either controller may be null: a test may never start the downloader, and one test
        // destroys the cache service itself and clears the field.
        if (downloader != null)
            downloader.destroy();
        if (cacheService != null)
            cacheService.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    @Test
    public void downloadStoresTheFileMarksItCachedBroadcastsAndAutoplaysFromTheCache() throws Exception {
        // A 5000-byte body whose last byte is 7, so a file cut short or left all zero fails the
        // byte comparison.
        byte[] audio = new byte[5000];
        audio[4999] = 7;
        serve("/song.mp3", 200, "audio/mpeg", audio);
        String key = url("/song.mp3");

        // A player that plays a playlist with that track, bound to the cache as the host binds it
        AudioCacheService service = start(new Intent(AC + "action.START"));
        // bindService calls for AudioCacheService now get this instance's binder, so the player
        // works with the same cache the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(new Intent()));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // Drops the services started so far, so the only intents left later are the ones the
        // download started, followed by the autoplay start.
        shadowOf(app).clearStartedServices();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Audio569208/cached", "Cached");
        player.setPlaylist(builder.expand(new String[]{key}, new String[]{"Song"}, new String[]{""},
                new String[]{"URL"}).build());
        // The play intent names track 0 of the playlist just built. Wrapped in a PendingIntent, it
        // is what the cache fires once the download completes.
        Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 0).putExtra(X + "PLAYLIST_ID", "Audio569208/cached");

        start(download(key).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT",
                PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        deliverStartedServices();
        finishDownloader();

        // The AUTOPLAY_INTENT reaches the player, which plays the track from its file
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The next started service is the autoplay intent, since deliverStartedServices has
        // already consumed every downloader intent.
        player.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // isStreaming is false, so the player played the cached file rather than the URL.
        assertFalse(player.isStreaming());

        File file = new File(service.getFilePath(key));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(key));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(key).status);
        Intent downloaded = only(AC + "broadcast.DOWNLOADED");
        assertEquals(key, downloaded.getStringExtra(X + "FROM_URI"));
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(X + "TO_PATH"));
        // The service leaves the foreground once its only download has finished.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportAnErrorForTheirKey() throws Exception {
        // Both paths fail: one with a 404, and one with a 200 whose type is text/html, which the
        // service must also treat as an error.
        serve("/missing.mp3", 404, "text/plain", "gone".getBytes());
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        String[] keys = {url("/missing.mp3"), url("/page.mp3")};

        AudioCacheService service = start(download(keys[0]));
        start(download(keys[1]));
        deliverStartedServices();
        finishDownloader();

        for (String key : keys) {
            assertFalse(service.isCached(key));
            assertEquals(CacheStatus.ERROR, service.getItem(key).status);
            assertFalse(new File(service.getFilePath(key)).exists());
        }
        List<Intent> errors = all(AC + "broadcast.ERROR");
        assertEquals(2, errors.size());
        // Errors come back in the order the downloads were queued, so error i carries keys[i].
        for (int i = 0; i < 2; i++) {
            assertEquals(keys[i], errors.get(i).getStringExtra(X + "FILE"));
            assertTrue(errors.get(i).getStringExtra(X + "ERROR_MESSAGE").length() > 0);
        }
    }

    /**
     * One download is cancelled while it runs, a second while it still waits in FileDownloader's
     * queue.
     */
    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Declares 3 << 20 = 3145728 bytes but sends only 1024 before signalling. The rest waits
        // for release, so the download is still running when it is cancelled.
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3 << 20);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[1024]);
            body.flush();
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
                // This write fails once the client has gone, and the catch below ignores that
                // failure.
                body.write(new byte[(3 << 20) - 1024]);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        final AtomicInteger queuedRequests = new AtomicInteger();
        // Counts requests for the second file. It must stay 0, which shows the queued download
        // never reached the server.
        server.createContext("/queued.mp3", exchange -> {
            queuedRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write(1);
            exchange.close();
        });
        String running = url("/long.mp3");
        String queued = url("/queued.mp3");

        AudioCacheService service = start(download(running));
        start(download(queued));
        deliverStartedServices();
        // Waits until the first request has begun, so one download is known to be running and the
        // other still queued.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The binder's serviceReference gives the service's control interface, which the cancels
        // go through.
        AudioCacheControl control = (AudioCacheControl)
                ((ServiceBinder<?>) service.onBind(new Intent())).serviceReference.get();
        control.cancelDownload(queued);
        control.cancelDownload(running);
        // The cancels start FileDownloader again, and those intents must reach it before the
        // worker finishes.
        deliverStartedServices();
        // a service that stopped itself is destroyed by the host
        if (shadowOf(downloader.get()).isStoppedBySelf())
            downloader.destroy();
        // Release only after the cancels, so the handler cannot finish the body first.
        release.countDown();
        finishDownloader();

        for (String key : new String[]{running, queued}) {
            assertEquals(CacheStatus.CANCELLED, service.getItem(key).status);
            assertFalse(service.isCached(key));
            assertFalse(new File(service.getFilePath(key)).exists());
            // No partial ".part" file may remain for either key.
            assertFalse(new File(service.getFilePath(key) + ".part").exists());
        }
        int cancelled = 0;
        for (Intent intent : all(AC + "broadcast.STATUS_CHANGE"))
            if ("CANCELLED".equals(intent.getStringExtra(X + "STATUS")))
                ++cancelled;
        assertEquals(2, cancelled);
        assertEquals(0, all(AC + "broadcast.ERROR").size());
        assertEquals(0, queuedRequests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndMarksTheItemNotCached() throws Exception {
        // Runs AsyncTask work at once on the calling thread, so the deletion completes within
        // start and the idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = start(new Intent(AC + "action.START"));
        String key = "http://127.0.0.1/old.mp3";
        // the state a finished download leaves
        service.cacheMap.setPath(key, service.cacheMap.generatePath(key));
        service.cacheMap.setDownloaded(key, true);
        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);

        start(new Intent(AC + "action.DELETE").putExtra(X + "FROM_URI", key));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        // After a delete the item is READY again, not CANCELLED or ERROR.
        assertEquals(CacheStatus.READY, service.getItem(key).status);
        Intent deleted = only(AC + "broadcast.DELETED");
        assertEquals(key, deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(X + "TO_PATH"));
    }

    /**
     * A request that queues nothing (the track is cached) gives its download slot back: the
     * foreground ends, and the next download still ends with a save.
     */
    @Test
    public void requestForACachedTrackGivesItsDownloadSlotBack() throws Exception {
        serve("/next.mp3", 200, "audio/mpeg", new byte[100]);
        AudioCacheService service = start(new Intent(AC + "action.START"));
        // switchCache is called before cachedTrack, so the track goes into the map that is in use
        // after the switch.
        service.switchCache("slots.dat");
        String key = cachedTrack(service);

        start(download(key));
        // Nothing was queued for a cached track, so the foreground ends inside the same start.
        assertTrue(shadowOf(service).isForegroundStopped());
        runSaver();

        start(download(url("/next.mp3")));
        deliverStartedServices();
        finishDownloader();
        runSaver();
        assertTrue(service.isCached(url("/next.mp3")));
        // One SAVED comes from the save after the cached request, and the other from the save
        // after the download.
        assertEquals(2, all("com.Zendanex.turkeymusic.AudioCacheSaver.broadcast.SAVED").size());
    }

    /**
     * A change made while a save runs may miss that save, so it is still saved when the service
     * stops.
     */
    @Test
    public void aChangeMadeWhileASaveRunsIsSavedAfterIt() throws Exception {
        AudioCacheService service = start(new Intent(AC + "action.START"));
        service.switchCache("during.dat");
        String key = cachedTrack(service);
        start(download(key));
        // Each later() moves both clocks 5 ms, so the status change falls strictly after the save
        // request and before the save runs.
        later();
        service.setItemStatus(key, CacheStatus.PLAYING);
        later();
        runSaver();

        // The field is cleared so tearDown does not destroy the service a second time.
        cacheService.destroy();
        cacheService = null;
        Intent save = shadowOf(app).getNextStartedService();
        // Stopping the service must start one more save, since the earlier save ran without the
        // change.
        assertTrue(save != null && AudioCacheSaver.class.getName().equals(save.getComponent().getClassName()));
    }

    /**
     * getFilePath takes a key (the service) or an item's file name (the screens); the saver and
     * loader round-trip a map; a merge keeps the in-memory items and a download only the file
     * knew.
     */
    @Test
    public void cacheMapResolvesNamesSavesLoadsAndMerges() throws Exception {
        NetworkUtils.init(app);
        AudioCacheMap map = new AudioCacheMap(null);
        String key = "http://127.0.0.1/a/song.mp3";
        // The map here is built with null, and the path it generates serves both as the key's
        // value and as the item's file name below.
        String path = map.generatePath(key);
        map.setPath(key, path);
        map.setDownloaded(key, true);
        map.setStatus(key, CacheStatus.DOWNLOADED);
        assertEquals(path, map.getFilePath(key));
        assertEquals(path, map.getFilePath(map.getItem(key).fileName));
        // A name that is neither a key nor a known file name comes back unchanged.
        assertEquals("/elsewhere/b.mp3", map.getFilePath("/elsewhere/b.mp3"));

        AudioCacheService.registerCacheMap("rules.dat", map);
        runIntentService(AudioCacheSaver.class, new Intent().putExtra(X + "FILENAME", "rules.dat"));
        only("com.Zendanex.turkeymusic.AudioCacheSaver.broadcast.SAVED");
        // With the registration cleared, the loader must build a new map from the saved file,
        // which the identity check below confirms.
        AudioCacheService.registerCacheMap("rules.dat", null);
        runIntentService(AudioCacheLoader.class, new Intent().putExtra(X + "FILENAME", "rules.dat"));
        only("com.Zendanex.turkeymusic.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap loaded = AudioCacheService.getCacheMap("rules.dat");
        assertTrue(loaded != map && loaded.isCached(key));
        assertEquals(path, loaded.getFilePath(key));
        assertEquals(CacheStatus.DOWNLOADED, loaded.getStatus(key));

        AudioCacheMap current = new AudioCacheMap(null);
        current.setStatus(key, CacheStatus.PLAYING);
        current.setStatus("http://127.0.0.1/new.mp3", CacheStatus.QUEUED);
        // current has the key only with a status, so the merge keeps PLAYING from memory and the
        // path and downloaded flag from the file. new.mp3 exists only in memory and is added.
        loaded.mergeFrom(current);
        assertEquals(CacheStatus.PLAYING, loaded.getStatus(key));
        assertTrue(loaded.isCached(key));
        assertEquals(path, loaded.getFilePath(key));
        assertEquals(CacheStatus.QUEUED, loaded.getStatus("http://127.0.0.1/new.mp3"));
    }

    /**
     * The length passed to sendResponseHeaders is the body length, so the client sees a complete
     * body of that size.
     */
    private void serve(String path, final int code, final String type, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** A track the cache holds, with its file; the services started meanwhile are dropped. */
    private String cachedTrack(AudioCacheService service) throws Exception {
        String key = url("/cached.mp3");
        service.cacheMap.setPath(key, service.cacheMap.generatePath(key));
        service.cacheMap.setDownloaded(key, true);
        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);
        // The services started while this state was built are dropped, so the next one read is the
        // request's own.
        shadowOf(app).clearStartedServices();
        return key;
    }

    /** Lets the clocks move on, the wall clock and Robolectric's. */
    private static void later() throws InterruptedException {
        // Sleeping moves the wall clock, and idleFor moves the looper clock, which also runs any
        // main-looper work due in that window.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(String key) {
        return new Intent(AC + "action.DOWNLOAD").putExtra(X + "FROM_URI", key);
    }

    private AudioCacheService start(Intent intent) {
        // The controller is built and created only on the first call, with that first intent.
        // Every call, this one included, then delivers its intent as a new start.
        if (cacheService == null)
            cacheService = Robolectric.buildService(AudioCacheService.class, intent).create();
        cacheService.withIntent(intent).startCommand(0, ++startId);
        return cacheService.get();
    }

    /**
     * Hands the intents AudioCacheService started to FileDownloader, as the host does.
     */
    private void deliverStartedServices() {
        Intent intent;
        // Every started service must be FileDownloader, so a saver or player intent still pending
        // here fails the test. Tests consume or clear those first.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
            // As in start, the downloader is created once and each intent becomes another
            // startCommand.
            if (downloader == null)
                downloader = Robolectric.buildService(FileDownloader.class, intent).create();
            downloader.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Waits until FileDownloader's worker has handled its queue, then delivers the broadcasts.
     */
    private void finishDownloader() throws InterruptedException {
        // The worker looper is drained first, so all queued downloads are handled before the main
        // looper idles and delivers their broadcasts.
        idleWorker(downloader.get());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runIntentService(Class<? extends android.app.IntentService> type, Intent intent)
            throws InterruptedException {
        // A new instance is created for each run and given one intent with start id 1.
        android.app.IntentService service =
                Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        idleWorker(service);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the saver that the service started last, as the host does.
     */
    private void runSaver() throws InterruptedException {
        Intent save = shadowOf(app).getNextStartedService();
        // The next started service must be the saver, or the test fails.
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        runIntentService(AudioCacheSaver.class, save);
    }

    private static void idleWorker(android.app.IntentService service) throws InterruptedException {
        // IntentService keeps its worker looper in the private field mServiceLooper, which is read
        // by reflection.
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        try {
            shadowOf(looper).idle();
        } catch (IllegalStateException quit) {
            // A looper that has quit, as after downloader.destroy(), cannot be idled. The worker
            // thread is joined instead, waiting at most 10 s for its last intent.
            looper.getThread().join(10000);
        }
    }

    private List<Intent> all(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    private Intent only(String action) {
        List<Intent> found = all(action);
        // Exactly one broadcast of the action must exist, and its name is the failure message.
        assertEquals(action, 1, found.size());
        return found.get(0);
    }
}
