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

/**
 * The host's default key store: the JCEKS file of the setting "org.braledex.openam.keystore.file" (default
 * "stubs/keystore/keystore.jceks"), with its store and entry passwords in ".storepass" and ".keypass" beside it.
 */
public class AMKeyProvider {

    private final Path keystoreFile = Paths.get(System.getProperty("org.braledex.openam.keystore.file",
            "stubs/keystore/keystore.jceks")).toAbsolutePath().normalize();
    private KeyStore keyStore;

    public String getKeystoreFilePath() {
        return keystoreFile.toString();
    }

    public char[] getKeystorePass() {
        return readPassword(".storepass").toCharArray();
    }

    public String getPrivateKeyPass() {
        return readPassword(".keypass");
    }

    public synchronized KeyStore getKeyStore() {
        if (keyStore == null) {
            try {
                keyStore = new KeyStoreBuilder().withKeyStoreFile(new File(getKeystoreFilePath()))
                        .withPassword(getKeystorePass()).build();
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
