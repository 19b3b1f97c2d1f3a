/*
 * Configures a secret store over one Google KMS key ring. Each purpose mapping names a secret ID and
 * a single alias, the crypto key of the key ring that serves it. getStore reads the mappings once,
 * gets the service account's credentials and builds the library's Google KMS store.
 */
package org.braledex.openam.secrets.config;

import com.google.auth.oauth2.GoogleCredentials;

import java.util.List;
import java.util.Map;

import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.secrets.LockedSecretStoreProvider;
import org.braledex.openam.secrets.SecretException;
import org.braledex.openam.secrets.SecretStoreContext;
import org.braledex.openam.secrets.SecretStoreWithMappings;
import org.braledex.openam.secrets.SecretsReferenceProvider;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.openam.utils.Time;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.gcpkms.GoogleKmsSecretStore;
import org.braledex.secrets.keys.CryptoKey;

/**
 * A secret store whose keys are the crypto keys of a Google KMS key ring.
 */
@Config(scope = Config.Scope.REALM_AND_GLOBAL, collection = true)
public interface GoogleKeyManagementServiceSecretStore extends LockedSecretStoreProvider, SecretStoreWithMappings {

    @Override
    @Id
    String id();

    @Attribute(order = 100, requiredValue = true)
    String project();

    @Attribute(order = 200, requiredValue = true)
    String location();

    @Attribute(order = 300, requiredValue = true)
    String keyRing();

    /**
     * The ID of the Google Cloud service account whose credentials reach KMS.
     */
    @Attribute(order = 400, validators = GoogleCloudServiceAccountIdValidator.class)
    default String serviceAccount() {
        return "default";
    }

    /**
     * Each mapping names one crypto key, so mappings may only hold a single alias.
     */
    @Override
    @SubConfig(validator = SingleAliasPurposeMappingValidator.class)
    Multiple<PurposeMapping> mappings();

    @Override
    default SecretStore<CryptoKey> getStore(SecretStoreContext context,
            SecretsReferenceProvider secretsReferenceProvider) throws SecretException {
        GoogleCredentials credentials = GoogleCloudServiceAccounts.credentials(
                GoogleCloudServiceAccounts.serviceAccount(context, serviceAccount()), secretsReferenceProvider);

        // Secret ID -> crypto key name: the mapping's single alias; a mapping with no alias maps nothing.
        Map<String, List<String>> cryptoKeys = aliasesBySecretId();

        return GoogleKmsSecretStore.builder()
                .keyRing(project(), location(), keyRing())
                .cryptoKeyMapping(purpose -> cryptoKeys.getOrDefault(purpose.getLabel(), List.of()).stream()
                        .findFirst().orElse(null))
                .credentials(credentials)
                .clock(Time.getClock())
                .build();
    }
}
