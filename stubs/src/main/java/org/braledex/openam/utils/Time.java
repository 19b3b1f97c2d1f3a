// Stand-in for the host server's clock.
package org.braledex.openam.utils;

import java.time.Clock;

/**
 * The host server's clock.
 */
public final class Time {

    private Time() {
    }

    /**
     * Returns the clock.
     *
     * @return the system clock in UTC
     */
    public static Clock getClock() {
        return Clock.systemUTC();
    }
}
