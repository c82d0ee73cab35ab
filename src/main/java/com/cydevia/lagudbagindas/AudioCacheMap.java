package com.cydevia.lagudbagindas;

import android.content.Context;

import java.io.IOException;

/** The download cache's items by key. (To be filled: issue 5.) */
public class AudioCacheMap {
    interface MapDeleteListener {
        void onDeleted(String key, String path, boolean status);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    MapDeleteListener deleteListener;
    CacheManager.StatusListener statusListener;

    AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void load(Context context, String filename, CancellableTask task) throws IOException {
        throw new IOException("not yet");
    }

    void merge(AudioCacheMap other) {
    }

    boolean hasItem(String key) {
        return false;
    }

    CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String key) {
        return CacheItem.CacheStatus.NONE;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
    }

    boolean isCached(String key) {
        return false;
    }

    void setDownloaded(String key, boolean downloaded) {
    }

    void setFileName(String key, String fileName) {
    }

    String makeFileName(String key) {
        return "";
    }

    String getItemFileName(String key) {
        return "";
    }

    String getItemPath(String key) {
        return "";
    }

    String getPath() {
        return "";
    }

    void setProgress(String key, int progress) {
    }

    void setProgressState(String key, int progress, CacheItem.CacheStatus status) {
    }
}
