package org.braledex.openam.secrets.config;

import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.secrets.LockedSecretStoreProvider;
import org.braledex.openam.secrets.SecretException;
import org.braledex.openam.secrets.SecretStoreContext;
import org.braledex.openam.secrets.SecretStoreWithMappings;
import org.braledex.openam.secrets.SecretsReferenceProvider;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.secrets.keystore.KeyStoreSecretStore;

/**
 * A secret store backed by a key store, whose keys are mapped to secret IDs by its purpose mappings.
 */
public interface KeyStoreBasedSecretStoreProvider extends LockedSecretStoreProvider, SecretStoreWithMappings {

    @Override
    @SubConfig(validator = PurposeMappingValidator.class)
    Multiple<PurposeMapping> mappings();

    /**
     * Creates the key store secret store, with its passwords resolved through the reference provider.
     *
     * @param secretsReferenceProvider resolves the secrets that unlock the store.
     * @return the key store secret store, without mappings.
     * @throws SecretException if the store cannot be created.
     */
    KeyStoreSecretStore createStore(SecretsReferenceProvider secretsReferenceProvider) throws SecretException;

    /**
     * Creates the store and hands it the configured mappings.
     */
    @Override
    default KeyStoreSecretStore getStore(SecretStoreContext context,
            SecretsReferenceProvider secretsReferenceProvider) throws SecretException {
        KeyStoreSecretStore store = createStore(secretsReferenceProvider);
        store.setMappings(aliasesBySecretId());
        return store;
    }
}
