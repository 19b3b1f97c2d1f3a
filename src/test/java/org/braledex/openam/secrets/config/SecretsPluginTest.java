/*
 * Drives SecretsPlugin through install, first-time and normal startup, and upgrade, each time on a
 * freshly installed TestHost. First-time startup is checked for the encrypted password files, the
 * default stores, the mappings and the default service account. Normal startup is checked for the
 * one alias rewrite it makes. Upgrade is checked through a registry subclass that records each
 * schema install and service upgrade in call order. One last test checks that repeated starts
 * leave exactly one GoogleKMS security provider.
 */
package org.braledex.openam.secrets.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.security.DecodeAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.braledex.openam.homedirectory.AMHomeDirectoryService;
import org.braledex.openam.plugins.PluginTools;
import org.braledex.openam.plugins.StartupType;
import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.secrets.TestHost;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.utils.AMKeyProvider;
import org.junit.jupiter.api.Test;

class SecretsPluginTest {

    private static final String TRANSIENT_STATE = "am.authn.trees.transientstate.encryption";
    /**
     * Each service is looked up by its class's simple name, and that lookup has to return the
     * class itself.
     */
    private static final List<Class<?>> TYPES = List.of(GlobalSecrets.class, GoogleCloudServiceAccountService.class,
            KeyStoreSecretStore.class, HsmSecretStore.class, FileSystemSecretStore.class,
            EnvironmentAndSystemPropertySecretStore.class, GoogleKeyManagementServiceSecretStore.class,
            GoogleSecretManagerSecretStoreProvider.class);

    @Test
    void installRegistersTheServicesAndStoreTypes() throws Exception {
        AnnotatedServiceRegistry registry = TestHost.installed().registry;

        for (Class<?> type : TYPES) {
            assertEquals(type, registry.findTypeByServiceName(type.getSimpleName()));
        }
    }

    @Test
    void firstTimeStartupCreatesThePasswordFilesStoresMappingsAndAccount() throws Exception {
        // Both first-time startup types must have the same effects; each gets its own installed
        // host.
        for (StartupType type : List.of(StartupType.FIRST_TIME_INSTALL, StartupType.FIRST_TIME_DEMO_INSTALL)) {
            TestHost host = TestHost.installed();
            host.plugin.onStartup(type);

            Path secretsDir = AMHomeDirectoryService.getHomeDirectory().getPath().resolve(
                    AMHomeDirectoryService.getHomeDirectory().getEncryptedSecretsDir());
            AMKeyProvider keys = new AMKeyProvider();
            // The password files are stored encrypted; DecodeAction decrypts them back to the
            // keystore and entry passwords. storepass must be readable only by its owner.
            assertEquals(new String(keys.getKeystorePass()), decrypt(secretsDir.resolve("storepass")));
            assertEquals(keys.getPrivateKeyPass(), decrypt(secretsDir.resolve("entrypass")));
            assertEquals(Set.of(PosixFilePermission.OWNER_READ),
                    Files.getPosixFilePermissions(secretsDir.resolve("storepass")));

            assertTrue(host.registry.getGlobalInstance(FileSystemSecretStore.class, "default-passwords-store")
                    .isPresent());
            KeyStoreSecretStore keyStore = SecretsUtils.getDefaultKeyStore(host.registry);
            // The default keystore holds 39 mappings, and the transient-state label is mapped to
            // the alias directenctest.
            assertEquals(39, keyStore.mappings().idSet().size());
            assertEquals(List.of("directenctest"), keyStore.mappings().get(TRANSIENT_STATE).aliases());
            assertEquals(Set.of("*"), host.registry.getGlobalSingleton(GoogleCloudServiceAccountService.class)
                    .serviceAccounts().get("default").allowedRealms());
            assertNotNull(host.secrets.getGlobalSecrets());
        }

        TestHost withoutMappings = TestHost.installed();
        // Passing false skips the mappings, so the default keystore ends up with none.
        withoutMappings.plugin.onStartup(StartupType.FIRST_TIME_INSTALL, false);
        assertTrue(SecretsUtils.getDefaultKeyStore(withoutMappings.registry).mappings().idSet().isEmpty());
    }

    private static String decrypt(Path file) throws Exception {
        return new DecodeAction(Files.readString(file)).run();
    }

    @Test
    void ordinaryStartupMovesOnlyASingleTestAliasToDirectEncTest() throws Exception {
        // Cases traced: the single alias test becomes directenctest; two aliases, a different
        // alias and an absent mapping are all left as they were.
        assertEquals(List.of("directenctest"), normalStartup(List.of("test")));
        assertEquals(List.of("test", "x"), normalStartup(List.of("test", "x")));
        assertEquals(List.of("other"), normalStartup(List.of("other")));
        assertEquals(null, normalStartup(null));

        // With no default keystore registered, startup still starts the secrets, since a second
        // start fails.
        TestHost noKeyStore = TestHost.installed();
        noKeyStore.plugin.onStartup(StartupType.NORMAL_STARTUP);
        assertThrows(IllegalStateException.class, noKeyStore.secrets::start, "already started");
    }

    private static List<String> normalStartup(List<String> aliases) throws Exception {
        TestHost host = TestHost.installed();
        host.registry.createGlobalInstance("default-keystore", new DefaultKeyStoreSecretStore(new AMKeyProvider()));
        KeyStoreSecretStore keyStore = SecretsUtils.getDefaultKeyStore(host.registry);
        // As an earlier run left the registry, which is what lets the mapping be saved.
        host.injector.getInstance(SecretIdRegistry.class).registerSingletonSecretIds();
        if (aliases != null) {
            keyStore.mappings().add(TRANSIENT_STATE, SecretsUtils.purposeMapping(TRANSIENT_STATE, aliases));
        }
        host.plugin.onStartup(StartupType.NORMAL_STARTUP);
        // A second start must fail, which shows that onStartup started the secrets.
        assertThrows(IllegalStateException.class, host.secrets::start, "already started");
        PurposeMapping mapping = keyStore.mappings().get(TRANSIENT_STATE);
        return mapping == null ? null : mapping.aliases();
    }

    @Test
    void upgradeRunsTheStepsNewerThanTheOldVersion() throws Exception {
        // From 2.0.0 all five steps run in this order; from 2.0.2 only the last three run; from
        // 2.1.0 none run.
        assertEquals(List.of("upgrade KeyStoreSecretStore", "install GoogleKeyManagementServiceSecretStore",
                "install GoogleCloudServiceAccountService", "install GoogleSecretManagerSecretStoreProvider",
                "upgrade GoogleKeyManagementServiceSecretStore"), upgrade("2.0.0"));
        assertEquals(List.of("install GoogleCloudServiceAccountService",
                "install GoogleSecretManagerSecretStoreProvider", "upgrade GoogleKeyManagementServiceSecretStore"),
                upgrade("2.0.2"));
        assertEquals(List.of(), upgrade("2.1.0"));
    }

    private static List<String> upgrade(String fromVersion) throws Exception {
        TestHost host = TestHost.installed();
        List<String> calls = new ArrayList<>();
        // Records each call in order and then delegates, so the schemas are still installed or
        // upgraded for real.
        AnnotatedServiceRegistry registry = new AnnotatedServiceRegistry(host.injector) {
            @Override
            public synchronized void installSchema(Class<?> type) {
                calls.add("install " + type.getSimpleName());
                super.installSchema(type);
            }

            @Override
            public synchronized void upgradeService(Class<?> type) throws com.sun.identity.sm.SMSException,
                    com.iplanet.sso.SSOException {
                calls.add("upgrade " + type.getSimpleName());
                super.upgradeService(type);
            }
        };
        // Every type is installed first and the list is then cleared, so only the calls made by
        // upgrade remain.
        TYPES.forEach(registry::installSchema);
        calls.clear();
        SecretsPlugin plugin = new SecretsPlugin(new PluginTools(registry, host.secrets), registry, host.secrets,
                host.injector.getInstance(SecretIdRegistry.class));
        plugin.upgrade(fromVersion);
        // Whenever any step ran, the default service account must allow every realm.
        if (!calls.isEmpty()) {
            assertEquals(Set.of("*"), registry.getGlobalSingleton(GoogleCloudServiceAccountService.class)
                    .serviceAccounts().get("default").allowedRealms());
        }
        return calls;
    }

    @Test
    void theGoogleKmsProviderIsInstalledOnceAtStartup() throws Exception {
        // Starting two hosts in one JVM must still leave a single provider named GoogleKMS in the
        // security provider list.
        TestHost.started();
        TestHost.started();

        assertEquals(1, Arrays.stream(Security.getProviders())
                .filter(provider -> provider.getName().equals(Security.getProvider("GoogleKMS").getName())).count());
    }
}
