package org.braledex.openam.secrets;

import java.security.KeyStore;
import java.util.Optional;

import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keystore.StableIdProvider;

/**
 * Gives the keys of a key store secret store the IDs of a {@link KeyStoreKeyIdProvider}.
 */
@EvolvingAll
public class KeyStoreStableIdProvider implements StableIdProvider {

    private final KeyStoreKeyIdProvider keyIdProvider;

    /**
     * Constructs the stable ID provider.
     *
     * @param keyIdProvider provides the key IDs.
     */
    public KeyStoreStableIdProvider(KeyStoreKeyIdProvider keyIdProvider) {
        this.keyIdProvider = keyIdProvider;
    }

    @Override
    public Optional<String> getStableId(Purpose<?> purpose, String alias, KeyStore keyStore) {
        return keyIdProvider.getKeyId(purpose.getLabel(), alias, keyStore);
    }
}
