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
 * Loads a {@link KeyStore}; each {@code with} method returns a new builder, so a builder can be shared.
 */
public final class KeyStoreBuilder {

    private final String type;
    private final File file;
    private final String provider;
    private final char[] password;

    public KeyStoreBuilder() {
        this(KeyStoreType.JCEKS.name(), null, null, null);
    }

    private KeyStoreBuilder(String type, File file, String provider, char[] password) {
        this.type = type;
        this.file = file;
        this.provider = provider;
        this.password = password;
    }

    public KeyStoreBuilder withKeyStoreType(String type) {
        return new KeyStoreBuilder(type, file, provider, password);
    }

    public KeyStoreBuilder withKeyStoreFile(File file) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException("Key store file not found: " + file);
        }
        return new KeyStoreBuilder(type, file, provider, password);
    }

    public KeyStoreBuilder withProvider(String provider) {
        return new KeyStoreBuilder(type, file, provider, password);
    }

    public KeyStoreBuilder withPassword(char[] password) {
        return new KeyStoreBuilder(type, file, provider, password == null ? null : password.clone());
    }

    public KeyStore build() {
        try (InputStream in = file == null ? null : new FileInputStream(file)) {
            KeyStore keyStore = provider == null ? KeyStore.getInstance(type) : KeyStore.getInstance(type, provider);
            keyStore.load(in, password);
            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Unable to load " + type + " key store"
                    + (file == null ? "" : " " + file) + ": " + e.getMessage(), e);
        }
    }
}
