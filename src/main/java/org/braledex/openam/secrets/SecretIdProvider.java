package org.braledex.openam.secrets;

import com.iplanet.sso.SSOToken;

import java.util.Collections;
import java.util.Set;

import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.openam.core.realms.Realm;

/**
 * Declares the secret IDs that a service uses. Implementations are found through {@link java.util.ServiceLoader}.
 */
@EvolvingAll
public interface SecretIdProvider {

    /**
     * The secret IDs used once for the whole server.
     *
     * @return the global singleton secret IDs.
     */
    default Set<String> getGlobalSingletonSecretIds() {
        return Collections.emptySet();
    }

    /**
     * The secret IDs used once in each realm.
     *
     * @return the realm singleton secret IDs.
     */
    default Set<String> getRealmSingletonSecretIds() {
        return Collections.emptySet();
    }

    /**
     * The secret IDs of the instances configured in a realm, such as one per application.
     *
     * @param authorizationToken the token to read the realm's configuration with.
     * @param realm the realm.
     * @return the realm's multi-instance secret IDs.
     */
    default Set<String> getRealmMultiInstanceSecretIds(SSOToken authorizationToken, Realm realm) {
        return Collections.emptySet();
    }
}
