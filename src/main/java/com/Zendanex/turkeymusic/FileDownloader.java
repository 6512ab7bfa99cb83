package com.Zendanex.turkeymusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Download requests are handled one at a time by onHandleIntent on the service's worker thread.
 * Cancel requests are handled in onStartCommand on the main thread, so the shared state fields are
 * volatile.
 */
public class FileDownloader extends IntentService {

    /**
     * Broadcast intent action indicating that the download is in progress.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.Zendanex.turkeymusic.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast intent action indicating the download progress.
     */
    static final String BROADCAST_PROGRESS =
            "com.Zendanex.turkeymusic.FileDownloader.broadcast.PROGRESS";

    /**
     * Broadcast intent action indicating that the download is complete.
     */
    public static final String BROADCAST_DOWNLOADED =
            "com.Zendanex.turkeymusic.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast intent action indicating that the download is cancelled.
     */
    public static final String BROADCAST_CANCELLED =
            "com.Zendanex.turkeymusic.FileDownloader.broadcast.CANCELLED";

    /**
     * Broadcast intent action indicating that the download has encountered an error.
     */
    public static final String BROADCAST_ERROR =
            "com.Zendanex.turkeymusic.FileDownloader.broadcast.ERROR";

    /**
     * Action for cancel an active download.
     */
    public static final String ACTION_CANCEL =
            "com.Zendanex.turkeymusic.FileDownloader.action.CANCEL";

    /**
     * Intent extra giving the URI of the file to download.
     */
    public static final String EXTRA_FROM_URI =
            "com.Zendanex.turkeymusic.extra.FROM_URI";

    /**
     * Intent extra giving the local path to save the file to.
     */
    public static final String EXTRA_TO_PATH =
            "com.Zendanex.turkeymusic.extra.TO_PATH";

    /**
     * Intent extra giving the timestamp of a download or cancel request.
     */
    public static final String EXTRA_TIMESTAMP =
            "com.Zendanex.turkeymusic.extra.TIMESTAMP";
    /**
     * Intent extra giving the Accept header for the new download.
     */
    public static final String EXTRA_ACCEPT_HEADER =
            "com.Zendanex.turkeymusic.extra.ACCEPT_HEADER";

    /**
     * Intent extra giving the unacceptable MIME types for the new download.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.Zendanex.turkeymusic.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Intent extra giving the error message for an unsuccessful download.
     */
    public static final String EXTRA_ERROR_MESSAGE =
            "com.Zendanex.turkeymusic.extra.ERROR_MESSAGE";

    /**
     * Intent extra indicating whether existing files should be overwritten
     */
    public static final String EXTRA_OVERWRITE =
            "com.Zendanex.turkeymusic.extra.OVERWRITE";

    /**
     * Intent extra indicating the download progress (number of bytes downloaded).
     */
    public static final String EXTRA_PROGRESS_BYTES =
            "com.Zendanex.turkeymusic.extra.PROGRESS_BYTES";

    /**
     * Intent extra indicating the total size of the download.
     */
    public static final String EXTRA_TOTAL_BYTES =
            "com.Zendanex.turkeymusic.extra.TOTAL_BYTES";

    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    // cancel stamps of downloads cancelled while they waited in the queue, by URI
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        if (file.isDirectory()) {
            // A directory has been specified, so try to determine the name of the file
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // An existing file is returned as if it had just been downloaded. Receivers get DOWNLOADED
        // without a DOWNLOADING broadcast first.
        if (!overwrite && file.exists()) {
            return file;
        }

        // Hold a Wi-Fi lock while the download runs
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Because the lock is not reference counted, the single release below frees it
                // whatever the acquire count.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String toFilePath = file.getAbsolutePath();

            sendDownloading(fromUri, toFilePath, originalIntent);

            // Do actual download
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;

        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
            return null;

        } finally {
            // The lock is released only if it is held, since acquire may have failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * The request's extras are copied first, so FROM_URI and TO_PATH here replace the request's
     * values with the resolved ones.
     */
    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            downloadingIntent.putExtras(originalIntent.getExtras());
        }
        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancels are acted on here, before super queues the intent, because a cancel queued
            // behind the running download would only be seen after it finished.
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelStamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel counts as valid if either stamp is missing (0) or it is not older than
                // the running request. For example, with a download stamped 1000, a cancel stamped
                // 900 is ignored and one stamped 1000 or later is accepted.
                final boolean validStamp = (cancelStamp == 0 || timestamp == 0 || cancelStamp >= timestamp);
                // A cancel with no URI stops whatever is running. An empty URI never matches.
                // Otherwise the URI must equal the active download's URI.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && validStamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The worker sends CANCELLED once the download has stopped. The service stays
                    // up, so the downloads queued behind it still run.
                } else if (cancelFromUri.length() > 0) {
                    // The download may still wait in the queue; onHandleIntent skips it.
                    queuedCancels.put(cancelFromUri, cancelStamp);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so the download in progress sees the cancel at its next progress
        // callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand, and the download it names was queued before it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            queuedCancels.remove(intent.getStringExtra(EXTRA_FROM_URI));
            return;
        }
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final Long cancelStamp = (fromUri != null) ? queuedCancels.remove(fromUri) : null;
        if (cancelStamp != null && (cancelStamp == 0 || timestamp == 0 || cancelStamp >= timestamp)) {
            sendCancelled(fromUri, intent);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing overwrite extra means existing files are replaced.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel takes precedence over a finished download, so no DOWNLOADED broadcast follows a
        // cancel.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }

        if (downloadedFile != null) {
            // Download was successful, so send broadcast
            final String downloadedFromUri = fromUri;
            final String downloadedToPath = downloadedFile.getAbsolutePath();

            final Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, downloadedFromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, downloadedToPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    private final class ProgressListener implements Downloader.ProgressCallback {

        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * The threshold is the larger of 5% of the total and 2 MiB. A 100,000,000-byte file gives
         * 5,000,000. A 10 MB file or an unknown total (0) gives 2,097,152.
         */
        @Override
        public int getThreshold() {
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Returns the cancel flag to the caller. Once it is set, no further progress broadcasts
         * are sent.
         */
        @Override
        public boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        final Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            progressIntent.putExtras(originalIntent.getExtras());
        }
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }
}
