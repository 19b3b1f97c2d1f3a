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
 * A store of the crypto keys of one Google KMS key ring: each purpose is mapped to a crypto key, whose key file (see
 * {@link GoogleKmsProvider}) must exist.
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
        // The credentials are checked for null and then ignored, since this stub sends no request
        // to Google KMS, where they would authenticate the calls.
        Objects.requireNonNull(builder.credentials, "credentials");
        this.clock = Objects.requireNonNull(builder.clock, "clock");
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Class<CryptoKey> getStoredType() {
        return CryptoKey.class;
    }

    @Override
    public <S extends CryptoKey> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose) {
        try {
            String keyName = cryptoKeyMapping.apply(purpose);
            if (keyName == null) {
                throw new NoSuchSecretException("No crypto key is mapped for " + purpose);
            }
            GoogleKmsProvider.KeyHandle handle =
                    new GoogleKmsProvider.KeyHandle(CryptoKeyName.of(project, location, keyRing, keyName));
            // Whether the crypto key exists is judged only by the local key file, not by asking
            // Google KMS.
            if (!Files.isRegularFile(handle.keyFile())) {
                throw new NoSuchSecretException("No crypto key " + handle.getName());
            }
            return Promises.newResultPromise(new SecretBuilder().secretKey(handle).stableId(handle.getName())
                    .build(purpose));
        } catch (NoSuchSecretException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    @Override
    public <S extends CryptoKey> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String stableId) {
        try {
            S key = getActive(purpose).getOrThrow();
            if (!key.getStableId().equals(stableId)) {
                throw new NoSuchSecretException("No crypto key with stable ID " + stableId + " for " + purpose);
            }
            return Promises.newResultPromise(key);
        } catch (NoSuchSecretException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    @Override
    public <S extends CryptoKey> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose) {
        return getActive(purpose)
                .then(key -> key.isExpired(clock) ? Stream.<S>empty() : Stream.of(key))
                .thenCatchAsync(e -> Promises.newResultPromise(Stream.empty()));
    }

    /** Builds a {@link GoogleKmsSecretStore}. */
    public static final class Builder {

        private String project;
        private String location;
        private String keyRing;
        private Function<Purpose<?>, String> cryptoKeyMapping;
        private GoogleCredentials credentials;
        private Clock clock;

        private Builder() {
        }

        public Builder keyRing(String project, String location, String keyRing) {
            this.project = project;
            this.location = location;
            this.keyRing = keyRing;
            return this;
        }

        public Builder cryptoKeyMapping(Function<Purpose<?>, String> cryptoKeyMapping) {
            this.cryptoKeyMapping = cryptoKeyMapping;
            return this;
        }

        public Builder credentials(GoogleCredentials credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder clock(Clock clock) {
            this.clock = clock;
            return this;
        }

        public GoogleKmsSecretStore build() {
            return new GoogleKmsSecretStore(this);
        }
    }
}
