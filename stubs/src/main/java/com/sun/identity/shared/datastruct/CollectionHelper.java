// Stand-in for the host server's helper over configuration attribute maps.
package com.sun.identity.shared.datastruct;

import java.util.Map;
import java.util.Set;

/**
 * Reads configuration attribute maps: the first value of an attribute, or null when it has none.
 */
public final class CollectionHelper {

    private CollectionHelper() {
    }

    public static String getMapAttr(Map<String, Set<String>> map, String key) {
        Set<String> values = map == null ? null : map.get(key);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }
}
