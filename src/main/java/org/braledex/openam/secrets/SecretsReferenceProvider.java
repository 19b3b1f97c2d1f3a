/*
 * Creates SecretReference objects over one fixed SecretsProvider, each stamped with the clock from
 * Time. The constructor accepts a null provider, and that only fails when a reference is
 * requested.
 */
package org.braledex.openam.secrets;

import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.openam.utils.Time;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;

/**
 * Provides {@link SecretReference}s backed by a {@link SecretsProvider}.
 */
@EvolvingAll
public class SecretsReferenceProvider {

    private final SecretsProvider secretsProvider;

    /**
     *  Constructs a SecretsReferenceProvider.
     *
     * @param secretsProvider implementing class can resolve secrets.
     *
     */
    public SecretsReferenceProvider(SecretsProvider secretsProvider) {
        this.secretsProvider = secretsProvider;
    }

    /**
     * Derives a SecretReference for the given purpose, using the underlying provided backing onto secrets.
     *
     * @param purpose Purpose for which we want a reference to a secret.
     * @param <T> type of secret. See {@link SecretReference} for further details.
     *
     * @return SecretReference for the given purpose.
     */
    public <T extends Secret> SecretReference<T> get(Purpose<T> purpose) throws UnavailableSecretReferenceException {

        // Reports missing stores as a checked UnavailableSecretReferenceException that names the
        // purpose's label.
        if (secretsProvider == null) {
            throw new UnavailableSecretReferenceException("Trying to get a secret reference for purpose "
                    + purpose.getLabel() + ", but no secret stores are available to resolve from");
        }

        // Each call returns a new reference, and the provider is consulted only when the reference
        // is used.
        return new SecretReference<>(secretsProvider, purpose, Time.getClock());

    }

}
