// Stand-in for the maker's utility library: string checks.
package org.braledex.util;

/**
 * Checks on strings.
 */
public final class Strings {

    private Strings() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
