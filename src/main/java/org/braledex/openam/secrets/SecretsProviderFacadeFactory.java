package org.braledex.openam.secrets;

import com.google.inject.assistedinject.Assisted;

import org.braledex.secrets.SecretsProvider;

/**
 * A factory for {@link SecretsProviderFacade}.
 */
public interface SecretsProviderFacadeFactory {

    /**
     * Returns a new instance of {@link SecretsProviderFacade} for global stores.
     *
     * @param globalSecretsProvider {@link SecretsProvider} containing global stores.
     * @return new {@link SecretsProviderFacade} instance configured for global secret stores.
     */
    SecretsProviderFacade createGlobal(SecretsProvider globalSecretsProvider);

    /**
     * Returns a new instance of {@link SecretsProviderFacade} for global and realm stores.
     *
     * @param globalSecretsProvider {@link SecretsProvider} containing global stores.
     * @param realmSecretsProvider {@link SecretsProvider} containing realm stores.
     * @return new {@link SecretsProviderFacade} instance configured for global and realm secret stores.
     */
    SecretsProviderFacade createRealm(@Assisted("globalSecretsProvider") SecretsProvider globalSecretsProvider,
                                      @Assisted("realmSecretsProvider") SecretsProvider realmSecretsProvider);
}
