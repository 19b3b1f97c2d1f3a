package org.braledex.openam.secrets;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.List;
import java.util.Optional;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.homedirectory.AMHomeDirectoryService;
import org.braledex.openam.plugins.StartupType;
import org.braledex.openam.secrets.config.KeyStoreSecretStore;
import org.braledex.openam.secrets.config.PurposeMapping;
import org.braledex.openam.secrets.config.SecretsPlugin;
import org.braledex.openam.secrets.guice.SecretsGuiceModule;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.openam.utils.AMKeyProvider;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.CryptoKey;

/**
 * Plays the host server for the tests: the injector from SecretsGuiceModule and the host stand-ins, on a fresh home.
 */
public final class TestHost {

    public static final String RSA_LABEL = "am.services.oauth2.oidc.signing.RSA";
    /** A secret ID that the host declares globally and the first-time install leaves unmapped. */
    public static final String PEM_LABEL = "am.global.services.secrets.pem.decryption";

    public final Injector injector;
    public final AnnotatedServiceRegistry registry;
    public final SecretsPlugin plugin;
    public final Secrets secrets;

    private TestHost() throws Exception {
        System.setProperty(AMHomeDirectoryService.HOME_PROPERTY, tempDir().toString());
        injector = Guice.createInjector(new SecretsGuiceModule());
        InjectorHolder.setInjector(injector);
        registry = injector.getInstance(AnnotatedServiceRegistry.class);
        plugin = injector.getInstance(SecretsPlugin.class);
        secrets = injector.getInstance(Secrets.class);
    }

    /** A host on which the plug-in is installed. */
    public static TestHost installed() throws Exception {
        TestHost host = new TestHost();
        host.plugin.onInstall();
        return host;
    }

    /** A host on which the plug-in is installed and started for the first time. */
    public static TestHost started() throws Exception {
        TestHost host = installed();
        host.plugin.onStartup(StartupType.FIRST_TIME_INSTALL);
        return host;
    }

    public static Path tempDir() throws Exception {
        Files.createDirectories(Path.of("target"));
        return Files.createTempDirectory(Path.of("target").toAbsolutePath(), "test");
    }

    public static <S extends Secret> S active(SecretsProvider provider, String label, Class<S> type) throws Exception {
        return provider.getActiveSecret(Purpose.purpose(label, type)).getOrThrow();
    }

    public static List<CryptoKey> valid(SecretsProvider provider, String label) {
        return provider.getValidSecrets(Purpose.purpose(label, CryptoKey.class)).getOrThrowIfInterrupted().toList();
    }

    /** The public key under the alias in the host's default key store. */
    public static PublicKey publicKey(String alias) throws Exception {
        KeyStore keyStore = new AMKeyProvider().getKeyStore();
        return keyStore.getCertificate(alias).getPublicKey();
    }

    /** The stable ID the default key ID provider gives the alias for the label. */
    public static String keyId(String label, String alias) throws Exception {
        return SecretsUtils.getStaticId(label, alias, publicKey(alias));
    }

    /** The configuration of a store over the host's key store file with the given password secret IDs. */
    public static KeyStoreSecretStore keyStore(String id, String storePassword, String entryPassword) {
        return new KeyStoreSecretStore() {
            public String id() {
                return id;
            }

            public String file() {
                return new AMKeyProvider().getKeystoreFilePath();
            }

            public Optional<String> providerName() {
                return Optional.empty();
            }

            public Optional<String> storePassword() {
                return Optional.of(storePassword);
            }

            public Optional<String> keyEntryPassword() {
                return Optional.of(entryPassword);
            }

            public Multiple<PurposeMapping> mappings() {
                return null;
            }
        };
    }
}
