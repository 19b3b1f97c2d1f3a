package org.braledex.openam.secrets;

import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;

/**
 * A SimpleSecretStoreProvider can produce a <code>SecretStore</code> using only its properties and a
 * <code>SecretStoreContext</code> (which allows access to some useful utility and contextual
 * information).
 */
@EvolvingAll
public interface SimpleSecretStoreProvider extends BaseSecretStoreProvider {

    /**
     * Get the secret store represented by the config data.
     *
     * @param context 	Provides utility and contextual information.
     * @return secret store the secret store.
     * @throws SecretException If there is a problem preparing the secret store.
     */
    SecretStore<? extends Secret> getStore(SecretStoreContext context) throws SecretException;
}
