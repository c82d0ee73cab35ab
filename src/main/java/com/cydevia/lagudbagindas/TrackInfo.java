package com.cydevia.lagudbagindas;

/** A track file's own tags. */
class TrackInfo {
    /**
     * Each field stays null until a reader fills it.
     */
    String artist;
    String album;
    String year;
}
