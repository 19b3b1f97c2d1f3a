// Stand-in for the host server's string helpers.
package org.braledex.openam.utils;

/**
 * String helpers, taking null as empty; blank is empty or only white space.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
