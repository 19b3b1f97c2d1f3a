package org.braledex.openam.secrets.config;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.secrets.LockedSecretStoreProvider;
import org.braledex.openam.secrets.SecretException;
import org.braledex.openam.secrets.SecretInitialisationException;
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
        Map<String, List<String>> aliasesBySecretId = new LinkedHashMap<>();
        try {
            Multiple<PurposeMapping> mappings = mappings();
            for (String mappingId : mappings.idSet()) {
                PurposeMapping mapping = mappings.get(mappingId);
                aliasesBySecretId.put(mapping.secretId(), mapping.aliases());
            }
        } catch (SMSException | SSOException e) {
            throw new SecretInitialisationException("Unable to read the mappings of secret store " + id(), e);
        }
        store.setMappings(aliasesBySecretId);
        return store;
    }
}
