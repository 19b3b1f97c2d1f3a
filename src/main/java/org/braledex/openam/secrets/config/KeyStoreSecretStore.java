/*
 * Describes a key store secret store as annotated configuration, held per realm or globally, and
 * turns it into a running store. createStore reads the accessors for file, store type, optional
 * provider, optional store and entry password secret IDs, and lease expiry. It prepares a key
 * store builder, resolves the two secret IDs to references through the supplied provider, and
 * hands them to the library key store secret store. The nested ConfigValidator runs when
 * configuration is saved and checks the format of any password secret ID given.
 */
package org.braledex.openam.secrets.config;

import com.sun.identity.sm.ServiceAttributeValidator;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.secrets.KeyStoreStableIdProvider;
import org.braledex.openam.secrets.SecretException;
import org.braledex.openam.secrets.SecretInitialisationException;
import org.braledex.openam.secrets.SecretsReferenceProvider;
import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.shared.security.crypto.KeyStoreBuilder;
import org.braledex.openam.shared.security.crypto.KeyStoreType;
import org.braledex.openam.sm.ServiceConfigException;
import org.braledex.openam.sm.ServiceConfigValidator;
import org.braledex.openam.sm.annotations.adapters.TimeUnit;
import org.braledex.openam.sm.validation.SecretIdValidator;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openam.utils.Time;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretReference;
import org.braledex.util.Options;
import org.braledex.util.Strings;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface representing a keystore secret store and its mappings.
 */
@Config(scope = Config.Scope.REALM_AND_GLOBAL,
        collection = true,
        hiddenFromConfigUi = true,
        validator = KeyStoreSecretStore.ConfigValidator.class)
public interface KeyStoreSecretStore extends KeyStoreBasedSecretStoreProvider {

    @Override
    @Id
    String id();

    @Attribute(order = 100, requiredValue = true)
    String file();

    /**
     * Defaults to the JCEKS type when the configuration sets none; the name is passed as a string
     * to KeyStoreBuilder.withKeyStoreType.
     */
    @Attribute(order = 200, requiredValue = true)
    default String storetype() {
        return KeyStoreType.JCEKS.name();
    }

    @Attribute(order = 300)
    Optional<String> providerName();

    /**
     * Holds a secret ID, not the password itself; createStore maps it to a purpose and resolves it
     * through the secrets reference provider, as it does keyEntryPassword below.
     */
    @Attribute(order = 400)
    Optional<String> storePassword();

    @Attribute(order = 500)
    Optional<String> keyEntryPassword();

    /**
     * The annotation stores this in minutes; the default copies the library's own default lease
     * expiry by converting its java.time value to milliseconds.
     */
    @Attribute(order = 600)
    @TimeUnit(java.util.concurrent.TimeUnit.MINUTES)
    default Duration leaseExpiryDuration() {
        return Duration.duration(Options.defaultOptions()
                        .get(org.braledex.secrets.keystore.KeyStoreSecretStore.LEASE_EXPIRY_DURATION).toMillis(),
                java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    default org.braledex.secrets.keystore.KeyStoreSecretStore createStore(SecretsReferenceProvider
            secretsReferenceProvider)
            throws SecretException {
        Logger logger = LoggerFactory.getLogger(KeyStoreSecretStore.class);

        String id = id();
        logger.debug("Loading KeyStoreSecretStore {} using store type {}, file {} and provider {}",
                id, storetype(), file(), providerName());

        try {
            KeyStoreBuilder keyStoreBuilder = new KeyStoreBuilder()
                    .withKeyStoreType(storetype())
                    .withKeyStoreFile(new File(file()));
            // A blank provider name counts as absent, so withProvider is only called for a real
            // name.
            if (providerName().isPresent() && !Strings.isBlank(providerName().get())) {
                keyStoreBuilder = keyStoreBuilder.withProvider(providerName().get());
            }
            // The loader lambda below may only capture effectively final locals, and
            // keyStoreBuilder is reassigned above, so it is copied into a variable that never
            // changes.
            KeyStoreBuilder builder = keyStoreBuilder;

            // Resolves a configured purpose to a reference from the provider; with no purpose it
            // yields a constant password secret with no characters, so an unset password still
            // gives the library a reference.
            Function<Optional<Purpose<GenericSecret>>, SecretReference<GenericSecret>> purposeToReference =
                    purpose -> purpose
                            .map(secretsReferenceProvider::get)
                            .orElseGet(() -> SecretReference
                                    .constant(GenericSecret.password("blank", new char[]{}, Time.getClock())));

            Optional<Purpose<GenericSecret>> storePasswordPurpose = storePassword()
                    .map(secretId -> Purpose.purpose(secretId, GenericSecret.class));
            Optional<Purpose<GenericSecret>> entryPasswordPurpose = keyEntryPassword()
                    .map(secretId -> Purpose.purpose(secretId, GenericSecret.class));

            // Converts the configured duration back to whole minutes for the library option, for
            // example a configured 5 minutes becomes Duration.ofMinutes(5).
            Options options = Options.defaultOptions()
                    .set(org.braledex.secrets.keystore.KeyStoreSecretStore.LEASE_EXPIRY_DURATION,
                            java.time.Duration.ofMinutes(leaseExpiryDuration().to(java.util.concurrent.TimeUnit.MINUTES)));

            logger.debug("Initialising KeyStoreSecretStore {} with password/pin purpose {}, entry purpose {} "
                            + "and options {}",
                    id, storePasswordPurpose, entryPasswordPurpose, options);

            // The loader lambda is given the store password by the library store, builds the key
            // store with it and turns the builder's IllegalStateException into
            // SecretInitialisationException; the store password reference is passed before the
            // entry password reference.
            return new org.braledex.secrets.keystore.KeyStoreSecretStore(
                    password -> {
                        try {
                            return builder.withPassword(password).build();
                        } catch (IllegalStateException e) {
                            throw new SecretInitialisationException(e.getMessage(), e);
                        }
                    },
                    purposeToReference.apply(storePasswordPurpose),
                    purposeToReference.apply(entryPasswordPurpose),
                    options,
                    new KeyStoreStableIdProvider(SecretsUtils.getKeyStoreKeyIdProvider()));
        } catch (FileNotFoundException e) {
            // Only withKeyStoreFile above can raise this here, since the loader lambda runs later
            // inside the library store.
            throw new SecretInitialisationException("Could not open keystore file: " + file(), e);
        }
    }

    /**
     * Validates the {@link KeyStoreSecretStore} configuration.
     */
    class ConfigValidator implements ServiceConfigValidator {

        /**
         * Reads only the first value of each password attribute; a missing or empty value passes,
         * while a non-empty one must satisfy SecretIdValidator or the save fails with a message
         * naming the field.
         */
        @Override
        public void validate(Realm realm, List<String> configPath, Map<String, Set<String>> attributes)
                throws ServiceConfigException {
            ServiceAttributeValidator validator = new SecretIdValidator();

            String storePassword = CollectionUtils.getFirstItem(attributes.get("storePassword"));
            String keyEntryPassword = CollectionUtils.getFirstItem(attributes.get("keyEntryPassword"));

            if (StringUtils.isNotEmpty(storePassword)) {
                if (!validator.validate(Collections.singleton(storePassword))) {
                    throw new ServiceConfigException("Store password secret ID has an invalid format");
                }
            }

            if (StringUtils.isNotEmpty(keyEntryPassword)) {
                if (!validator.validate(Collections.singleton(keyEntryPassword))) {
                    throw new ServiceConfigException("Entry password secret ID has an invalid format");
                }
            }
        }
    }

}
