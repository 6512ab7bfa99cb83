package com.Zendanex.turkeymusic;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.Zendanex.turkeymusic.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by audio URI. Every method locks the map, because the
 * saver and updater services read it on their worker threads. Setters create a missing entry.
 * The file format is kept here (writeFile/readFile), so the saver, loader and updater agree.
 */
public class AudioCacheMap {

    /**
     * This is meant for a map that deletes an item's file itself. AudioCacheMap has no such
     * method yet, so it is stored but never called.
     */
    interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean wasCached);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;

    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * This returns a copy of the item, or an empty item for a key that isn't tracked.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        if (key != null)
            itemFor(key).cached = downloaded;
    }

    synchronized CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheStatus.NONE;
    }

    /**
     * The listener is called outside the lock, on the caller's thread.
     */
    void setStatus(String key, CacheStatus status) {
        if ((key == null) || (status == null))
            return;
        synchronized (this) {
            itemFor(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * This stores the saved playback position (ms), not download progress.
     */
    synchronized void setProgress(String key, int position) {
        if (key != null)
            itemFor(key).position = position;
    }

    /**
     * The folder is on external storage when it is mounted, else in the app's private files.
     */
    String getDirectory() {
        Context context = NetworkUtils.appContext;
        if (context == null)
            throw new IllegalStateException("NetworkUtils.init has not been called");
        File base = context.getExternalFilesDir(null);
        if (base == null)
            base = context.getFilesDir();
        return new File(base, "audio").getAbsolutePath();
    }

    /**
     * The name is the SHA-1 of the key plus the URI's extension, so a key always gets the same
     * path. For example "http://host/a/song.mp3" gives "<40 hex digits>.mp3".
     */
    String generatePath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = sha1(key);
        if ((extension != null) && (extension.length() > 0))
            name = name + "." + extension;
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * A path inside getDirectory() is stored as its file name, any other path as given.
     */
    void setPath(String key, String path) {
        if (key == null)
            return;
        String name = path;
        if (path != null) {
            File file = new File(path);
            if (getDirectory().equals(file.getParent()))
                name = file.getName();
        }
        synchronized (this) {
            itemFor(key).fileName = name;
        }
    }

    /**
     * For a tracked key this gives its item's absolute path ("" when it has none). Any other
     * string is taken as a file name: an absolute one is returned as is, a relative one is
     * resolved against getDirectory().
     */
    String getFilePath(String keyOrFileName) {
        if (keyOrFileName == null)
            return "";
        String name;
        synchronized (this) {
            CacheItem item = items.get(keyOrFileName);
            name = (item != null) ? item.fileName : keyOrFileName;
        }
        if ((name == null) || (name.length() == 0))
            return "";
        if (new File(name).isAbsolute())
            return name;
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * other is the map that was current in memory, so its items replace ours. Only a download
     * known to us and not to other is kept: the cached flag and file name stay ours then.
     */
    void mergeFrom(AudioCacheMap other) {
        if ((other == null) || (other == this))
            return;
        Map<String, CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if ((mine != null) && mine.cached && !item.cached) {
                    item.cached = true;
                    item.fileName = mine.fileName;
                }
                items.put(entry.getKey(), item);
            }
        }
    }

    /**
     * This writes to a temporary file first and renames it, so a failed write leaves the old
     * file intact.
     */
    void writeFile(File file) throws IOException {
        Map<String, CacheItem> snapshot = snapshot();
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF((item.fileName != null) ? item.fileName : "");
                out.writeUTF(item.status.name());
                out.writeInt(item.position);
            }
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * A missing file throws FileNotFoundException, an unreadable one IOException. The map has
     * no listeners.
     */
    static AudioCacheMap readFile(File file) throws IOException {
        DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FILE_VERSION)
                throw new IOException("Unknown audio cache format: " + file);
            AudioCacheMap map = new AudioCacheMap(null);
            for (int count = in.readInt(); count > 0; --count) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                String fileName = in.readUTF();
                item.fileName = (fileName.length() > 0) ? fileName : null;
                try {
                    item.status = CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache status in " + file);
                }
                item.position = in.readInt();
                map.items.put(key, item);
            }
            return map;
        } finally {
            in.close();
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    // the caller holds the lock
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
