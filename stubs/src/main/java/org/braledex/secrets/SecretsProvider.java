// Stand-in for the maker's secrets library: looks secrets up in an ordered list of stores.
package org.braledex.secrets;

import java.time.Clock;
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
 * Answers lookups of secrets by asking, in order, its stores that can hold the purpose's type, passing over expired
 * secrets.
 */
public class SecretsProvider {

    private final Clock clock;
    private volatile List<SecretStore<?>> stores = List.of();

    public SecretsProvider() {
        this(Clock.systemUTC());
    }

    public SecretsProvider(Clock clock) {
        this.clock = Objects.requireNonNull(clock);
    }

    public SecretsProvider setDefaultStores(SecretStore<?> first, SecretStore<?>... rest) {
        stores = Stream.concat(Stream.of(Objects.requireNonNull(first)), Stream.of(rest))
                .collect(Collectors.toUnmodifiableList());
        return this;
    }

    public <S extends Secret> Promise<S, NoSuchSecretException> getActiveSecret(Purpose<S> purpose) {
        return firstFound(purpose, null);
    }

    public <S extends Secret> Promise<S, NoSuchSecretException> getNamedSecret(Purpose<S> purpose, String stableId) {
        return firstFound(purpose, Objects.requireNonNull(stableId));
    }

    public <S extends Secret> Promise<Stream<S>, NeverThrowsException> getValidSecrets(Purpose<S> purpose) {
        List<S> secrets = storesFor(purpose)
                .flatMap(store -> store.getValid(purpose).getOrThrowIfInterrupted())
                .filter(secret -> !secret.isExpired(clock))
                .collect(Collectors.toList());
        return Promises.newResultPromise(secrets.stream());
    }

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
