// Stand-in for the maker's utility library: a set of option values, each falling back to the option's default.
package org.braledex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values for {@link Option}s; an option that is not set has its default.
 */
public final class Options {

    private final Map<Option<?>, Object> values = new LinkedHashMap<>();

    private Options() {
    }

    /**
     * Returns a new set in which every option has its default.
     *
     * @return the options
     */
    public static Options defaultOptions() {
        return new Options();
    }

    /**
     * Returns the option's value.
     *
     * @param option the option
     * @param <T> the value type
     * @return the value set, or the default
     */
    public <T> T get(Option<T> option) {
        return values.containsKey(option) ? option.getType().cast(values.get(option)) : option.getDefaultValue();
    }

    /**
     * Sets the option's value.
     *
     * @param option the option
     * @param value the value
     * @param <T> the value type
     * @return this set
     */
    public <T> Options set(Option<T> option, T value) {
        values.put(option, option.getType().cast(value));
        return this;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
