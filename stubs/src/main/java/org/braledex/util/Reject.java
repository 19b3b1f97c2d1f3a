// Stand-in for the maker's utility library: argument and state checks that throw.
package org.braledex.util;

/**
 * Checks of arguments and state that throw when the check fails.
 */
public final class Reject {

    private Reject() {
    }

    public static void ifFalse(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("Expected condition was false");
        }
    }

    public static void ifTrue(boolean condition) {
        if (condition) {
            throw new IllegalArgumentException("Unexpected condition was true");
        }
    }

    public static void rejectStateIfTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalStateException(message);
        }
    }
}
