// Stand-in for the maker's secrets library: a secret store over a java.security.KeyStore, reloaded when its lease ends.
package org.braledex.secrets.keystore;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Serves the keys of a {@link KeyStore}, whose aliases are mapped to purpose labels; the first alias is the active
 * key. The key store is loaded with the passwords resolved anew whenever the lease has ended.
 */
public class KeyStoreSecretStore implements SecretStore<CryptoKey> {

    public static final Option<Duration> LEASE_EXPIRY_DURATION = Option.of(Duration.class, Duration.ofMinutes(5));

    private final Function<char[], KeyStore> loader;
    private final SecretReference<GenericSecret> storePassword;
    private final SecretReference<GenericSecret> entryPassword;
    private final Duration lease;
    private final StableIdProvider stableIdProvider;
    private final Clock clock = Clock.systemUTC();
    private volatile Map<String, List<String>> mappings = Map.of();
    private Loaded loaded;

    private record Loaded(KeyStore keyStore, char[] entryPassword, Instant leaseEnd) {
    }

    public KeyStoreSecretStore(Function<char[], KeyStore> loader, SecretReference<GenericSecret> storePassword,
            SecretReference<GenericSecret> entryPassword, Options options, StableIdProvider stableIdProvider) {
        this.loader = Objects.requireNonNull(loader);
        this.storePassword = Objects.requireNonNull(storePassword);
        this.entryPassword = Objects.requireNonNull(entryPassword);
        this.lease = options.get(LEASE_EXPIRY_DURATION);
        this.stableIdProvider = Objects.requireNonNull(stableIdProvider);
        try {
            loaded = load();
        } catch (NoSuchSecretException e) {
            throw new IllegalStateException("Unable to resolve the key store passwords: " + e.getMessage(), e);
        }
    }

    public void setMappings(Map<String, List<String>> aliasesBySecretId) {
        mappings = aliasesBySecretId.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> List.copyOf(entry.getValue())));
    }

    @Override
    public Class<CryptoKey> getStoredType() {
        return CryptoKey.class;
    }

    @Override
    public <S extends CryptoKey> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose) {
        try {
            return Promises.newResultPromise(secret(purpose, aliases(purpose).get(0), current()));
        } catch (NoSuchSecretException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    @Override
    public <S extends CryptoKey> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String stableId) {
        try {
            Loaded store = current();
            for (String alias : aliases(purpose)) {
                if (store.keyStore.containsAlias(alias) && stableId.equals(stableId(purpose, alias, store))) {
                    return Promises.newResultPromise(secret(purpose, alias, store));
                }
            }
            return Promises.newExceptionPromise(new NoSuchSecretException("No key with stable ID " + stableId
                    + " is mapped to " + purpose));
        } catch (NoSuchSecretException e) {
            return Promises.newExceptionPromise(e);
        } catch (GeneralSecurityException e) {
            return Promises.newExceptionPromise(new NoSuchSecretException("Unable to read the key store", e));
        }
    }

    @Override
    public <S extends CryptoKey> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose) {
        List<S> secrets = new ArrayList<>();
        try {
            Loaded store = current();
            for (String alias : aliases(purpose)) {
                try {
                    secrets.add(secret(purpose, alias, store));
                } catch (NoSuchSecretException e) {
                    // A mapped alias that is missing or unreadable is not a valid secret.
                }
            }
        } catch (NoSuchSecretException e) {
            // No mapping, or no key store: no valid secrets.
        }
        return Promises.newResultPromise(secrets.stream());
    }

    private List<String> aliases(Purpose<?> purpose) throws NoSuchSecretException {
        List<String> aliases = mappings.get(purpose.getLabel());
        if (aliases == null || aliases.isEmpty()) {
            throw new NoSuchSecretException("No key alias is mapped to " + purpose);
        }
        return aliases;
    }

    private synchronized Loaded current() throws NoSuchSecretException {
        if (!clock.instant().isBefore(loaded.leaseEnd)) {
            try {
                loaded = load();
            } catch (RuntimeException e) {
                throw new NoSuchSecretException("Unable to load the key store: " + e.getMessage(), e);
            }
        }
        return loaded;
    }

    private Loaded load() throws NoSuchSecretException {
        char[] password = storePassword.get().revealAsUtf8();
        try {
            KeyStore keyStore = Objects.requireNonNull(loader.apply(password), "The loader gave no key store");
            return new Loaded(keyStore, entryPassword.get().revealAsUtf8(), clock.instant().plus(lease));
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    private String stableId(Purpose<?> purpose, String alias, Loaded store) throws GeneralSecurityException {
        return stableIdProvider.getStableId(purpose, alias, store.keyStore).orElse(alias);
    }

    private <S extends CryptoKey> S secret(Purpose<S> purpose, String alias, Loaded store)
            throws NoSuchSecretException {
        try {
            if (!store.keyStore.containsAlias(alias)) {
                throw new NoSuchSecretException("The key store has no entry " + alias + " for " + purpose);
            }
            Key key = store.keyStore.isKeyEntry(alias) ? store.keyStore.getKey(alias, store.entryPassword) : null;
            SecretBuilder builder = new SecretBuilder().secretKey(key).stableId(stableId(purpose, alias, store));
            if (store.keyStore.getCertificate(alias) instanceof X509Certificate certificate) {
                builder.certificate(certificate);
            }
            return builder.build(purpose);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new NoSuchSecretException("Unable to read the entry " + alias + " for " + purpose, e);
        }
    }
}
