package com.cydevia.lagudbagindas;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running. The owner arms it by posting tick
 * and setting running; reset stops it.
 */
final class BlinkTimer {
    boolean running;
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    /**
     * Clearing running stops a tick already under way from reposting; removeCallbacks drops the
     * pending one.
     */
    void reset() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
