// Stand-in for the maker's utility library: argument and state checks that throw.
package org.braledex.util;

/**
 * Checks of arguments and state that throw when the check fails.
 */
public final class Reject {

    private Reject() {
    }

    /**
     * Throws when the condition is false.
     *
     * @param condition the condition that must hold
     * @throws IllegalArgumentException when the condition is false
     */
    public static void ifFalse(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("Expected condition was false");
        }
    }

    /**
     * Throws when the condition is true.
     *
     * @param condition the condition that must not hold
     * @throws IllegalArgumentException when the condition is true
     */
    public static void ifTrue(boolean condition) {
        if (condition) {
            throw new IllegalArgumentException("Unexpected condition was true");
        }
    }

    /**
     * Throws when the condition is true, for a wrong state rather than a wrong argument.
     *
     * @param condition the condition that must not hold
     * @param message the message of the exception
     * @throws IllegalStateException when the condition is true
     */
    public static void rejectStateIfTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalStateException(message);
        }
    }
}
