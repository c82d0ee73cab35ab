/*
 * A volatile flag lets one thread cancel work that another thread polls.
 */
package com.cydevia.lagudbagindas;

class BasicCancellableTask implements CancellableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
