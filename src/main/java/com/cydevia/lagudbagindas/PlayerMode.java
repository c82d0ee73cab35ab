package com.cydevia.lagudbagindas;

/** How tracks are played: streamed from their source. */
enum PlayerMode {
    /**
     * The only mode, so every track is streamed.
     */
    STREAM
}
