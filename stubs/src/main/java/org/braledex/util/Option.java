// Stand-in for the maker's utility library: a typed option with a default value.
package org.braledex.util;

/**
 * A typed option with a default.
 *
 * @param <T> the value type
 */
public final class Option<T> {

    private final Class<T> type;
    private final T defaultValue;

    private Option(Class<T> type, T defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /**
     * Creates an option.
     *
     * @param type the value type
     * @param defaultValue the default
     * @param <T> the value type
     * @return the option
     */
    public static <T> Option<T> of(Class<T> type, T defaultValue) {
        return new Option<>(type, defaultValue);
    }

    /**
     * Returns the value type.
     *
     * @return the type
     */
    public Class<T> getType() {
        return type;
    }

    /**
     * Returns the default.
     *
     * @return the default
     */
    public T getDefaultValue() {
        return defaultValue;
    }
}
