/*
 * Exposes the keystore held by an AMKeyProvider as a KeyStoreSecretStore. The file path, provider
 * name and store type are read from that provider on every call, while the store password is
 * always a fixed constant. The store ID is always "default-keystore", the ID that
 * SecretsUtils.getDefaultKeyStore looks up.
 */
package org.braledex.openam.secrets.config;

import java.util.Optional;

import javax.inject.Inject;

import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.openam.utils.AMKeyProvider;

/**
 * Internal {@link KeyStoreSecretStore} implementation that relies on the default AMKeyProvider for loading the
 * default OpenAM keystore.
 */
public final class DefaultKeyStoreSecretStore implements KeyStoreSecretStore {

    public static final String DEFAULT_KEYSTORE_PASSWORD = "storepass";
    public static final String DEFAULT_KEYENTRY_PASSWORD = "entrypass";

    private final AMKeyProvider amKeyProvider;
    private final String entryId;

    /**
     * Constructs an instance that asks the supplied AMKeyProvider instance for the keystore details.
     *
     * @param amKeyProvider Used to load the default keystore.
     */
    @Inject
    public DefaultKeyStoreSecretStore(AMKeyProvider amKeyProvider) {
        // Passes a null entryId, so keyEntryPassword falls back to DEFAULT_KEYENTRY_PASSWORD.
        this(amKeyProvider, null);
    }

    /**
     * Constructs an instance that asks the supplied AMKeyProvider instance for the keystore details.
     *
     * @param amKeyProvider Used to load the default keystore.
     * @param entryId The initial key entry.
     */
    public DefaultKeyStoreSecretStore(AMKeyProvider amKeyProvider, String entryId) {
        this.amKeyProvider = amKeyProvider;
        this.entryId = entryId;
    }

    @Override
    public String id() {
        return "default-keystore";
    }

    @Override
    public String file() {
        return amKeyProvider.getKeystoreFilePath();
    }

    @Override
    public Optional<String> providerName() {
        // Takes the provider name from the loaded KeyStore, so the Optional is never empty.
        return Optional.of(amKeyProvider.getKeyStore().getProvider().getName());
    }

    @Override
    public Optional<String> storePassword() {
        return Optional.of(DEFAULT_KEYSTORE_PASSWORD);
    }

    @Override
    public Optional<String> keyEntryPassword() {
        // Returns the entryId given at construction when it is non-null, otherwise the default
        // entry password constant.
        return Optional.ofNullable(entryId).or(() -> Optional.of(DEFAULT_KEYENTRY_PASSWORD));
    }

    @Override
    public String storetype() {
        return amKeyProvider.getKeyStore().getType();
    }

    @Override
    public Multiple<PurposeMapping> mappings() {
        // This store has no purpose mappings of its own.
        return null;
    }

}
