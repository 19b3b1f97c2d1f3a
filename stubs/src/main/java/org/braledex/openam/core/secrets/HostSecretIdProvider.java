// Stand-in for the host server's own services declaring the secret IDs they use.
package org.braledex.openam.core.secrets;

import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openam.secrets.SecretIdProvider;

/**
 * Declares the host services' secret IDs: all global, those not named "am.global." also per realm.
 */
public class HostSecretIdProvider implements SecretIdProvider {

    private static final Set<String> GLOBAL_IDS = Set.of(
            "am.applications.agents.remote.consent.request.signing.ES256",
            "am.applications.agents.remote.consent.request.signing.ES384",
            "am.applications.agents.remote.consent.request.signing.ES512",
            "am.applications.agents.remote.consent.request.signing.RSA",
            "am.authn.trees.transientstate.encryption",
            "am.default.applications.federation.entity.providers.saml2.idp.encryption",
            "am.default.applications.federation.entity.providers.saml2.idp.signing",
            "am.default.applications.federation.entity.providers.saml2.sp.encryption",
            "am.default.applications.federation.entity.providers.saml2.sp.signing",
            "am.default.authentication.modules.persistentcookie.encryption",
            "am.default.authentication.modules.persistentcookie.signing",
            "am.default.authentication.nodes.persistentcookie.encryption",
            "am.default.authentication.nodes.persistentcookie.signing",
            "am.global.services.oauth2.oidc.agent.idtoken.signing",
            "am.global.services.saml2.client.storage.jwt.encryption",
            "am.global.services.secrets.pem.decryption",
            "am.global.services.session.clientbased.encryption",
            "am.global.services.session.clientbased.signing",
            "am.services.iot.jwt.issuer.signing",
            "am.services.oauth2.jwt.authenticity.signing",
            "am.services.oauth2.oidc.decryption.RSA.OAEP",
            "am.services.oauth2.oidc.decryption.RSA.OAEP.256",
            "am.services.oauth2.oidc.decryption.RSA1.5",
            "am.services.oauth2.oidc.rp.idtoken.encryption",
            "am.services.oauth2.oidc.rp.jwt.authenticity.signing",
            "am.services.oauth2.oidc.signing.ES256",
            "am.services.oauth2.oidc.signing.ES384",
            "am.services.oauth2.oidc.signing.ES512",
            "am.services.oauth2.oidc.signing.RSA",
            "am.services.oauth2.remote.consent.request.encryption",
            "am.services.oauth2.remote.consent.response.decryption",
            "am.services.oauth2.remote.consent.response.signing.RSA",
            "am.services.oauth2.stateless.signing.ES256",
            "am.services.oauth2.stateless.signing.ES384",
            "am.services.oauth2.stateless.signing.ES512",
            "am.services.oauth2.stateless.signing.HMAC",
            "am.services.oauth2.stateless.signing.RSA",
            "am.services.oauth2.stateless.token.encryption",
            "am.services.saml2.metadata.signing.RSA",
            "am.services.uma.pct.encryption");

    @Override
    public Set<String> getGlobalSingletonSecretIds() {
        return GLOBAL_IDS;
    }

    @Override
    public Set<String> getRealmSingletonSecretIds() {
        return GLOBAL_IDS.stream().filter(id -> !id.startsWith("am.global.")).collect(Collectors.toSet());
    }
}
