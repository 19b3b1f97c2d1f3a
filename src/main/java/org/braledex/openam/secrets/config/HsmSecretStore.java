package org.braledex.openam.secrets.config;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Optional;

import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.secrets.KeyStoreStableIdProvider;
import org.braledex.openam.secrets.SecretException;
import org.braledex.openam.secrets.SecretInitialisationException;
import org.braledex.openam.secrets.SecretsReferenceProvider;
import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.sm.annotations.adapters.TimeUnit;
import org.braledex.openam.sm.validation.SecretIdValidator;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretReference;
import org.braledex.util.Options;
import org.braledex.util.time.Duration;
import org.slf4j.LoggerFactory;

/**
 * A secret store over a hardware security module, reached through the SunPKCS11 provider configured by a file. The
 * PIN is a secret resolved from other stores.
 */
@Config(scope = Config.Scope.REALM_AND_GLOBAL, collection = true)
public interface HsmSecretStore extends KeyStoreBasedSecretStoreProvider {

    @Override
    @Id
    String id();

    /**
     * The SunPKCS11 configuration file naming the PKCS#11 library and slot.
     */
    @Attribute(order = 100, requiredValue = true)
    String file();

    /**
     * The secret ID of the PIN of the HSM.
     */
    @Attribute(order = 200, requiredValue = true, validators = SecretIdValidator.class)
    String storePassword();

    @Attribute(order = 300)
    @TimeUnit(java.util.concurrent.TimeUnit.MINUTES)
    default Duration leaseExpiryDuration() {
        return Duration.duration(Options.defaultOptions()
                        .get(org.braledex.secrets.keystore.KeyStoreSecretStore.LEASE_EXPIRY_DURATION).toMillis(),
                java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Override
    default org.braledex.secrets.keystore.KeyStoreSecretStore createStore(
            SecretsReferenceProvider secretsReferenceProvider) throws SecretException {
        LoggerFactory.getLogger(HsmSecretStore.class).debug("Loading HsmSecretStore {} configured by {}", id(), file());
        Provider pkcs11 = Optional.ofNullable(Security.getProvider("SunPKCS11"))
                .orElseThrow(() -> new SecretInitialisationException("The SunPKCS11 provider is not available"));
        Provider configured;
        try {
            configured = pkcs11.configure(file());
        } catch (RuntimeException e) {
            throw new SecretInitialisationException("Could not configure PKCS#11 from " + file(), e);
        }
        // Registered, so that the JCA finds it for the store's keys; a rebuilt store reuses the one of its name.
        Security.addProvider(configured);
        Provider provider = Security.getProvider(configured.getName());
        // The PIN opens the token; PKCS#11 entries have no passwords of their own, so it serves both.
        SecretReference<GenericSecret> pin = secretsReferenceProvider.get(
                Purpose.purpose(storePassword(), GenericSecret.class));
        Options options = Options.defaultOptions()
                .set(org.braledex.secrets.keystore.KeyStoreSecretStore.LEASE_EXPIRY_DURATION,
                        java.time.Duration.ofMinutes(leaseExpiryDuration().to(java.util.concurrent.TimeUnit.MINUTES)));
        return new org.braledex.secrets.keystore.KeyStoreSecretStore(
                password -> {
                    try {
                        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
                        keyStore.load(null, password);
                        return keyStore;
                    } catch (GeneralSecurityException | IOException e) {
                        throw new SecretInitialisationException("Could not open the HSM of store " + id(), e);
                    }
                },
                pin,
                pin,
                options,
                new KeyStoreStableIdProvider(SecretsUtils.getKeyStoreKeyIdProvider()));
    }
}
