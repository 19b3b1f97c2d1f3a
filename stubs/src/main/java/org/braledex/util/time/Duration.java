// Stand-in for the maker's utility library: a length of time in a unit.
package org.braledex.util.time;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A length of time given as a number of a {@link TimeUnit}, not negative. Two durations are equal when they are the
 * same length, whatever their units.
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

    /** The length in another unit, rounded down (and capped at {@code Long.MAX_VALUE}). */
    public long to(TimeUnit target) {
        return target.convert(value, unit);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Duration && ((Duration) o).to(TimeUnit.NANOSECONDS) == to(TimeUnit.NANOSECONDS);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(to(TimeUnit.NANOSECONDS));
    }

    @Override
    public String toString() {
        return value + " " + unit.name().toLowerCase(Locale.ROOT);
    }
}
