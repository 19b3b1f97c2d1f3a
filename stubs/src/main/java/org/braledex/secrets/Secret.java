// Stand-in for the maker's secrets library: the base type of every secret.
package org.braledex.secrets;

import java.time.Clock;
import java.time.Instant;
import java.util.Optional;

/**
 * A secret with a stable ID and an optional expiry time.
 */
public abstract class Secret {

    private final String stableId;
    private final Instant expiryTime;

    /**
     * Creates a secret.
     *
     * @param stableId the ID that names this secret across loads
     * @param expiryTime when the secret expires, or null when it does not
     */
    protected Secret(String stableId, Instant expiryTime) {
        this.stableId = stableId;
        this.expiryTime = expiryTime;
    }

    /**
     * Returns the stable ID.
     *
     * @return the stable ID
     */
    public String getStableId() {
        return stableId;
    }

    /**
     * Returns the expiry time, if any.
     *
     * @return the expiry time
     */
    public Optional<Instant> getExpiryTime() {
        return Optional.ofNullable(expiryTime);
    }

    /**
     * Whether the secret has expired by the clock's time.
     *
     * @param clock the clock
     * @return true when expired
     */
    public boolean isExpired(Clock clock) {
        return expiryTime != null && !clock.instant().isBefore(expiryTime);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{stableId=" + stableId + "}";
    }
}
