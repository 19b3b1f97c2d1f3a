// Stand-in for the host server's clock.
package org.braledex.openam.utils;

import java.time.Clock;

/**
 * The host server's clock: the system clock in UTC.
 */
public final class Time {

    private Time() {
    }

    public static Clock getClock() {
        return Clock.systemUTC();
    }
}
