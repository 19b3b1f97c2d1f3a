// Stand-in for the maker's secrets library: the hook that names the stable ID of a key store entry.
package org.braledex.secrets.keystore;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Optional;

import org.braledex.secrets.Purpose;

/**
 * Gives the stable ID of a key store entry used for a purpose, or empty to use the alias.
 */
@FunctionalInterface
public interface StableIdProvider {

    Optional<String> getStableId(Purpose<?> purpose, String alias, KeyStore keyStore) throws KeyStoreException;
}
