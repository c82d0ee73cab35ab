package com.cydevia.lagudbagindas;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that are unique within this process. */
final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // Starts at 1; wraps to negative after Integer.MAX_VALUE calls.
        return last.incrementAndGet();
    }
}
