package com.cydevia.lagudbagindas;

/**
 * The state of the playlist file and its expansion, kept by the playlist manager.
 */
public enum PlaylistStatus {
    /**
     * The states of loading the playlist file itself.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    /**
     * Then of expanding and saving it.
     */
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
