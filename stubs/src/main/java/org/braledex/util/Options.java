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

    public static Options defaultOptions() {
        return new Options();
    }

    public <T> T get(Option<T> option) {
        return values.containsKey(option) ? option.getType().cast(values.get(option)) : option.getDefaultValue();
    }

    public <T> Options set(Option<T> option, T value) {
        values.put(option, option.getType().cast(value));
        return this;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
