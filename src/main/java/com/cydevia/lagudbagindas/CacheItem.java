package com.cydevia.lagudbagindas;

/** A track's entry in the download cache. */
public class CacheItem {
    /**
     * Holds both download states and playback states of a track.
     */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance for every caller, so its fields must not be changed.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** Set while the track's file is in the cache. */
    boolean pinned;
    CacheStatus status = CacheStatus.NONE;
    /** The cached file's name in the cache folder. */
    String localFileName;
    /** The saved playback progress, a percentage. */
    int progress;
    /** When the file was downloaded: the oldest download goes first when the cache is full. */
    long downloadTime;

    static CacheItem empty() {
        return EMPTY;
    }
}
