// Stand-in for the maker's secrets library: a handle on the active secret of a purpose, looked up when used.
package org.braledex.secrets;

import java.time.Clock;
import java.util.Objects;

/**
 * Refers to the active secret of a purpose, asking the provider on each use, or to a constant secret. A secret that
 * has expired is not handed out.
 */
public class SecretReference<T extends Secret> {

    private final SecretsProvider provider;
    private final Purpose<T> purpose;
    private final Clock clock;
    private final T constant;

    public SecretReference(SecretsProvider provider, Purpose<T> purpose, Clock clock) {
        this.provider = Objects.requireNonNull(provider);
        this.purpose = Objects.requireNonNull(purpose);
        this.clock = Objects.requireNonNull(clock);
        this.constant = null;
    }

    private SecretReference(T constant) {
        this.provider = null;
        this.purpose = null;
        this.clock = Clock.systemUTC();
        this.constant = Objects.requireNonNull(constant);
    }

    public static <T extends Secret> SecretReference<T> constant(T secret) {
        return new SecretReference<>(secret);
    }

    public T get() throws NoSuchSecretException {
        T secret = constant != null ? constant : provider.getActiveSecret(purpose).getOrThrow();
        if (secret.isExpired(clock)) {
            throw new NoSuchSecretException("The secret " + secret.getStableId() + " of " + this + " has expired");
        }
        return secret;
    }

    @Override
    public String toString() {
        return constant != null ? "SecretReference{constant}" : "SecretReference{" + purpose + "}";
    }
}
