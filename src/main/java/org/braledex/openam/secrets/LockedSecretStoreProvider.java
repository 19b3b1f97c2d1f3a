package org.braledex.openam.secrets;

import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;

/**
 * A LockedSecretStoreProvider needs secrets from other stores, such as a password, to produce its
 * <code>SecretStore</code>; those secrets are resolved through the given <code>SecretsReferenceProvider</code>.
 */
@EvolvingAll
public interface LockedSecretStoreProvider extends BaseSecretStoreProvider {

    /**
     * Get the secret store represented by the config data.
     *
     * @param context Provides utility and contextual information.
     * @param secretsReferenceProvider Resolves the secrets that unlock the store.
     * @return secret store the secret store.
     * @throws SecretException If there is a problem preparing the secret store.
     */
    SecretStore<? extends Secret> getStore(SecretStoreContext context,
            SecretsReferenceProvider secretsReferenceProvider) throws SecretException;
}
