package org.braledex.openam.secrets;

import org.braledex.openam.annotations.EvolvingAll;

/**
 * The configuration of a secret store, as held in the service registry. Secret store types are registered with
 * {@link Secrets#registerSecretStore(Class)}.
 */
@EvolvingAll
public interface BaseSecretStoreProvider {

    /**
     * The ID of the configured store.
     *
     * @return the store ID.
     */
    String id();
}
