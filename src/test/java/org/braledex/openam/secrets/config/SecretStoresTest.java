/*
 * Exercises each kind of secret store through the global secrets: a file-system store with a file
 * suffix, the environment and system-property store, a keystore store, an HSM store backed by
 * SoftHSM through SunPKCS11, and the system property that selects the key ID provider. The setup
 * registers a plain file-system store holding the keystore passwords and the HSM PIN under labels.
 * The keystore and HSM stores name those labels rather than the passwords themselves, so the setup
 * store has to be in place before either of them is resolved. Keystore and HSM cases register
 * their store and then add purpose mappings before asking for a key.
 */
package org.braledex.openam.secrets.config;

import static java.util.Collections.singletonList;
import static org.braledex.openam.secrets.TestHost.PEM_LABEL;
import static org.braledex.openam.secrets.TestHost.RSA_LABEL;
import static org.braledex.openam.secrets.TestHost.active;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;
import java.util.Optional;

import org.braledex.openam.secrets.DefaultKeyStoreKeyIdProvider;
import org.braledex.openam.secrets.KeyStoreKeyIdProvider;
import org.braledex.openam.secrets.SecretInitialisationException;
import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.secrets.TestHost;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.openam.utils.AMKeyProvider;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.util.time.Duration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SecretStoresTest {

    private TestHost host;
    private Path passwords;

    @BeforeEach
    void start() throws Exception {
        host = TestHost.started();
        AMKeyProvider keys = new AMKeyProvider();
        passwords = TestHost.tempDir();
        // The file names are the labels that the stores built below give as storePassword and
        // keyEntryPassword.
        Files.writeString(passwords.resolve("test.storepass"), new String(keys.getKeystorePass()));
        Files.writeString(passwords.resolve("test.entrypass"), keys.getPrivateKeyPass());
        // The PIN must match the one softhsm2-util is given when it initialises the token in the
        // HSM test.
        Files.writeString(passwords.resolve("hsm.pin"), "1234");
        host.registry.createGlobalInstance("test-passwords",
                SecretsUtils.fileSystemSecretStore("test-passwords", passwords, PropertyFormat.PLAIN));
    }

    private String secretText(String label) throws Exception {
        return new String(active(host.secrets.getGlobalSecrets(), label, GenericSecret.class).revealAsUtf8());
    }

    @Test
    void fileSystemStoreReadsOneFilePerSecretIdWithTheSuffix() throws Exception {
        Path dir = TestHost.tempDir();
        // Only files ending in the suffix are served, under their name minus the suffix. The
        // expected value is the decoded text, so this store decodes its files as Base64.
        Files.writeString(dir.resolve("file.secret.txt"), Base64.getEncoder().encodeToString("hello".getBytes()));
        Files.writeString(dir.resolve("file.other"), Base64.getEncoder().encodeToString("no suffix".getBytes()));
        host.registry.createGlobalInstance("suffixed", new FileSystemSecretStore() {
            public String id() {
                return "suffixed";
            }

            public String directory() {
                return dir.toString();
            }

            public Optional<String> suffix() {
                return Optional.of(".txt");
            }
        });

        assertEquals("hello", secretText("file.secret"));
        // file.other does not end in .txt, so no secret is found under that name.
        assertThrows(NoSuchSecretException.class, () -> secretText("file.other"));
    }

    @Test
    void environmentVariableComesBeforeSystemProperty() throws Exception {
        // The first assertion holds only when the process environment defines ENVSECRET; the
        // environment value then wins over the property set here. property.secret exists only as a
        // property, so it is served from there.
        System.setProperty("ENVSECRET", Base64.getEncoder().encodeToString("from property".getBytes()));
        System.setProperty("property.secret", Base64.getEncoder().encodeToString("property only".getBytes()));

        assertEquals("from environment", secretText("ENVSECRET"));
        assertEquals("property only", secretText("property.secret"));
    }

    /**
     * Builds a keystore store that reads its passwords by label from the setup store. The lease
     * length decides how long a loaded keystore is reused, and zero makes the reload test see a
     * replaced file on the next lookup.
     */
    private KeyStoreSecretStore keyStore(String file, Optional<String> provider, long leaseMinutes) {
        return new KeyStoreSecretStore() {
            public String id() {
                return "test-keys";
            }

            public String file() {
                return file;
            }

            public Optional<String> providerName() {
                return provider;
            }

            public Optional<String> storePassword() {
                return Optional.of("test.storepass");
            }

            public Optional<String> keyEntryPassword() {
                return Optional.of("test.entrypass");
            }

            public Duration leaseExpiryDuration() {
                return Duration.duration(leaseMinutes, java.util.concurrent.TimeUnit.MINUTES);
            }

            public Multiple<PurposeMapping> mappings() {
                return null;
            }
        };
    }

    private void mapTestKeys(String label, String alias) throws Exception {
        // Looks up the store instance the registry holds, rather than the one built by keyStore(),
        // and adds a mapping from the label to a single alias.
        host.registry.getGlobalInstance(KeyStoreSecretStore.class, "test-keys").orElseThrow().mappings()
                .add(label, SecretsUtils.purposeMapping(label, singletonList(alias)));
    }

    @Test
    void keyStoreStoreMissingFileFailsNamingIt() throws Exception {
        host.registry.createGlobalInstance("test-keys", keyStore("target/no-such.jceks", Optional.empty(), 5));

        // Resolving the global secrets loads every store, so the missing file makes this call
        // fail. The cause's message has to name the path.
        SecretInitialisationException e = assertThrows(SecretInitialisationException.class,
                () -> host.secrets.getGlobalSecrets());
        assertTrue(e.getCause().getMessage().contains("target/no-such.jceks"), e.getCause().getMessage());
    }

    @Test
    void keyStoreStoreIgnoresABlankProviderAndReloadsAReplacedFileAfterTheLease() throws Exception {
        AMKeyProvider keys = new AMKeyProvider();
        Path file = TestHost.tempDir().resolve("keys.jceks");
        Files.copy(Path.of(keys.getKeystoreFilePath()), file);
        // A provider name made only of a space must be treated as absent, and a lease of zero
        // minutes allows the keystore to be reloaded straight away.
        host.registry.createGlobalInstance("test-keys", keyStore(file.toString(), Optional.of(" "), 0));
        mapTestKeys(PEM_LABEL, "test");
        assertEquals(TestHost.publicKey("test"),
                active(host.secrets.getGlobalSecrets(), PEM_LABEL, CryptoKey.class).getPublicKey().orElseThrow());

        KeyStore replaced = keys.getKeyStore();
        KeyStore.PasswordProtection entryPassword = new KeyStore.PasswordProtection(
                keys.getPrivateKeyPass().toCharArray());
        // Puts the rsajwtsigningkey entry under the alias test and writes it over the copied file.
        // The same label must then resolve to the other public key, which shows the file was read
        // again.
        replaced.setEntry("test", replaced.getEntry("rsajwtsigningkey", entryPassword), entryPassword);
        try (OutputStream out = Files.newOutputStream(file)) {
            replaced.store(out, keys.getKeystorePass());
        }
        assertEquals(TestHost.publicKey("rsajwtsigningkey"),
                active(host.secrets.getGlobalSecrets(), PEM_LABEL, CryptoKey.class).getPublicKey().orElseThrow());
    }

    @Test
    void hsmKeysResolveThroughMappingsWithThePinFromASecret() throws Exception {
        // Needs SOFTHSM2_CONF in the environment. The test writes that config so tokens go to a
        // fresh temporary directory, then initialises a token with user PIN 1234 and requires the
        // tool to exit with 0.
        Path conf = Path.of(System.getenv("SOFTHSM2_CONF"));
        Path tokens = Files.createDirectories(TestHost.tempDir().resolve("tokens"));
        Files.createDirectories(conf.getParent());
        Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test",
                "--pin", "1234", "--so-pin", "5678").inheritIO().start();
        assertEquals(0, init.waitFor());
        Path pkcs11 = conf.getParent().resolve("pkcs11.cfg");
        Files.writeString(pkcs11, "name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n");
        // Configures SunPKCS11 from the written file for slot list index 0. The token is opened
        // with the PIN, and the rsajwtsigningkey entry is copied in as hsmkey; no protection
        // parameter is passed for the entry.
        Provider provider = Security.getProvider("SunPKCS11").configure(pkcs11.toString());
        KeyStore token = KeyStore.getInstance("PKCS11", provider);
        token.load(null, "1234".toCharArray());
        AMKeyProvider keys = new AMKeyProvider();
        token.setEntry("hsmkey", keys.getKeyStore().getEntry("rsajwtsigningkey",
                new KeyStore.PasswordProtection(keys.getPrivateKeyPass().toCharArray())), null);

        host.registry.createGlobalInstance("hsm", new HsmSecretStore() {
            public String id() {
                return "hsm";
            }

            public String file() {
                return pkcs11.toString();
            }

            public String storePassword() {
                // A label, not the PIN itself: the PIN is read from the hsm.pin file in the setup
                // store.
                return "hsm.pin";
            }

            public Multiple<PurposeMapping> mappings() {
                return null;
            }
        });
        // Removes the default keystore's mapping for RSA_LABEL, so that the label can only resolve
        // through the HSM mapping added next.
        SecretsUtils.getDefaultKeyStore(host.registry).mappings().remove(RSA_LABEL);
        host.registry.getGlobalInstance(HsmSecretStore.class, "hsm").orElseThrow().mappings()
                .add(RSA_LABEL, SecretsUtils.purposeMapping(RSA_LABEL, singletonList("hsmkey")));

        // The key is used through the JCA without naming the HSM's provider.
        CryptoKey key = active(host.secrets.getGlobalSecrets(), RSA_LABEL, CryptoKey.class);
        // Signs one byte with the exported private key and verifies the signature with the
        // certificate, which proves the two belong together.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) key.export(KeyFormatRaw.INSTANCE));
        signer.update(new byte[] {1});
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key.getCertificate().orElseThrow());
        verifier.update(new byte[] {1});
        assertTrue(verifier.verify(signer.sign()));
        // The stable ID is derived from the label, the alias hsmkey and the public key of the
        // copied entry.
        assertEquals(SecretsUtils.getStaticId(RSA_LABEL, "hsmkey", TestHost.publicKey("rsajwtsigningkey")),
                key.getStableId());
    }

    /** A key ID provider named by the system property. */
    public static class FixedKeyIdProvider implements KeyStoreKeyIdProvider {
        /**
         * Ignores the secret ID and the keystore and builds the ID from the alias alone, so the
         * test can see whether this provider was used.
         */
        @Override
        public Optional<String> getKeyId(String secretId, String alias, KeyStore keyStore) {
            return Optional.of("fixed." + alias);
        }
    }

    @Test
    void keyIdsComeFromTheProviderTheSystemPropertyNames() throws Exception {
        String property = "org.braledex.openam.secrets.keystore.keyid.provider";
        try {
            // A class name that cannot be loaded makes the lookup fall back to
            // DefaultKeyStoreKeyIdProvider.
            System.setProperty(property, "no.such.Provider");
            assertInstanceOf(DefaultKeyStoreKeyIdProvider.class, SecretsUtils.getKeyStoreKeyIdProvider());

            System.setProperty(property, FixedKeyIdProvider.class.getName());
            // With this class named, RSA_LABEL, mapped in the default keystore to
            // rsajwtsigningkey, gets the ID fixed.rsajwtsigningkey.
            assertEquals("fixed.rsajwtsigningkey",
                    active(host.secrets.getGlobalSecrets(), RSA_LABEL, CryptoKey.class).getStableId());
        } finally {
            // Clearing the property in finally keeps later tests in the same JVM on the default
            // provider, even when an assertion fails.
            System.clearProperty(property);
        }
    }
}
