package com.cydevia.lagudbagindas;

/** Work that another thread may cancel; the work polls isCancelled. */
interface CancellableTask {
    /**
     * Only asks; the work stops at its next isCancelled check.
     */
    void cancel();

    boolean isCancelled();
}
