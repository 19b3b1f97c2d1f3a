/*
 * Wraps a realm-slot and a global-slot SecretsProvider and answers each lookup from the realm slot
 * first, falling back to the global slot when that lookup fails. With the one-argument
 * constructor, the given provider fills the realm slot and a new empty provider fills the global
 * slot, so a fallback then finds nothing. The DefaultingPurpose overloads add a second layer: they
 * try a per-instance custom purpose first and then the default purpose, each going through the
 * realm-then-global order. Valid-secret lookups merge both slots instead of choosing one.
 */
package org.braledex.openam.secrets;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.json.jose.jws.SigningManager;
import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openam.utils.Time;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.SecretsTrustManager;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.util.Options;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade for {@code SecretsProvider} that resolves secrets at realm level first and falls back to
 * global secrets.
 *
 */
@EvolvingAll
public class SecretsProviderFacade extends SecretsProvider {

    private final Logger logger = LoggerFactory.getLogger(SecretsProviderFacade.class);

    private final SecretsProvider globalSecretsProvider;

    /**
     * Consulted first for every lookup, and the only source of the trust manager.
     */
    private final SecretsProvider realmSecretsProvider;

    @AssistedInject
    SecretsProviderFacade(@Assisted SecretsProvider secretsProvider) {
        // The empty provider uses the clock from Time, so the global slot holds no stores.
        this(new SecretsProvider(Time.getClock()), secretsProvider);
    }

    @AssistedInject
    SecretsProviderFacade(@Assisted("globalSecretsProvider") SecretsProvider globalSecretsProvider,
                          @Assisted("realmSecretsProvider") SecretsProvider realmSecretsProvider) {
        this.globalSecretsProvider = globalSecretsProvider;
        this.realmSecretsProvider = realmSecretsProvider;
    }

    /**
     * Retrieve the active secret for instanceId, if it exists.
     * If such purpose is not found (i.e. there are no secrets associated with that purpose), then the
     * FR:AM default purpose is used instead.
     */
    public <S extends Secret> Promise<S, NoSuchSecretException> getActiveSecret(
            DefaultingPurpose<S> defaultingPurpose, String instanceId) {
        // Without an instance id, the custom purpose is skipped and only the default purpose is
        // looked up.
        if (StringUtils.isEmpty(instanceId)) {
            return getActiveSecret(defaultingPurpose.getDefaultPurpose());
        }

        Purpose<S> customPurpose = defaultingPurpose.getCustomPurpose(instanceId);
        // Any failure of the custom lookup, at realm or global level, falls back to the default
        // purpose. That can add up to four lookups in total.
        return getActiveSecret(customPurpose)
                .thenCatchAsync(e -> {
                    logger.debug("Custom purpose not resolved: {}", customPurpose, e);
                    return getActiveSecret(defaultingPurpose.getDefaultPurpose());
                });
    }


    /**
     * Find the active secret using the provided purpose.  Attempts to find secrets at the realm level,
     * and where no secrets are found, will try for global ones.
     *
     * @param purpose   A binding from {@link Purpose} to a secret type to find an active secret for.
     * @param <S>       The type of secret being looked up
     * @return A promise containing an active secret in accordance with the purpose, or an exception
     */
    @Override
    public <S extends Secret> Promise<S, NoSuchSecretException> getActiveSecret(Purpose<S> purpose) {
        // Any NoSuchSecretException from the realm slot triggers the global lookup. The global
        // result or error is returned unchanged.
        return realmSecretsProvider.getActiveSecret(purpose)
                .thenCatchAsync(e -> {
                    logger.debug("Not resolved at realm level: {}", purpose, e);
                    return globalSecretsProvider.getActiveSecret(purpose);
                });
    }

    /**
     * Returns a promise of a secret with the given {@literal keyId}, for the given instance.
     * If such purpose is not found (i.e. there are no secrets associated with that purpose), then the
     * FR:AM default purpose is used instead.
     *
     * @param defaultingPurpose wrapper for a {@link Purpose} containing info related to a secret.
     * @param instanceId {@link String} containing instance unique identifier related to where the secret is being used.
     * @param keyId The stableId of the secret to look up.
     * @return A promise containing an active secret in accordance with the purpose and the requested id, or an
     * exception.
     */
    public <S extends Secret> Promise<S, NoSuchSecretException> getNamedSecret(
            DefaultingPurpose<S> defaultingPurpose, String instanceId, String keyId) {
        if (StringUtils.isEmpty(instanceId)) {
            return getNamedSecret(defaultingPurpose.getDefaultPurpose(), keyId);
        }

        Purpose<S> customPurpose = defaultingPurpose.getCustomPurpose(instanceId);
        // Same custom-then-default fallback as getActiveSecret, with the key id passed through to
        // both attempts.
        return getNamedSecret(customPurpose, keyId)
                .thenCatchAsync(e -> {
                    logger.debug("Custom purpose not resolved: {}", customPurpose, e);
                    return getNamedSecret(defaultingPurpose.getDefaultPurpose(), keyId);
                });
    }

    /**
     * Retrieves a secret with the given {@literal stableId}, for the purpose. This first attempts to find secrets
     * that match the purpose at the realm level, and if it fails it looks at the global level.
     *
     * @param purpose A binding from {@link Purpose} to the secret type to find a secret for.
     * @param id The stableId of the secret to look up.
     * @param <S> The type of secret being looked up.
     * @return A promise containing an active secret in accordance with the purpose and the requested stableId,
     * or an exception.
     */
    @Override
    public <S extends Secret> Promise<S, NoSuchSecretException> getNamedSecret(Purpose<S> purpose, String id) {
        // Named lookups fall back like active ones: a missing id at realm level is then searched
        // globally.
        return realmSecretsProvider.getNamedSecret(purpose, id)
                .thenCatchAsync(e -> {
                    logger.debug("Not resolved at realm level: {}", purpose, e);
                    return globalSecretsProvider.getNamedSecret(purpose, id);
                });
    }

    /**
     * Returns valid secrets for the named instanceId.
     *
     * FR:AM default purpose is used as fall-back if no secrets have been found for a given instanceId.
     */
    public <S extends Secret> Promise<Stream<S>, NeverThrowsException> getValidSecrets(
            DefaultingPurpose<S> defaultingPurpose, String instanceId) {
        if (StringUtils.isEmpty(instanceId)) {
            return getValidSecrets(defaultingPurpose.getDefaultPurpose());
        }

        // Blocks on the custom-purpose promise and collects it so its emptiness can be tested.
        // Realm and global custom secrets count together. For example, one global custom secret
        // and no realm ones is enough to skip the default purpose.
        List<S> instanceSecrets = getValidSecrets(defaultingPurpose.getCustomPurpose(instanceId))
                .getOrThrowIfInterrupted()
                .collect(Collectors.toList());
        return instanceSecrets.isEmpty()
                ? getValidSecrets(defaultingPurpose.getDefaultPurpose())
                : Promises.newResultPromise(instanceSecrets.stream());
    }

    /**
     * Retrieves secrets for a specific purpose. The returned stream contains the realm level secrets
     * followed by the global ones.
     *
     * @param purpose whose value states a secret with the purpose of "doing something".
     * @param <S> Implicit argument for the class of Secret the {@link Purpose} gives us.
     * @return A promise containing a stream of the secrets denoted by the purpose.
     */
    @Override
    public <S extends Secret> Promise<Stream<S>, NeverThrowsException> getValidSecrets(Purpose<S> purpose) {
        // The global lookup blocks inside the then callback. The realm stream comes before the
        // global one, so callers that take secrets in stream order see realm secrets first.
        return realmSecretsProvider.getValidSecrets(purpose)
                .then(realmSecrets ->
                    Stream.concat(realmSecrets, globalSecretsProvider.getValidSecrets(purpose)
                            .getOrThrowIfInterrupted()));
    }

    /**
     * Returns a secret reference provider bound to this facade.
     * @return the reference provider
     */
    public SecretsReferenceProvider getSecretsReferenceProvider() {
        // The reference provider is bound to this facade, so its references resolve with the
        // realm-then-global fallback.
        return new SecretsReferenceProvider(this);
    }

    /**
     * Returns a JWT signing manager bound to this facade.
     *
     * @return the signing manager
     */
    public SigningManager getSigningManager() {
        // Signing and verification through this manager resolve keys with the same
        // realm-then-global fallback.
        return new SigningManager(this);
    }

    /**
     * Returns the realm level TrustManager, tied to the given purpose.
     */
    @Override
    public SecretsTrustManager getTrustManager(Purpose<? extends CryptoKey> purpose, Options options) {
        // No global fallback here. Only the realm-slot provider is used, which for a one-provider
        // facade is the provider it was built with.
        return realmSecretsProvider.getTrustManager(purpose, options);
    }
}
