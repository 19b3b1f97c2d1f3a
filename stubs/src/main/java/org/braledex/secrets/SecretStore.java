// Stand-in for the maker's secrets library: a source of secrets.
package org.braledex.secrets;

import java.util.stream.Stream;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A store that answers lookups of secrets by purpose: the active secret, the one with a stable ID, or all the valid
 * ones. Lookups that find nothing fail with NoSuchSecretException.
 *
 * @param <T> the supertype of every secret the store holds
 */
public interface SecretStore<T extends Secret> {

    Class<T> getStoredType();

    <S extends T> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose);

    <S extends T> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String stableId);

    <S extends T> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose);

    /** Drops what the store has cached; a store that caches nothing has nothing to drop. */
    default void refresh() {
        // Nothing is cached by default.
    }
}
