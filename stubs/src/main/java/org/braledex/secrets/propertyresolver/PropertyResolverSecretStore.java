// Stand-in for the maker's secrets library: a secret store over a property resolver, one secret per property.
package org.braledex.secrets.propertyresolver;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Optional;
import java.util.stream.Stream;

import org.braledex.config.resolvers.PropertyResolver;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretStore;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Serves, for each purpose, the one secret decoded from the property named by its label. Unless the format gives
 * one, its stable ID is a SHA-256 digest of the property name and value.
 */
public class PropertyResolverSecretStore implements SecretStore<Secret> {

    private final PropertyResolver resolver;
    private final SecretPropertyFormat format;

    public PropertyResolverSecretStore(PropertyResolver resolver, SecretPropertyFormat format) {
        this.resolver = resolver;
        this.format = format;
    }

    @Override
    public Class<Secret> getStoredType() {
        return Secret.class;
    }

    @Override
    public <S extends Secret> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose) {
        try {
            return Promises.newResultPromise(read(purpose));
        } catch (NoSuchSecretException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    @Override
    public <S extends Secret> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String stableId) {
        try {
            S secret = read(purpose);
            if (!secret.getStableId().equals(stableId)) {
                throw new NoSuchSecretException("The secret of " + purpose + " does not have the stable ID "
                        + stableId);
            }
            return Promises.newResultPromise(secret);
        } catch (NoSuchSecretException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    @Override
    public <S extends Secret> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose) {
        return getActive(purpose).then(Stream::of).thenCatchAsync(e -> Promises.newResultPromise(Stream.empty()));
    }

    private <S extends Secret> S read(Purpose<S> purpose) throws NoSuchSecretException {
        String name = purpose.getLabel();
        Optional<String> value;
        try {
            value = resolver.getProperty(name);
        } catch (UncheckedIOException e) {
            throw new NoSuchSecretException("Unable to read the property " + name, e.getCause());
        }
        if (value.isEmpty()) {
            throw new NoSuchSecretException("No property " + name + " for " + purpose);
        }
        SecretBuilder builder = format.decode(value.get());
        if (builder.getStableId() == null) {
            builder.stableId(digest(name, value.get()));
        }
        return builder.build(purpose);
    }

    private static String digest(String name, String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((name + '\0' + value).getBytes(UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing", e);
        }
    }
}
