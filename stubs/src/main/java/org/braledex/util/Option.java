// Stand-in for the maker's utility library: a typed option with a default value.
package org.braledex.util;

/**
 * A typed option with a default; options are told apart by identity.
 */
public final class Option<T> {

    private final Class<T> type;
    private final T defaultValue;

    private Option(Class<T> type, T defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public static <T> Option<T> of(Class<T> type, T defaultValue) {
        return new Option<>(type, defaultValue);
    }

    public Class<T> getType() {
        return type;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
