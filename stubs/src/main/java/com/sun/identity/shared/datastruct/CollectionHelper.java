// Stand-in for the host server's helper over configuration attribute maps.
package com.sun.identity.shared.datastruct;

import java.util.Map;
import java.util.Set;

/**
 * Reads configuration attribute maps.
 */
public final class CollectionHelper {

    private CollectionHelper() {
    }

    /**
     * Returns the first value of an attribute.
     *
     * @param map the attributes, by name
     * @param key the attribute name
     * @return the first value, or null when the attribute is absent or has no value
     */
    public static String getMapAttr(Map<String, Set<String>> map, String key) {
        Set<String> values = map == null ? null : map.get(key);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }
}
