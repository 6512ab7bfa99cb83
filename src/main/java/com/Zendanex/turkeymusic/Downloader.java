package com.Zendanex.turkeymusic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URI over HTTP into a file. The body goes to "<file>.part" and is renamed when
 * complete, so a cancelled or failed download leaves nothing at the target path.
 */
final class Downloader {

    interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getThreshold();

        /**
         * Returning true cancels the download.
         */
        boolean onProgress(long progressBytes);
    }

    private static final int TIMEOUT_MS = 30000;

    private Downloader() {
    }

    /**
     * This returns true when the file is complete and false when the callback cancelled it. A
     * response other than 200, or a Content-Type listed in unacceptableMimeTypes (such as an
     * error page sent as text/html), throws IOException with a readable message.
     */
    static boolean download(String fromUri, File to, String acceptHeader,
                            Collection<String> unacceptableMimeTypes, ProgressCallback callback)
            throws IOException {
        File temp = new File(to.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() +
                        ": " + fromUri);

            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // "text/html; charset=utf-8" becomes "text/html"
                int p = mimeType.indexOf(';');
                if (p >= 0)
                    mimeType = mimeType.substring(0, p);
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }

            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File folder = to.getParentFile();
            if (folder != null)
                folder.mkdirs();
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long nextProgress = callback.getThreshold();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                if (bytes >= nextProgress) {
                    if (callback.onProgress(bytes))
                        return false;
                    nextProgress = bytes + callback.getThreshold();
                }
            }
            out.close();
            out = null;
            if (!temp.renameTo(to))
                throw new IOException("Unable to write " + to);
            complete = true;
            return true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            connection.disconnect();
            if (!complete)
                temp.delete();
        }
    }
}
