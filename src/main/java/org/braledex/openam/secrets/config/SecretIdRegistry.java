package org.braledex.openam.secrets.config;

import com.iplanet.sso.SSOToken;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.secrets.SecretIdProvider;

/**
 * The registry of the secret IDs that the server's services declare through their {@link SecretIdProvider}s.
 */
@EvolvingAll
@Singleton
public class SecretIdRegistry {

    private final Iterable<SecretIdProvider> secretIdProviders;
    private volatile Set<String> globalSingletonSecretIds = Collections.emptySet();
    private volatile Set<String> realmSingletonSecretIds = Collections.emptySet();

    /**
     * Constructs the registry.
     *
     * @param secretIdProviders the providers of secret IDs.
     */
    @Inject
    public SecretIdRegistry(Iterable<SecretIdProvider> secretIdProviders) {
        this.secretIdProviders = secretIdProviders;
    }

    /**
     * Collects the global and realm singleton secret IDs from every provider.
     */
    public void registerSingletonSecretIds() {
        Set<String> globalIds = new HashSet<>();
        Set<String> realmIds = new HashSet<>();
        for (SecretIdProvider provider : secretIdProviders) {
            globalIds.addAll(provider.getGlobalSingletonSecretIds());
            realmIds.addAll(provider.getRealmSingletonSecretIds());
        }
        globalSingletonSecretIds = Collections.unmodifiableSet(globalIds);
        realmSingletonSecretIds = Collections.unmodifiableSet(realmIds);
    }

    /**
     * The secret IDs that can be mapped globally.
     *
     * @param authorizationToken the token of the caller.
     * @return the global secret IDs.
     */
    public Set<String> getGlobalSecretIds(SSOToken authorizationToken) {
        return globalSingletonSecretIds;
    }

    /**
     * The secret IDs that can be mapped in a realm: the realm singleton IDs and the IDs of the realm's instances.
     *
     * @param authorizationToken the token to read the realm's configuration with.
     * @param realm the realm.
     * @return the realm's secret IDs.
     */
    public Set<String> getRealmSecretIds(SSOToken authorizationToken, Realm realm) {
        Set<String> secretIds = new HashSet<>(realmSingletonSecretIds);
        for (SecretIdProvider provider : secretIdProviders) {
            secretIds.addAll(provider.getRealmMultiInstanceSecretIds(authorizationToken, realm));
        }
        return secretIds;
    }
}
