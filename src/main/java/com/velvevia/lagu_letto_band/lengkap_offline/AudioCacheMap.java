/*
 * Keeps per-track download state for one cache file in an access-ordered LinkedHashMap, so every
 * get, including each setter's call through obtain, makes that key the most recent. Once the map
 * grows past maxSize, the least recent entry is dropped and, if it has a path, its file is deleted
 * on a worker thread, with deleteListener told on the main thread. Every public operation is
 * synchronized on the map. save writes entries eldest first and load reads them back in that
 * order, so recency survives a round trip.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The items of one audio cache file by source uri, at most maxSize of them: past that the least
 * recently used item leaves, and its file is deleted. Saved to and loaded from the app's private
 * files as JSON.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean success);
    }

    /**
     * With maxSize 0, any item put into this map is evicted at once, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder downloads go to, set where the process starts.
     */
    static String directoryPath = "";

    DeleteListener deleteListener;
    /**
     * Told only when a status really changes, while this map's lock is held.
     */
    StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order (the third argument, true) makes get move a key to the end, so the eldest
        // entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Runs after each put: with maxSize 2, a third distinct key gives size 3, so the
                // eldest entry goes and its file is deleted.
                if (size() <= maxSize) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // An item without a file (path "") is dropped with nothing deleted and no listener call.
        if (path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onComplete(final boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Creates a default item for an unknown key; that put may evict the eldest entry.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gets a fresh READY item with path "" that is not stored, so changes made to
     * it are lost; write through the setters instead.
     */
    synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.DownloadStatus getStatus(final String key) {
        return getItem(key).status;
    }

    synchronized boolean hasFile(final String key) {
        return getItem(key).filePath.length() > 0;
    }

    synchronized String getFilePath(final String key) {
        return getItem(key).filePath;
    }

    /**
     * The folder that holds the item's file, or "".
     */
    synchronized String getStorePath(final String key) {
        // A bare name or "" has no parent, giving ""; "a/b.mp3" gives "a".
        final String parent = new File(getFilePath(key)).getParent();
        return parent != null ? parent : "";
    }

    synchronized void setStatus(final String key, final CacheItem.DownloadStatus status) {
        final CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setProgress(final String key, final int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setProgressAndStatus(final String key, final int progress,
            final CacheItem.DownloadStatus status) {
        // Progress is set before the status, so a status listener already sees the new progress;
        // the reentrant lock holds across both calls.
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setHit(final String key, final boolean hit) {
        obtain(key).hit = hit;
    }

    synchronized void setFilePath(final String key, final String filePath) {
        obtain(key).filePath = filePath;
    }

    String getDirectoryPath() {
        return directoryPath;
    }

    String buildFilePath(final String uri) {
        return new File(directoryPath, URLUtil.guessFileName(uri, null, null)).getPath();
    }

    /**
     * Adds the items of other that this map lacks.
     */
    synchronized void merge(final AudioCacheMap other) {
        // Locks this map, then other. On a key both maps hold, this map's item stays. Added items
        // are the same CacheItem objects as in other, not copies, and each put may evict the
        // eldest entry.
        synchronized (other) {
            for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void save(final Context context, final String filename) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            // Iterating does not change access order, so entries go out eldest first.
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey())
                    .put("status", item.status.name()).put("progress", item.progress)
                    .put("hit", item.hit).put("path", item.filePath));
            }
        }
        catch (final JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Throws FileNotFoundException for a missing file and IOException for content that is no
     * cache map.
     */
    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        // There is no delete listener here, but a file listing more items than the default size
        // still evicts the oldest as they load and deletes their files.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // A missing file raises FileNotFoundException from openFileInput, which passes through
        // unwrapped.
        try (InputStream in = context.openFileInput(filename)) {
            final JSONArray array = new JSONArray(readText(in));
            for (int i = 0; i < array.length(); i++) {
                final JSONObject object = array.getJSONObject(i);
                final CacheItem item = map.obtain(object.getString("key"));
                // A status name not in DownloadStatus makes valueOf throw
                // IllegalArgumentException, which is caught below and reported as IOException.
                item.status = CacheItem.DownloadStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.hit = object.getBoolean("hit");
                item.filePath = object.getString("path");
            }
        }
        catch (final JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    static String readText(final InputStream in) {
        // The \A delimiter makes the whole stream one token; an empty stream gives "", which
        // JSONArray rejects, so load throws IOException.
        final Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
