/*
 * Keeps per-URI download records in insertion order, oldest first, with a fixed item limit. Every
 * setter goes through item(), which creates a missing entry through put(). put() evicts the oldest
 * entries, deleting their files, until the new one fits. Getters use getItem() and never create
 * entries. The map is serialized whole to an app-private file by write() and restored by read().
 * The listeners are transient, so a map that read() returns has none until they are assigned
 * again. Public methods lock on the map, and merge() takes the other map's lock separately.
 */
package com.cymelin.belmirs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.cymelin.belmirs.CacheItem.Status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items by URI, at most maxItems of them. To make room for a new one it drops the
 * oldest, deleting that item's file and telling its DeleteListener. Every status change goes to
 * its StatusListener.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Shared instance with limit 0 and no delete listener. With maxItems 0 every put first empties
     * the map, so it holds at most the newest item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String fileWithPath, boolean deleted);
    }

    public transient StatusListener statusListener;
    public transient DeleteListener deleteListener;
    private final int maxItems;
    /**
     * Iteration order is insertion order, so the first entry is always the oldest and is the one
     * put() evicts first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /** Reads the map saved in the named app-private file. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // A missing file raises FileNotFoundException from openFileInput, which is not caught here
        // and reaches the caller unchanged.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(filename + " holds no audio cache", e);
        }
    }

    /** Saves the map in the named app-private file, replacing the file whole. */
    void write(Context context, String filename) throws IOException {
        // The map is serialized into memory first, so a serialization failure throws before any
        // file is touched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        }
        File file = context.getFileStreamPath(filename);
        // The temp file sits in the same directory as the target, so renameTo swaps it in place
        // and the old file stays intact if writing fails. File.createTempFile requires a prefix of
        // at least three characters, so filename must be at least that long.
        File part = File.createTempFile(filename, ".part", file.getParentFile());
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(bytes.toByteArray());
        }
        if (!part.renameTo(file)) {
            throw new IOException("unable to replace " + file);
        }
    }

    /**
     * Synchronized, so writeObject(this) in write() holds the map's lock and no setter can change
     * items while they are serialized.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Only a missing URI is put, so setters on an existing item keep its age; a new item can
        // evict the oldest one.
        if (item == null) {
            item = new CacheItem();
            String name = Uri.parse(fromUri).getLastPathSegment();
            item.name = name == null ? "" : name;
            put(fromUri, item);
        }
        return item;
    }

    private void put(String fromUri, CacheItem item) {
        // Removing the key first lets a re-put move it to the newest position, and it keeps the
        // entry's own slot from counting toward the limit.
        items.remove(fromUri);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Example: with maxItems 3 and items a, b, c, putting d drops a and deletes its file. The
        // size is now 2, so the loop stops and d is added, leaving b, c, d.
        while (items.size() >= maxItems && oldest.hasNext()) {
            Map.Entry<String, CacheItem> dropped = oldest.next();
            oldest.remove();
            File file = new File(dropped.getValue().path);
            if (file.isFile()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(dropped.getKey(), file.getPath(), deleted);
                }
            }
        }
        items.put(fromUri, item);
    }

    public synchronized void setStatus(String fromUri, Status status) {
        CacheItem item = item(fromUri);
        // Setting the same status again does not call the listener, so only real changes are
        // reported.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    }

    /**
     * setStatus is synchronized on the same map, and Java locks are reentrant, so the nested call
     * does not block.
     */
    public synchronized void setProgress(String fromUri, int progress, Status status) {
        item(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    public synchronized void setSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A missing URI yields CacheItem.empty() rather than null, so the getters below can read
        // its fields directly.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public synchronized String getName(String fromUri) {
        return getItem(fromUri).name;
    }

    public String getDirectory() {
        // Unlike read() and write(), this points into external storage, not the app-private files
        // directory.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.cymelin.belmirs/files/audio").getPath();
    }

    /** A file in the cache directory for the URI, named after its last path segment. */
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Characters outside letters, digits, dot, underscore and dash become underscores; "my
        // song (1).mp3" becomes "my_song__1_.mp3". A URI without a path segment uses "audio".
        name = (name == null ? "audio" : name).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash prefix keeps URIs that share a last segment, such as a/song.mp3 and
        // b/song.mp3, from usually mapping to the same file.
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "-" + name).getPath();
    }

    /** Takes in the other map's items; where both hold a URI, the other map's item wins. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The entries are copied under the other map's lock, then inserted under this map's lock,
        // so the two locks are never held together. The CacheItem objects themselves are shared by
        // both maps, not copied.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Each merged entry goes through put(), so it becomes newest and may evict, and
                // delete files of, this map's older items.
                put(entry.getKey(), entry.getValue());
            }
        }
    }
}
