// Stand-in for the support library's ArraySet (not on Maven Central): a plain java.util.Set.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * This iterates in insertion order. The support ArraySet iterates in hash order.
 */
public final class ArraySet<E> extends LinkedHashSet<E> {
    private static final long serialVersionUID = 1L;

    public ArraySet() {
        super();
    }
}
