/*
 * A one-method callback that is handed a TrackInfo holding a track file's own tags.
 */
package com.cydevia.lagudbagindas;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
