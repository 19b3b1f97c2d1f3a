package org.braledex.openam.secrets;

import com.iplanet.sso.SSOToken;

import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;

import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.secrets.config.SecretIdRegistry;

/**
 * The choices offered for the secret ID of a purpose mapping: the secret IDs of the {@link SecretIdRegistry}.
 */
@EvolvingAll
public class SecretIdChoiceValues {

    private final SecretIdRegistry secretIdRegistry;

    /**
     * Constructs the choice values.
     *
     * @param secretIdRegistry the registry of secret IDs.
     */
    @Inject
    public SecretIdChoiceValues(SecretIdRegistry secretIdRegistry) {
        this.secretIdRegistry = secretIdRegistry;
    }

    /**
     * The secret IDs to choose from, sorted.
     *
     * @param authorizationToken the token of the caller.
     * @param realm the realm of the mapping, or null for a global mapping.
     * @return the secret IDs.
     */
    public Set<String> getChoiceValues(SSOToken authorizationToken, Realm realm) {
        return new TreeSet<>(realm == null
                ? secretIdRegistry.getGlobalSecretIds(authorizationToken)
                : secretIdRegistry.getRealmSecretIds(authorizationToken, realm));
    }
}
