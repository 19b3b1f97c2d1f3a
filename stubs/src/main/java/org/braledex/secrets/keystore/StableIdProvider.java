// Stand-in for the maker's secrets library: the hook that names the stable ID of a key store entry.
package org.braledex.secrets.keystore;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Optional;

import org.braledex.secrets.Purpose;

/**
 * Gives the stable ID of a key store entry used for a purpose.
 */
@FunctionalInterface
public interface StableIdProvider {

    /**
     * Returns the stable ID of the entry.
     *
     * @param purpose the purpose the entry is used for
     * @param alias the alias of the entry
     * @param keyStore the loaded key store
     * @return the stable ID, or empty to use the alias
     * @throws KeyStoreException when the entry cannot be read
     */
    Optional<String> getStableId(Purpose<?> purpose, String alias, KeyStore keyStore) throws KeyStoreException;
}
