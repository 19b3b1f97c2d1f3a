// Stand-in for the maker's utility library: string checks.
package org.braledex.util;

/**
 * Checks on strings.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * Whether the string is null or has no characters.
     *
     * @param s the string
     * @return true when null or empty
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Whether the string is null or holds only white space.
     *
     * @param s the string
     * @return true when null, empty or white space
     */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
