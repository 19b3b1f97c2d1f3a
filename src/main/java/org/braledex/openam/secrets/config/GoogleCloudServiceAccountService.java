/*
 * Global configuration holding named service account sub-configurations. Each account limits which
 * realms may use it and which secret names it may fetch, using allow and deny patterns.
 */
package org.braledex.openam.secrets.config;

import java.util.Optional;
import java.util.Set;

import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.openam.sm.validation.SecretIdValidator;

/**
 * The GoogleCloudServiceAccountService contains a list of the available service accounts that can be used with
 * Google Cloud secret store configurations.
 */
@Config(scope = Config.Scope.GLOBAL)
public interface GoogleCloudServiceAccountService {

    @Attribute(order = 100, hiddenFromConfigUi = true)
    default boolean enabled() {
        // Hidden from the configuration UI and true by default.
        return true;
    }

    @SubConfig
    Multiple<GoogleCloudServiceAccount> serviceAccounts();

    /**
     * Represents a Google Cloud Platform service account that can be used for sourcing secrets.
     */
    interface GoogleCloudServiceAccount {

        @Id
        String id();

        @Attribute(order = 100, validators = SecretIdValidator.class)
        Optional<String> credentialsSecretId();

        @Attribute(order = 200)
        Set<String> allowedRealms();

        default boolean canBeUsedInRealm(Realm realm) {
            // A "*" entry admits every realm; otherwise the realm's path must equal an entry
            // exactly, so "/a" does not admit "/a/b", and an empty set admits none.
            return (allowedRealms().contains("*") || allowedRealms().contains(realm.asPath()));
        }

        @Attribute(order = 300)
        default Set<String> allowedSecretNamePatterns() {
            // By default every name is allowed and none is disallowed.
            return Set.of("*");
        }

        @Attribute(order = 400)
        default Set<String> disallowedSecretNamePatterns() {
            return Set.of();
        }

    }

}
