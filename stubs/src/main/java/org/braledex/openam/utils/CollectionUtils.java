// Stand-in for the host server's collection helpers.
package org.braledex.openam.utils;

import java.util.Collection;

/**
 * Collection helpers, taking null as empty.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> T getFirstItem(Collection<T> collection) {
        return isEmpty(collection) ? null : collection.iterator().next();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
