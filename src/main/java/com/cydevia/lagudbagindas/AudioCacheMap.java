package com.cydevia.lagudbagindas;

import android.app.ActivityThread;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's items by key (a track's file name, for a web track its address), kept in a
 * file in the app's files dir. The service, the loader, the saver and the sync task use a map from
 * different threads, so every access holds its lock.
 */
public class AudioCacheMap {
    interface MapDeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, any item marked downloaded in this map is evicted at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    MapDeleteListener deleteListener;
    CacheManager.StatusListener statusListener;
    /** The most downloaded files kept; past it the oldest download's file is deleted. */
    private final int capacity;
    /**
     * Insertion order is kept, so when downloadTime ties in evict the earliest added key goes
     * first.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The file of a key downloaded into the screen's cache (audio_cache.dat), or null. */
    static String cachedFile(String key) {
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        return map != null && map.isCached(key) ? map.getItemPath(key) : null;
    }

    /** Adds the items of the file; throws FileNotFoundException when there is none. */
    void load(Context context, String filename, CancellableTask task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0 && !task.isCancelled(); ) {
                bytes.write(buffer, 0, count);
            }
        }
        // A cancel during reading leaves the map unchanged, since the bytes may be cut short.
        if (task.isCancelled()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            // A cancel while parsing keeps the items added so far.
            for (int index = 0; index < array.length() && !task.isCancelled(); index++) {
                JSONObject json = array.getJSONObject(index);
                CacheItem item = new CacheItem();
                item.pinned = json.getBoolean("pinned");
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                // A download that was running when the file was saved ended with the app: it waits
                // in the queue again.
                if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
                    item.status = CacheItem.CacheStatus.QUEUED;
                }
                item.localFileName = json.has("file") ? json.getString("file") : null;
                item.progress = json.getInt("progress");
                item.downloadTime = json.getLong("downloadTime");
                // The lock is taken per item, not for the whole parse; a key already present is
                // replaced by the file's item.
                synchronized (this) {
                    items.put(json.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing field or an unknown status name comes out as an IOException, so callers
            // handle one failure type.
            throw new IOException("Damaged cache file " + filename, e);
        }
    }

    /** Writes the items into the file, unless the task is cancelled first. */
    void save(Context context, String filename, CancellableTask task) throws IOException {
        // The snapshot is taken under the lock; the file is written after the lock is let go.
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("key", entry.getKey());
                    json.put("pinned", item.pinned);
                    json.put("status", item.status.name());
                    // putOpt skips a null name, so an item without a file has no "file" field,
                    // which load reads back as null.
                    json.putOpt("file", item.localFileName);
                    json.put("progress", item.progress);
                    json.put("downloadTime", item.downloadTime);
                    array.put(json);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // After a cancel the old file is left as it was.
        if (task.isCancelled()) {
            return;
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Takes in the other map's items, which are newer: each replaces this map's item of the same
     * key, except that an item the other map never downloaded keeps this map's file.
     */
    synchronized void merge(AudioCacheMap other) {
        // Both maps are locked, so neither changes during the merge.
        synchronized (other) {
            // Keys that only this map has are left as they are.
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = new CacheItem();
                item.status = theirs.status;
                item.progress = theirs.progress;
                // Example: theirs is QUEUED with no file and mine is pinned with a.mp3; the result
                // is QUEUED but keeps a.mp3, its pinned flag and its download time.
                CacheItem files = theirs.localFileName == null && mine != null ? mine : theirs;
                item.pinned = files.pinned;
                item.localFileName = files.localFileName;
                item.downloadTime = files.downloadTime;
                items.put(entry.getKey(), item);
            }
        }
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key reads as CacheItem.empty() and is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /** The item of a key, added when the map has none yet. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                // Called with the map's lock held, and only when the status really changes.
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    synchronized boolean isCached(String key) {
        // pinned is the downloaded flag: true from setDownloaded until the item is evicted or
        // cleared.
        return getItem(key).pinned;
    }

    /** Marks a key's file as in the cache or not; a new download may push the oldest one out. */
    synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        item.pinned = downloaded;
        if (downloaded) {
            // The download time orders eviction, and the smallest goes first.
            item.downloadTime = System.currentTimeMillis();
            evict();
        }
    }

    /** Deletes the oldest downloads' files while more than the capacity are kept. */
    private void evict() {
        // One file per round, then a recount. With capacity 2 and four pinned items, two rounds
        // delete the two oldest.
        while (true) {
            int count = 0;
            String oldest = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (entry.getValue().pinned) {
                    count++;
                    if (oldest == null || entry.getValue().downloadTime < items.get(oldest).downloadTime) {
                        oldest = entry.getKey();
                    }
                }
            }
            if (count <= capacity) {
                return;
            }
            String path = getItemPath(oldest);
            File file = new File(path);
            // The item is unpinned even when the delete fails, so the count drops and the loop
            // ends.
            boolean deleted = file.delete() || !file.exists();
            items.get(oldest).pinned = false;
            // Through setStatus, so the status listener hears of the eviction.
            setStatus(oldest, CacheItem.CacheStatus.NONE);
            if (deleteListener != null) {
                deleteListener.onDeleted(oldest, path, deleted);
            }
        }
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).localFileName = fileName;
    }

    /**
     * A file name for a key's download: the last part of its address, made safe for a file name,
     * after the key's hash so that two addresses ending alike do not share a file.
     */
    String makeFileName(String key) {
        // Example: "/music/my song.mp3?v=2" loses "?v=2" and becomes "my_song.mp3", prefixed by
        // the key's hash in hex and "_".
        String path = key.replaceAll("[?#].*", "");
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A negative hash gives eight hex digits.
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    synchronized String getItemFileName(String key) {
        String name = getItem(key).localFileName;
        return name != null ? name : "";
    }

    /** The cached file's path, or "" while the key has no file name. */
    synchronized String getItemPath(String key) {
        String name = getItemFileName(key);
        // An empty name gives "" rather than the folder's own path.
        return name.length() > 0 ? new File(getPath(), name).getPath() : "";
    }

    /**
     * The cache folder, shared by every map: "audio_cache" in the app's external files dir, which
     * the system keeps (unlike a cache dir) and which needs no permission. A map holds no Context,
     * so it asks the running application.
     */
    String getPath() {
        return new File(ActivityThread.currentApplication().getExternalFilesDir(null), "audio_cache").getPath();
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgressState(String key, int progress, CacheItem.CacheStatus status) {
        // Progress comes first, so a status listener that reads the item already sees the new
        // progress.
        setProgress(key, progress);
        setStatus(key, status);
    }
}
