// Stand-in for the maker's secrets library: looks secrets up in an ordered list of stores.
package org.braledex.secrets;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.secrets.keys.CryptoKey;
import org.braledex.util.Options;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Answers lookups of secrets by asking its stores in order. Only the stores whose stored type can hold the purpose's
 * secret type are asked, and secrets that have expired by the provider's clock are passed over.
 */
public class SecretsProvider {

    private final Clock clock;
    private volatile List<SecretStore<?>> stores = List.of();

    /**
     * Creates a provider with no stores that reads the system clock.
     */
    public SecretsProvider() {
        this(Clock.systemUTC());
    }

    /**
     * Creates a provider with no stores.
     *
     * @param clock the clock that tells whether a secret has expired
     */
    public SecretsProvider(Clock clock) {
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Sets the stores, replacing any set before; they are asked in the order given.
     *
     * @param first the first store
     * @param rest the other stores
     * @return this provider
     */
    public SecretsProvider setDefaultStores(SecretStore<?> first, SecretStore<?>... rest) {
        List<SecretStore<?>> all = new ArrayList<>();
        all.add(Objects.requireNonNull(first));
        all.addAll(List.of(rest));
        stores = List.copyOf(all);
        return this;
    }

    /**
     * Returns the active secret of the purpose from the first store that has one that has not expired.
     *
     * @param purpose the purpose
     * @param <S> the secret type
     * @return the secret, or NoSuchSecretException naming the purpose
     */
    public <S extends Secret> Promise<S, NoSuchSecretException> getActiveSecret(Purpose<S> purpose) {
        return firstFound(purpose, null);
    }

    /**
     * Returns the secret of the purpose with the stable ID from the first store that has it.
     *
     * @param purpose the purpose
     * @param stableId the stable ID
     * @param <S> the secret type
     * @return the secret, or NoSuchSecretException naming the purpose
     */
    public <S extends Secret> Promise<S, NoSuchSecretException> getNamedSecret(Purpose<S> purpose, String stableId) {
        return firstFound(purpose, Objects.requireNonNull(stableId));
    }

    /**
     * Returns the valid secrets of the purpose from every store, in store order.
     *
     * @param purpose the purpose
     * @param <S> the secret type
     * @return the secrets, possibly none
     */
    public <S extends Secret> Promise<Stream<S>, NeverThrowsException> getValidSecrets(Purpose<S> purpose) {
        List<S> secrets = storesFor(purpose)
                .flatMap(store -> store.getValid(purpose).getOrThrowIfInterrupted())
                .filter(secret -> !secret.isExpired(clock))
                .collect(Collectors.toList());
        return Promises.newResultPromise(secrets.stream());
    }

    /**
     * Returns a trust manager that trusts the certificates of the purpose's valid secrets, read anew on each check.
     *
     * @param purpose the purpose of the trusted certificates
     * @param options settings of the trust manager; this stand-in has none to read
     * @return the trust manager
     */
    public SecretsTrustManager getTrustManager(Purpose<? extends CryptoKey> purpose, Options options) {
        return new SecretsTrustManager(this, purpose);
    }

    private <S extends Secret> Promise<S, NoSuchSecretException> firstFound(Purpose<S> purpose, String stableId) {
        NoSuchSecretException last = null;
        for (SecretStore<Secret> store : (Iterable<SecretStore<Secret>>) storesFor(purpose)::iterator) {
            try {
                S secret = (stableId == null ? store.getActive(purpose) : store.getNamed(purpose, stableId))
                        .getOrThrow();
                if (!secret.isExpired(clock)) {
                    return Promises.newResultPromise(secret);
                }
            } catch (NoSuchSecretException e) {
                last = e;
            }
        }
        String what = stableId == null ? "active secret" : "secret with stable ID " + stableId;
        return Promises.newExceptionPromise(new NoSuchSecretException("No " + what + " for purpose " + purpose, last));
    }

    @SuppressWarnings("unchecked")
    private Stream<SecretStore<Secret>> storesFor(Purpose<?> purpose) {
        return stores.stream()
                .filter(store -> store.getStoredType().isAssignableFrom(purpose.getSecretType()))
                .map(store -> (SecretStore<Secret>) store);
    }
}
