// Stand-in for the maker's utility library: a length of time in a unit.
package org.braledex.util.time;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A length of time given as a number, not negative, of a {@link TimeUnit}.
 */
public final class Duration {

    private final long value;
    private final TimeUnit unit;

    private Duration(long value, TimeUnit unit) {
        this.unit = Objects.requireNonNull(unit);
        if (value < 0) {
            throw new IllegalArgumentException("A duration cannot be negative: " + value);
        }
        this.value = value;
    }

    public static Duration duration(long value, TimeUnit unit) {
        return new Duration(value, unit);
    }

    public long to(TimeUnit target) {
        return target.convert(value, unit);
    }
}
