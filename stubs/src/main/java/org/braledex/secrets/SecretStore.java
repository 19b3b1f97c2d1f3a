// Stand-in for the maker's secrets library: a source of secrets.
package org.braledex.secrets;

import java.util.stream.Stream;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A store that answers lookups of secrets by purpose.
 *
 * @param <T> the supertype of every secret the store holds
 */
public interface SecretStore<T extends Secret> {

    /**
     * Returns the supertype of every secret the store holds.
     *
     * @return the stored type
     */
    Class<T> getStoredType();

    /**
     * Returns the active secret of the purpose.
     *
     * @param purpose the purpose
     * @param <S> the secret type
     * @return the secret, or NoSuchSecretException
     */
    <S extends T> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose);

    /**
     * Returns the secret of the purpose with the stable ID.
     *
     * @param purpose the purpose
     * @param stableId the stable ID
     * @param <S> the secret type
     * @return the secret, or NoSuchSecretException
     */
    <S extends T> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String stableId);

    /**
     * Returns every valid secret of the purpose.
     *
     * @param purpose the purpose
     * @param <S> the secret type
     * @return the secrets, possibly none
     */
    <S extends T> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose);

    /**
     * Drops what the store has cached; a store that caches nothing has nothing to drop.
     */
    default void refresh() {
        // Nothing is cached by default.
    }

    /**
     * Makes another secret the active one.
     *
     * @param purpose the purpose
     * @param newActiveSecretId the stable ID of the new active secret
     */
    default void rotate(Purpose<? extends T> purpose, String newActiveSecretId) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not rotate secrets");
    }

    /**
     * Retires a secret of the purpose.
     *
     * @param purpose the purpose
     * @param secretIdToRetire the stable ID of the secret
     */
    default void retire(Purpose<? extends T> purpose, String secretIdToRetire) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not retire secrets");
    }

    /**
     * Revokes a secret.
     *
     * @param secretId the stable ID of the secret
     */
    default void revoke(String secretId) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not revoke secrets");
    }
}
