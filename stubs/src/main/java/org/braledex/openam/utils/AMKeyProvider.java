// Stand-in for the host server's default key store: a JCEKS file with its passwords in files beside it.
package org.braledex.openam.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.braledex.openam.shared.security.crypto.KeyStoreBuilder;
import org.braledex.openam.shared.security.crypto.KeyStoreType;

/**
 * The host server's default key store: the JCEKS file named by the setting {@value #KEYSTORE_PROPERTY}
 * (default "stubs/keystore/keystore.jceks"), whose store password is in the file ".storepass" and whose
 * entry password is in ".keypass", both beside the key store.
 */
public class AMKeyProvider {

    /** The setting holding the key store file. */
    public static final String KEYSTORE_PROPERTY = "org.braledex.openam.keystore.file";

    private final Path keystoreFile;
    private KeyStore keyStore;

    /**
     * Creates the provider over the key store named by the setting.
     */
    public AMKeyProvider() {
        this.keystoreFile = Paths.get(System.getProperty(KEYSTORE_PROPERTY, "stubs/keystore/keystore.jceks"))
                .toAbsolutePath().normalize();
    }

    /**
     * Returns the key store file.
     *
     * @return its absolute path
     */
    public String getKeystoreFilePath() {
        return keystoreFile.toString();
    }

    /**
     * Returns the key store password, read from ".storepass" beside the key store.
     *
     * @return the password
     * @throws IllegalStateException when the file cannot be read
     */
    public char[] getKeystorePass() {
        return readPassword(".storepass").toCharArray();
    }

    /**
     * Returns the password of the key store's entries, read from ".keypass" beside the key store.
     *
     * @return the password
     * @throws IllegalStateException when the file cannot be read
     */
    public String getPrivateKeyPass() {
        return readPassword(".keypass");
    }

    /**
     * Returns the key store, loaded on the first call.
     *
     * @return the key store
     * @throws IllegalStateException when it cannot be loaded
     */
    public synchronized KeyStore getKeyStore() {
        if (keyStore == null) {
            try {
                keyStore = new KeyStoreBuilder()
                        .withKeyStoreType(KeyStoreType.JCEKS.name())
                        .withKeyStoreFile(new File(getKeystoreFilePath()))
                        .withPassword(getKeystorePass())
                        .build();
            } catch (IOException e) {
                throw new IllegalStateException("Unable to open key store " + keystoreFile, e);
            }
        }
        return keyStore;
    }

    private String readPassword(String fileName) {
        Path file = keystoreFile.resolveSibling(fileName);
        try {
            return Files.readString(file, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read key store password file " + file, e);
        }
    }
}
