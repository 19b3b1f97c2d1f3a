// Stand-in for the host server's collection helpers.
package org.braledex.openam.utils;

import java.util.Collection;

/**
 * Collection helpers.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Returns the first item in iteration order.
     *
     * @param collection the collection, possibly null
     * @param <T> the item type
     * @return the first item, or null when the collection is null or empty
     */
    public static <T> T getFirstItem(Collection<T> collection) {
        return isEmpty(collection) ? null : collection.iterator().next();
    }

    /**
     * Whether the collection is null or empty.
     *
     * @param collection the collection, possibly null
     * @return true when null or empty
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
