// Stand-in for the host server's key store loader.
package org.braledex.openam.shared.security.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Loads a {@link KeyStore}. Each {@code with} method returns a new builder, so a builder can be shared.
 */
public final class KeyStoreBuilder {

    private final String type;
    private final File file;
    private final String provider;
    private final char[] password;

    /**
     * Creates a builder for a JCEKS key store with no file, provider or password.
     */
    public KeyStoreBuilder() {
        this(KeyStoreType.JCEKS.name(), null, null, null);
    }

    private KeyStoreBuilder(String type, File file, String provider, char[] password) {
        this.type = type;
        this.file = file;
        this.provider = provider;
        this.password = password;
    }

    /**
     * Sets the key store type.
     *
     * @param type the type, such as "JCEKS"
     * @return a builder with the type
     */
    public KeyStoreBuilder withKeyStoreType(String type) {
        return new KeyStoreBuilder(type, file, provider, password);
    }

    /**
     * Sets the key store file; a store without a file, such as PKCS#11, is loaded from nothing.
     *
     * @param file the file
     * @return a builder with the file
     * @throws FileNotFoundException when the file does not exist
     */
    public KeyStoreBuilder withKeyStoreFile(File file) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException("Key store file not found: " + file);
        }
        return new KeyStoreBuilder(type, file, provider, password);
    }

    /**
     * Sets the name of the security provider of the key store type.
     *
     * @param provider the provider name
     * @return a builder with the provider
     */
    public KeyStoreBuilder withProvider(String provider) {
        return new KeyStoreBuilder(type, file, provider, password);
    }

    /**
     * Sets the key store password.
     *
     * @param password the password
     * @return a builder with the password
     */
    public KeyStoreBuilder withPassword(char[] password) {
        return new KeyStoreBuilder(type, file, provider, password == null ? null : password.clone());
    }

    /**
     * Loads the key store.
     *
     * @return the loaded key store
     * @throws IllegalStateException when it cannot be loaded
     */
    public KeyStore build() {
        try {
            KeyStore keyStore = provider == null ? KeyStore.getInstance(type) : KeyStore.getInstance(type, provider);
            if (file == null) {
                keyStore.load(null, password);
            } else {
                try (InputStream in = new FileInputStream(file)) {
                    keyStore.load(in, password);
                }
            }
            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Unable to load " + type + " key store"
                    + (file == null ? "" : " " + file) + ": " + e.getMessage(), e);
        }
    }
}
