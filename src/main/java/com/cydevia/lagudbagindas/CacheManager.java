package com.cydevia.lagudbagindas;

/** The download cache as the screen's rows read it. */
public interface CacheManager {
    /**
     * Told of each change to a key's status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);
}
