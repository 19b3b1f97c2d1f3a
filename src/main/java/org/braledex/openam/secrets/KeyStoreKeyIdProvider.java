package org.braledex.openam.secrets;

import java.security.KeyStore;
import java.util.Optional;

import org.braledex.openam.annotations.EvolvingAll;

/**
 * Provides the IDs of the keys that key store based secret stores hand out. A different implementation can be
 * named by the {@code org.braledex.openam.secrets.keystore.keyid.provider} system property.
 */
@EvolvingAll
public interface KeyStoreKeyIdProvider {

    /**
     * Returns the ID of the key under the alias, when used for the secret ID.
     *
     * @param secretId the secret ID (purpose label) the key is used for.
     * @param alias the alias of the key in the key store.
     * @param keyStore the key store.
     * @return the key ID, or empty to let the store use its own.
     */
    Optional<String> getKeyId(String secretId, String alias, KeyStore keyStore);
}
