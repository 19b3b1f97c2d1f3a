// Stand-in for the maker's secrets library: the base type of every secret.
package org.braledex.secrets;

import java.time.Clock;
import java.time.Instant;

/**
 * A secret with a stable ID (naming it across loads) and an expiry time, or null when it does not expire.
 */
public abstract class Secret {

    private final String stableId;
    private final Instant expiryTime;

    protected Secret(String stableId, Instant expiryTime) {
        this.stableId = stableId;
        this.expiryTime = expiryTime;
    }

    public String getStableId() {
        return stableId;
    }

    public boolean isExpired(Clock clock) {
        return expiryTime != null && !clock.instant().isBefore(expiryTime);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{stableId=" + stableId + "}";
    }
}
