package org.braledex.openam.secrets;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.util.stream.Stream;

import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretsProvider;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Facade for {@code SecretsProvider} that resolves secrets at realm level first and falls back to
 * global secrets, and whose valid secrets are only the active one.
 */
@EvolvingAll
public class ActiveSecretsProviderFacade extends SecretsProviderFacade {

    @AssistedInject
    ActiveSecretsProviderFacade(@Assisted SecretsProvider secretsProvider) {
        super(secretsProvider);
    }

    @AssistedInject
    ActiveSecretsProviderFacade(@Assisted("globalSecretsProvider") SecretsProvider globalSecretsProvider,
                                @Assisted("realmSecretsProvider") SecretsProvider realmSecretsProvider) {
        super(globalSecretsProvider, realmSecretsProvider);
    }

    /**
     * Returns the active secret of the purpose as the only valid secret, or no secret when there is no active one.
     *
     * @param purpose whose value states a secret with the purpose of "doing something".
     * @param <S> Implicit argument for the class of Secret the {@link Purpose} gives us.
     * @return A promise containing a stream of at most one secret.
     */
    @Override
    public <S extends Secret> Promise<Stream<S>, NeverThrowsException> getValidSecrets(Purpose<S> purpose) {
        return getActiveSecret(purpose)
                .then(Stream::of)
                .thenCatchAsync(e -> Promises.newResultPromise(Stream.empty()));
    }
}
