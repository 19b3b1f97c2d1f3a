/*
 * What the Google KMS and Google Secret Manager stores share: finding their service account in the
 * global service account service, checking that it may be used in the store's realm, and turning
 * it into Google credentials.
 */
package org.braledex.openam.secrets.config;

import com.google.auth.oauth2.GoogleCredentials;
import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Optional;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.secrets.SecretInitialisationException;
import org.braledex.openam.secrets.SecretStoreContext;
import org.braledex.openam.secrets.SecretsReferenceProvider;
import org.braledex.openam.secrets.config.GoogleCloudServiceAccountService.GoogleCloudServiceAccount;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;

/**
 * Looks up the Google Cloud service account of a secret store and its credentials.
 */
final class GoogleCloudServiceAccounts {

    private GoogleCloudServiceAccounts() {
    }

    /**
     * Finds a service account that the context's realm, if any, may use.
     *
     * @param context the store's context, giving the registry and the realm
     * @param accountId the account's ID
     * @return the account
     * @throws SecretInitialisationException when the account is unknown or not allowed in the realm
     */
    static GoogleCloudServiceAccount serviceAccount(SecretStoreContext context, String accountId) {
        GoogleCloudServiceAccount account;
        try {
            GoogleCloudServiceAccountService service = context.getServiceRegistry()
                    .getGlobalSingleton(GoogleCloudServiceAccountService.class);
            account = service.serviceAccounts().get(accountId);
        } catch (SMSException | SSOException e) {
            throw new SecretInitialisationException("Unable to read Google Cloud service account " + accountId, e);
        }
        if (account == null) {
            throw new SecretInitialisationException("Unknown Google Cloud service account " + accountId);
        }
        Optional<Realm> realm = context.getRealm();
        if (realm.isPresent() && !account.canBeUsedInRealm(realm.get())) {
            throw new SecretInitialisationException("Google Cloud service account " + accountId
                    + " cannot be used in realm " + realm.get().asPath());
        }
        return account;
    }

    /**
     * Returns the account's credentials: the JSON held by its credentials secret ID when it has one, resolved
     * through the reference provider, else the application default credentials.
     *
     * @param account the account
     * @param secretsReferenceProvider resolves the credentials secret
     * @return the credentials
     * @throws SecretInitialisationException when the credentials cannot be had
     */
    static GoogleCredentials credentials(GoogleCloudServiceAccount account,
            SecretsReferenceProvider secretsReferenceProvider) {
        Optional<String> secretId = account.credentialsSecretId().filter(id -> !id.isBlank());
        try {
            if (secretId.isPresent()) {
                GenericSecret json = secretsReferenceProvider
                        .get(Purpose.purpose(secretId.get(), GenericSecret.class)).get();
                return GoogleCredentials.fromStream(new ByteArrayInputStream(json.reveal()));
            }
            return GoogleCredentials.getApplicationDefault();
        } catch (IOException | NoSuchSecretException e) {
            throw new SecretInitialisationException("Unable to get the credentials of Google Cloud service account "
                    + account.id(), e);
        }
    }
}
