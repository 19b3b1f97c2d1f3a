// Stand-in for the host server's string helpers.
package org.braledex.openam.utils;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Whether the text is null or empty.
     *
     * @param text the text
     * @return true when null or empty
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Whether the text has at least one character.
     *
     * @param text the text
     * @return true when neither null nor empty
     */
    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * Whether the text is null or only white space.
     *
     * @param text the text
     * @return true when null, empty or white space
     */
    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
