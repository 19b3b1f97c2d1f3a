// Stand-in for the maker's secrets library: a source of secrets.
package org.braledex.secrets;

import java.util.stream.Stream;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A store that answers lookups of secrets by purpose; T is the supertype of every secret it holds.
 */
public interface SecretStore<T extends Secret> {

    Class<T> getStoredType();

    <S extends T> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose);

    <S extends T> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String stableId);

    <S extends T> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose);
}
