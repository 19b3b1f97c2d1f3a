/*
 * Configures a secret store over the secrets of one Google Cloud project in Google Secret Manager.
 * The secret ID is the secret's name; only names that the service account's allowed patterns
 * match, and its disallowed patterns do not, are read. Values are decoded with the format.
 */
package org.braledex.openam.secrets.config;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.braledex.config.resolvers.PropertyResolver;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.secrets.LockedSecretStoreProvider;
import org.braledex.openam.secrets.SecretException;
import org.braledex.openam.secrets.SecretStoreContext;
import org.braledex.openam.secrets.SecretsReferenceProvider;
import org.braledex.openam.secrets.config.GoogleCloudServiceAccountService.GoogleCloudServiceAccount;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.gcpsm.GoogleSecretManagerClient;
import org.braledex.secrets.propertyresolver.PropertyResolverSecretStore;

/**
 * A secret store whose secrets are held by Google Secret Manager.
 */
@Config(scope = Config.Scope.REALM_AND_GLOBAL, collection = true)
public interface GoogleSecretManagerSecretStoreProvider extends LockedSecretStoreProvider {

    @Override
    @Id
    String id();

    @Attribute(order = 100, requiredValue = true)
    String project();

    /**
     * The ID of the Google Cloud service account whose credentials reach Secret Manager.
     */
    @Attribute(order = 200, validators = GoogleCloudServiceAccountIdValidator.class)
    default String serviceAccount() {
        return "default";
    }

    @Attribute(order = 300)
    default PropertyFormat format() {
        return PropertyFormat.PLAIN;
    }

    @Override
    default SecretStore<? extends Secret> getStore(SecretStoreContext context,
            SecretsReferenceProvider secretsReferenceProvider) throws SecretException {
        GoogleCloudServiceAccount account = GoogleCloudServiceAccounts.serviceAccount(context, serviceAccount());
        GoogleSecretManagerClient client = new GoogleSecretManagerClient(
                GoogleCloudServiceAccounts.credentials(account, secretsReferenceProvider), project());
        Pattern allowed = wildcards(account.allowedSecretNamePatterns());
        Pattern disallowed = wildcards(account.disallowedSecretNamePatterns());

        PropertyResolver resolver = name -> allowed.matcher(name).matches() && !disallowed.matcher(name).matches()
                ? client.getSecret(name)
                : Optional.empty();
        return new PropertyResolverSecretStore(resolver, format());
    }

    /**
     * One pattern matching a name that any of the wildcard patterns matches: {@code *} stands for any characters,
     * the rest is literal. No patterns match nothing.
     */
    private static Pattern wildcards(Set<String> patterns) {
        String any = patterns.stream()
                .map(p -> Arrays.stream(p.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")))
                .collect(Collectors.joining("|", "(?:", ")"));
        return Pattern.compile(patterns.isEmpty() ? "(?!)" : any, Pattern.DOTALL);
    }
}
