// Stand-in for the maker's Google KMS library: a store of Google KMS crypto keys, kept as local key files.
package org.braledex.secrets.gcpkms;

import java.nio.file.Files;
import java.time.Clock;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.kms.v1.CryptoKeyName;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * A store of the crypto keys of one Google KMS key ring. Each purpose is mapped to a crypto key name; its secret is a
 * {@link CryptoKey} over a {@link GoogleKmsProvider.KeyHandle} naming the crypto key, whose stable ID is the crypto
 * key's resource name. The key exists when its key file does (see {@link GoogleKmsProvider} for where and what it
 * is); the material never leaves the file, and {@link GoogleKmsProvider}'s cipher uses it.
 */
public final class GoogleKmsSecretStore implements SecretStore<CryptoKey> {

    private final String project;
    private final String location;
    private final String keyRing;
    private final Function<Purpose<?>, String> cryptoKeyMapping;
    private final Clock clock;

    private GoogleKmsSecretStore(Builder builder) {
        this.project = Objects.requireNonNull(builder.project, "keyRing");
        this.location = Objects.requireNonNull(builder.location, "keyRing");
        this.keyRing = Objects.requireNonNull(builder.keyRing, "keyRing");
        this.cryptoKeyMapping = Objects.requireNonNull(builder.cryptoKeyMapping, "cryptoKeyMapping");
        Objects.requireNonNull(builder.credentials, "credentials");
        this.clock = Objects.requireNonNull(builder.clock, "clock");
    }

    /**
     * Returns a builder of a store.
     *
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Class<CryptoKey> getStoredType() {
        return CryptoKey.class;
    }

    /**
     * Returns the key of the crypto key that the purpose is mapped to; fails when the purpose is not mapped or the
     * crypto key has no key file.
     *
     * @param purpose the purpose
     * @param <S> the secret type
     * @return the key, or NoSuchSecretException
     */
    @Override
    public <S extends CryptoKey> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose) {
        String keyName = cryptoKeyMapping.apply(purpose);
        if (keyName == null) {
            return Promises.newExceptionPromise(new NoSuchSecretException("No crypto key is mapped for " + purpose));
        }
        GoogleKmsProvider.KeyHandle handle =
                new GoogleKmsProvider.KeyHandle(CryptoKeyName.of(project, location, keyRing, keyName));
        if (!Files.isRegularFile(handle.keyFile())) {
            return Promises.newExceptionPromise(new NoSuchSecretException("No crypto key " + handle.getName()));
        }
        try {
            return Promises.newResultPromise(new SecretBuilder().secretKey(handle).stableId(handle.getName())
                    .build(purpose));
        } catch (NoSuchSecretException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    /**
     * Returns the active key when its stable ID is the one asked for.
     *
     * @param purpose the purpose
     * @param stableId the stable ID
     * @param <S> the secret type
     * @return the key, or NoSuchSecretException
     */
    @Override
    public <S extends CryptoKey> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String stableId) {
        try {
            S key = getActive(purpose).getOrThrow();
            if (key.getStableId().equals(stableId)) {
                return Promises.newResultPromise(key);
            }
            return Promises.newExceptionPromise(
                    new NoSuchSecretException("No crypto key with stable ID " + stableId + " for " + purpose));
        } catch (NoSuchSecretException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    /**
     * Returns the active key when there is one and it has not expired by the store's clock.
     *
     * @param purpose the purpose
     * @param <S> the secret type
     * @return the keys, one at most
     */
    @Override
    public <S extends CryptoKey> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose) {
        try {
            S key = getActive(purpose).getOrThrow();
            return Promises.newResultPromise(key.isExpired(clock) ? Stream.empty() : Stream.of(key));
        } catch (NoSuchSecretException e) {
            return Promises.newResultPromise(Stream.empty());
        }
    }

    /**
     * Builds a {@link GoogleKmsSecretStore}; the key ring, mapping, credentials and clock must all be given.
     */
    public static final class Builder {

        private String project;
        private String location;
        private String keyRing;
        private Function<Purpose<?>, String> cryptoKeyMapping;
        private GoogleCredentials credentials;
        private Clock clock;

        private Builder() {
        }

        /**
         * Sets the key ring.
         *
         * @param project the Google Cloud project
         * @param location the location, such as {@code global}
         * @param keyRing the key ring
         * @return this builder
         */
        public Builder keyRing(String project, String location, String keyRing) {
            this.project = project;
            this.location = location;
            this.keyRing = keyRing;
            return this;
        }

        /**
         * Sets the mapping of purposes to crypto key names in the key ring; null means not mapped.
         *
         * @param cryptoKeyMapping the mapping
         * @return this builder
         */
        public Builder cryptoKeyMapping(Function<Purpose<?>, String> cryptoKeyMapping) {
            this.cryptoKeyMapping = cryptoKeyMapping;
            return this;
        }

        /**
         * Sets the credentials to reach Google KMS with.
         *
         * @param credentials the credentials
         * @return this builder
         */
        public Builder credentials(GoogleCredentials credentials) {
            this.credentials = credentials;
            return this;
        }

        /**
         * Sets the clock that decides whether keys have expired.
         *
         * @param clock the clock
         * @return this builder
         */
        public Builder clock(Clock clock) {
            this.clock = clock;
            return this;
        }

        /**
         * Builds the store.
         *
         * @return the store
         * @throws NullPointerException when something was not given
         */
        public GoogleKmsSecretStore build() {
            return new GoogleKmsSecretStore(this);
        }
    }
}
