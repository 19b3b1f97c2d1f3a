package org.braledex.openam.secrets;

import com.google.inject.assistedinject.Assisted;

import org.braledex.secrets.SecretsProvider;

/**
 * A factory for {@link ActiveSecretsProviderFacade}.
 */
public interface ActiveSecretsProviderFacadeFactory {

    /**
     * Returns a new instance of {@link ActiveSecretsProviderFacade} for global stores.
     *
     * @param globalSecretsProvider {@link SecretsProvider} containing global stores.
     * @return new {@link ActiveSecretsProviderFacade} instance configured for global secret stores.
     */
    ActiveSecretsProviderFacade createGlobal(SecretsProvider globalSecretsProvider);

    /**
     * Returns a new instance of {@link ActiveSecretsProviderFacade} for global and realm stores.
     *
     * @param globalSecretsProvider {@link SecretsProvider} containing global stores.
     * @param realmSecretsProvider {@link SecretsProvider} containing realm stores.
     * @return new {@link ActiveSecretsProviderFacade} instance configured for global and realm secret stores.
     */
    ActiveSecretsProviderFacade createRealm(@Assisted("globalSecretsProvider") SecretsProvider globalSecretsProvider,
                                            @Assisted("realmSecretsProvider") SecretsProvider realmSecretsProvider);
}
