package com.cydevia.lagudbagindas;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /** True when both are null or equal. */
    static boolean equal(Object first, Object second) {
        // first's equals decides, so a non-symmetric equals makes the argument order matter.
        return first == null ? second == null : first.equals(second);
    }
}
