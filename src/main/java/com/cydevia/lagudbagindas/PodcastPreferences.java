/*
 * Reads the player mode stored under PLAYER_MODE in the private "PodcastPreferences" preferences,
 * falling back to STREAM when none is stored.
 */
package com.cydevia.lagudbagindas;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_MODE", PlayerMode.STREAM.name()));
    }
}
