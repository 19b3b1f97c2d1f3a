/*
 * Installs, starts and upgrades the secrets configuration for the deployment: global secrets
 * settings, the Google Cloud service-account service and six secret store types. onInstall only
 * installs those types; onStartup starts the same eight, registers the global JCE provider and
 * then either seeds defaults or adjusts existing mappings. On a first-time install it writes
 * encrypted keystore passwords to disk, registers a file-based password store and a default
 * keystore, fills the keystore with purpose-to-alias mappings through MappingsCreator, and adds a
 * default service account. Secrets infrastructure is started only after all configuration steps
 * succeed, so any failure raised as PluginException leaves it unstarted.
 */
package org.braledex.openam.secrets.config;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.openam.homedirectory.AMHomeDirectoryService;
import org.braledex.openam.plugins.AmPlugin;
import org.braledex.openam.plugins.PluginException;
import org.braledex.openam.plugins.PluginTools;
import org.braledex.openam.plugins.StartupType;
import org.braledex.openam.plugins.VersionComparison;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.utils.AMKeyProvider;
import org.braledex.secrets.gcpkms.GoogleKmsProvider;
import org.braledex.util.LambdaExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the interface to the deployment plugin to perform installation or initialisation of support services, and
 * handle upgrading of versions.
 */
public final class SecretsPlugin implements AmPlugin {
    private static final Logger logger = LoggerFactory.getLogger(SecretsPlugin.class);
    /**
     * pluginTools installs and starts service and store types by class; serviceRegistry reads,
     * creates and upgrades stored configuration instances.
     */
    private final PluginTools pluginTools;
    private final AnnotatedServiceRegistry serviceRegistry;
    private final Secrets secrets;
    private final SecretIdRegistry secretIdRegistry;

    /**
     * Constructs an instance of the plugin.
     *
     * @param pluginTools the plugin tools.
     * @param serviceRegistry the service registry.
     * @param secrets the secrets instance.
     * @param secretIdRegistry the registry of secrets mapping ids.
     */
    @Inject
    public SecretsPlugin(PluginTools pluginTools, AnnotatedServiceRegistry serviceRegistry, Secrets secrets,
            SecretIdRegistry secretIdRegistry) {
        this.pluginTools = pluginTools;
        this.serviceRegistry = serviceRegistry;
        this.secrets = secrets;
        this.secretIdRegistry = secretIdRegistry;
    }

    @Override
    public String getPluginVersion() {
        // The highest threshold tested in upgrade is this same string.
        return "2.1.0";
    }

    @Override
    public void upgrade(String fromVersion) throws PluginException {
        // The three version checks are independent and run in order, so one upgrade call can apply
        // several of them; each runs only when compareVersionStrings returns a positive result for
        // fromVersion against its literal.
        if (VersionComparison.compareVersionStrings(fromVersion, "2.0.1") > 0) {
            try {
                serviceRegistry.upgradeService(KeyStoreSecretStore.class);
            } catch (SSOException | SMSException e) {
                throw new PluginException("Unable to upgrade keystore type config", e);
            }
        }

        // Only installs the store type; existing instances are not touched here.
        if (VersionComparison.compareVersionStrings(fromVersion, "2.0.2") > 0) {
            logger.debug("Installing Google KMS secret store type");
            pluginTools.installSecretsStoreType(GoogleKeyManagementServiceSecretStore.class);
        }

        if (VersionComparison.compareVersionStrings(fromVersion, "2.1.0") > 0) {
            logger.debug("Installing the Google Cloud Service Account service");
            pluginTools.installService(GoogleCloudServiceAccountService.class);

            logger.debug("Installing Google Secret Manager secret store type");
            pluginTools.installSecretsStoreType(GoogleSecretManagerSecretStoreProvider.class);

            // Both steps share one try, so a failure in either reports the same KMS message, and
            // the schema upgrade is skipped if creating the account fails.
            try {
                createDefaultGoogleServiceAccount();

                logger.debug("Updating Google KMS secret store schema");
                updateGoogleKmsMappingValidator();
            } catch (SMSException | SSOException e) {
                throw new PluginException("Unable to update Google KMS service configuration", e);
            }
        }
    }

    @Override
    public void onInstall() throws PluginException {
        // Installs exactly the eight types that onStartup later starts; installation alone does
        // not start them.
        pluginTools.installService(GlobalSecrets.class);
        pluginTools.installService(GoogleCloudServiceAccountService.class);
        pluginTools.installSecretsStoreType(KeyStoreSecretStore.class);
        pluginTools.installSecretsStoreType(HsmSecretStore.class);
        pluginTools.installSecretsStoreType(FileSystemSecretStore.class);
        pluginTools.installSecretsStoreType(EnvironmentAndSystemPropertySecretStore.class);
        pluginTools.installSecretsStoreType(GoogleKeyManagementServiceSecretStore.class);
        pluginTools.installSecretsStoreType(GoogleSecretManagerSecretStoreProvider.class);
    }

    @Override
    public void onStartup(StartupType startupType) throws PluginException {
        // Production path: default alias mappings are always created on a first-time install.
        onStartup(startupType, true);
    }

    /**
     * Startup method that allows optional creation of aliases for generated keys.
     *
     * @param startupType the startup type
     * @param createMappingsToGeneratedKeys whether default alias mappings should be created (useful for tests)
     * @throws PluginException if anything goes wrong
     */
    public void onStartup(StartupType startupType, boolean createMappingsToGeneratedKeys) throws PluginException {
        // Singleton secret ids are registered before any service or store type is started.
        secretIdRegistry.registerSingletonSecretIds();
        pluginTools.startService(GlobalSecrets.class);
        pluginTools.startService(GoogleCloudServiceAccountService.class);

        pluginTools.startSecretsStoreType(KeyStoreSecretStore.class);
        pluginTools.startSecretsStoreType(HsmSecretStore.class);
        pluginTools.startSecretsStoreType(FileSystemSecretStore.class);
        pluginTools.startSecretsStoreType(EnvironmentAndSystemPropertySecretStore.class);
        pluginTools.startSecretsStoreType(GoogleKeyManagementServiceSecretStore.class);
        pluginTools.startSecretsStoreType(GoogleSecretManagerSecretStoreProvider.class);

        // Runs on every startup, not just first install; failure to add the provider is only
        // logged, so startup continues.
        installGoogleKmsSecurityProvider();

        // A first-time install, demo or not, seeds defaults; every other startup type only patches
        // the existing default keystore mapping.
        if (isFirstTimeInstall(startupType)) {
            try {
                KeyStoreSecretStore defaultKeystore = createDefaultKeyStore();
                // With the flag false the passwords store and keystore are still created; only the
                // purpose mappings are skipped.
                if (createMappingsToGeneratedKeys) {
                    createDefaultPurposeMappings(defaultKeystore);
                }
            } catch (IOException | SSOException | SMSException e) {
                throw new PluginException("Unable to create default keystore and mappings", e);
            }

            // Kept in its own try so the error message tells the keystore step apart from the
            // service-account step.
            try {
                createDefaultGoogleServiceAccount();
            } catch (SSOException | SMSException e) {
                throw new PluginException("Unable to create default Google Cloud Platform service account", e);
            }

        } else {
            try {
                updateDefaultSecretsMappings();
            } catch (SSOException | SMSException e) {
                throw new PluginException("Unable to update default keystore mappings", e);
            }
        }

        // Finally, we can start the secrets infrastructure
        secrets.start();
    }

    private boolean isFirstTimeInstall(StartupType startupType) {
        // Both first-time variants are treated identically by this plugin.
        return startupType == StartupType.FIRST_TIME_INSTALL || startupType == StartupType.FIRST_TIME_DEMO_INSTALL;
    }

    private static void installGoogleKmsSecurityProvider() {
        logger.debug("Installing GCP KMS security provider");
        try {
            // Security.addProvider appends the provider at the lowest preference and returns its
            // 1-based position, or -1 when a provider with the same name is already present, which
            // keeps repeat startups harmless.
            int index = Security.addProvider(new GoogleKmsProvider());
            logger.debug("Installed GCP KMS provider at location {} (-1 means already installed)", index);
        } catch (SecurityException e) {
            logger.error("Unable to install Google KMS security provider - some functionality may not work", e);
        }
    }

    private void createDefaultGoogleServiceAccount() throws SSOException, SMSException {
        logger.debug("Creating default GCP service account configuration");
        final DefaultGoogleCloudServiceAccount defaultAccount = new DefaultGoogleCloudServiceAccount();
        // Also called from upgrade, so the account is added both on fresh installs and on upgrades
        // that pass the 2.1.0 check.
        GoogleCloudServiceAccountService gcpService = serviceRegistry
                .getGlobalSingleton(GoogleCloudServiceAccountService.class);
        // The account is stored in the collection under its own id, "default".
        gcpService.serviceAccounts().add(defaultAccount.id(), defaultAccount);
    }

    private KeyStoreSecretStore createDefaultKeyStore() throws IOException, SSOException, SMSException {
        // The encrypted-secrets directory from the home directory is resolved against the
        // installation path before use.
        Path secretsPath = pluginTools.resolveInstallationPath(
                AMHomeDirectoryService.getHomeDirectory().getEncryptedSecretsDir());
        // createDirectories succeeds if the directory already exists, so a rerun does not fail
        // here.
        Files.createDirectories(secretsPath);
        AMKeyProvider amKeyProvider = new AMKeyProvider();
        // Two files, storepass and entrypass, each hold the encrypted form of a password read from
        // AMKeyProvider; the file store registered below points at this same directory.
        SecretsUtils.writeSecretFile(secretsPath, "storepass", SecretsUtils.encryptSecret(amKeyProvider.getKeystorePass()));
        SecretsUtils.writeSecretFile(secretsPath, "entrypass", SecretsUtils.encryptSecret(amKeyProvider.getPrivateKeyPass().toCharArray()));
        // The passwords store is registered before the keystore instance that follows.
        FileSystemSecretStore passwordStore = new DefaultFileSystemSecretStore(secretsPath);
        serviceRegistry.createGlobalInstance(passwordStore.id(), passwordStore);

        // The keystore configuration is built from the same AMKeyProvider whose passwords were
        // just written.
        DefaultKeyStoreSecretStore defaultKeyStore = new DefaultKeyStoreSecretStore(amKeyProvider);

        serviceRegistry.createGlobalInstance(defaultKeyStore.id(), defaultKeyStore);

        // Read back the created default key store instance rather than returning the local one
        return serviceRegistry.getGlobalInstance(KeyStoreSecretStore.class, defaultKeyStore.id()).orElse(null);
    }

    /**
     * The plugin performs a one-time set of default key mappings at first startup when creating the default key store.
     *
     * @param defaultKeyStore the default key store
     * @throws SSOException if the configuration cannot be accessed
     * @throws SMSException if the configuration cannot be updated
     */
    private void createDefaultPurposeMappings(KeyStoreSecretStore defaultKeyStore) throws SSOException, SMSException {
        // Runs once per first-time install; later startups only adjust mappings through
        // updateDefaultSecretsMappings.
        new MappingsCreator(defaultKeyStore).create();
    }

    private void updateDefaultSecretsMappings() throws SSOException, SMSException, PluginException {
        logger.debug("Checking default-keystore mappings");
        // Looks up the instance by the id "default-keystore"; if it is absent, only a debug line
        // is logged and nothing changes. rethrowConsumer wraps the lambda because a plain Consumer
        // cannot throw the checked PluginException raised inside it.
        serviceRegistry.getGlobalInstance(KeyStoreSecretStore.class, "default-keystore")
                .ifPresentOrElse(LambdaExceptionUtils.rethrowConsumer(defaultKeyStore -> {
                            try {
                                PurposeMapping authTreeEncryptionMapping =
                                        defaultKeyStore.mappings().get("am.authn.trees.transientstate.encryption");

                                // A return here only leaves the lambda, so a keystore without this
                                // mapping is left as it is.
                                if (authTreeEncryptionMapping == null) {
                                    logger.debug("Auth tree encryption mapping doesn't exist - skipping upgrade");
                                    return;
                                }

                                // Works on a copy so the alias list can be edited before being
                                // written back through update.
                                List<String> aliases = new ArrayList<>(authTreeEncryptionMapping
                                        .aliases());
                                // Rewrites only a mapping whose sole alias is "test": ["test"]
                                // becomes ["directenctest"], while ["test", "x"] stops at the size
                                // check and ["x"] fails the remove, so both stay unchanged;
                                // rerunning after the change does nothing.
                                if (aliases.size() == 1 && aliases.remove("test")) {
                                    logger.debug("Updating default auth tree encryption alias from 'test' to "
                                            + "'directenctest'");
                                    aliases.add("directenctest");
                                    // The whole mapping is replaced, built from the same label and
                                    // the edited alias list.
                                    defaultKeyStore.mappings()
                                            .update("am.authn.trees.transientstate.encryption",
                                                    SecretsUtils.purposeMapping(
                                                            "am.authn.trees.transientstate.encryption",
                                                            aliases));
                                }
                            } catch (SSOException | SMSException e) {
                                throw new PluginException("Unable to update default keystore mappings", e);
                            }
                        }),
                        () -> logger.debug("Default keystore doesn't yet exist (hopefully upgrade is running)")
                );
    }

    private void updateGoogleKmsMappingValidator() throws SSOException, SMSException {
        // Upgrading the service applies its current schema, which carries the mapping validator
        // for this store type.
        serviceRegistry.upgradeService(GoogleKeyManagementServiceSecretStore.class);
    }

    /**
     * Utility class to create the default mappings in the default keystore.
     */
    static class MappingsCreator {
        /**
         * All mappings are added to this keystore's mappings collection.
         */
        private final KeyStoreSecretStore defaultKeyStore;

        MappingsCreator(KeyStoreSecretStore defaultKeyStore) {
            this.defaultKeyStore = defaultKeyStore;
        }

        /**
         * Create the default mappings.
         *
         * @throws SMSException if the configuration cannot be updated
         * @throws SSOException if the configuration cannot be accessed
         */
        void create() throws SMSException, SSOException {
            // Each step adds mappings through mappings().add, in this fixed order; an error from
            // any add stops the rest.
            createGenericSigningMappings();
            createRemoteConsentSigningMappings();
            createStatelessTokenSigningMappings();
            createOidcSigningMappings();
            createGenericEncryptionMappings();
            createIotSigningMappings();
            createUmaMappings();
        }

        /**
         * Every label here maps to a single alias, most to "test" or "directenctest".
         */
        private void createGenericEncryptionMappings() throws SSOException, SMSException {
            // Generic test alias for encryption
            createDefaultEncMapping("am.default.authentication.modules.persistentcookie.encryption",
                    "test");

            // OAuth2 stateless token encryption
            createDefaultEncMapping("am.services.oauth2.stateless.token.encryption",
                    "directenctest");

            // SAML2 JWT storage
            createDefaultEncMapping("am.global.services.saml2.client.storage.jwt.encryption",
                    "directenctest");

            // Generic OIDC Decryption (for Id_Tokens)
            createDefaultEncMapping("am.services.oauth2.oidc.decryption.RSA1.5", "test");
            createDefaultEncMapping("am.services.oauth2.oidc.decryption.RSA.OAEP", "test");
            createDefaultEncMapping("am.services.oauth2.oidc.decryption.RSA.OAEP.256", "test");

            // Remote Consent Agent encryption
            createDefaultEncMapping("am.services.oauth2.remote.consent.response.decryption", "test");

            createDefaultEncMapping("am.services.oauth2.remote.consent.request.encryption",
                    "selfserviceenctest");

            // Auth tree transient state
            createDefaultEncMapping("am.authn.trees.transientstate.encryption", "directenctest");

            // Default SAML2 SP and IDP encryption
            createDefaultEncMapping("am.default.applications.federation.entity.providers.saml2.idp.encryption",
                    "test");
            createDefaultEncMapping("am.default.applications.federation.entity.providers.saml2.sp.encryption",
                    "test");

            // Client Based session encryption
            createDefaultEncMapping("am.global.services.session.clientbased.encryption",
                    "test");

            // OIDC RP ID JWT Encryption+Decryption
            createDefaultEncMapping("am.services.oauth2.oidc.rp.idtoken.encryption", "test");

            // Node-specific Persistent Cookie alias
            createDefaultEncMapping("am.default.authentication.nodes.persistentcookie.encryption",
                    "test");
        }

        /**
         * Signing labels map to one of "hmacsigningtest" or "rsajwtsigningkey".
         */
        private void createGenericSigningMappings() throws SSOException, SMSException {

            // Generic dedicated signing key for Persistent Cookie.
            createDefaultSigningMapping("am.default.authentication.modules.persistentcookie.signing",
                    "hmacsigningtest");

            // OAuth2 JWT authenticity signing
            createDefaultSigningMapping("am.services.oauth2.jwt.authenticity.signing", "hmacsigningtest");

            // OpenID Connect agent ID token signing
            createDefaultSigningMapping("am.global.services.oauth2.oidc.agent.idtoken.signing",
                    "rsajwtsigningkey");

            // Generic Metadata token signing alias
            createDefaultSigningMapping("am.services.saml2.metadata.signing.RSA", "rsajwtsigningkey");

            // Default for SAML2 SP/IDP
            createDefaultSigningMapping("am.default.applications.federation.entity.providers.saml2.idp.signing",
                    "rsajwtsigningkey");
            createDefaultSigningMapping("am.default.applications.federation.entity.providers.saml2.sp.signing",
                    "rsajwtsigningkey");

            // Remote Consent Agent signing key
            createDefaultSigningMapping("am.services.oauth2.remote.consent.response.signing.RSA",
                    "rsajwtsigningkey");

            // Client Based Sessions signing key
            createDefaultSigningMapping("am.global.services.session.clientbased.signing",
                    "rsajwtsigningkey");

            // Node-specific Persistent Cookie alias
            createDefaultSigningMapping("am.default.authentication.nodes.persistentcookie.signing",
                    "hmacsigningtest");
        }

        /**
         * Each ES key size gets its matching es test alias; the RSA label uses "rsajwtsigningkey".
         */
        private void createRemoteConsentSigningMappings() throws SSOException, SMSException {
            // Remote consent agent signing of consent requests
            createDefaultSigningMapping("am.applications.agents.remote.consent.request.signing.ES256",
                    "es256test");
            createDefaultSigningMapping("am.applications.agents.remote.consent.request.signing.ES384",
                    "es384test");
            createDefaultSigningMapping("am.applications.agents.remote.consent.request.signing.ES512",
                    "es512test");
            createDefaultSigningMapping("am.applications.agents.remote.consent.request.signing.RSA",
                    "rsajwtsigningkey");
        }

        /**
         * Same ES and RSA alias pattern as the remote-consent request signing mappings.
         */
        private void createOidcSigningMappings() throws SSOException, SMSException {
            // General OIDC signing keys
            createDefaultSigningMapping("am.services.oauth2.oidc.signing.ES256", "es256test");
            createDefaultSigningMapping("am.services.oauth2.oidc.signing.ES384", "es384test");
            createDefaultSigningMapping("am.services.oauth2.oidc.signing.ES512", "es512test");
            createDefaultSigningMapping("am.services.oauth2.oidc.signing.RSA", "rsajwtsigningkey");
            // OIDC relying party JWT authenticity signing
            createDefaultSigningMapping("am.services.oauth2.oidc.rp.jwt.authenticity.signing",
                    "rsajwtsigningkey");
        }

        /**
         * Adds five stateless signing labels, one per algorithm family, including an HMAC entry.
         */
        private void createStatelessTokenSigningMappings() throws SSOException, SMSException {
            // Used to sign stateless tokens
            createDefaultSigningMapping("am.services.oauth2.stateless.signing.ES256", "es256test");
            createDefaultSigningMapping("am.services.oauth2.stateless.signing.ES384", "es384test");
            createDefaultSigningMapping("am.services.oauth2.stateless.signing.ES512", "es512test");
            createDefaultSigningMapping("am.services.oauth2.stateless.signing.RSA", "rsajwtsigningkey");
            createDefaultSigningMapping("am.services.oauth2.stateless.signing.HMAC", "hmacsigningtest");
        }

        /**
         * Shares "hmacsigningtest" with the persistent cookie and OAuth2 JWT authenticity
         * mappings.
         */
        private void createIotSigningMappings() throws SMSException, SSOException {
            // IoT JWT issuer signing
            createDefaultSigningMapping("am.services.iot.jwt.issuer.signing", "hmacsigningtest");
        }

        /**
         * Same alias as stateless token encryption and auth tree transient state.
         */
        private void createUmaMappings() throws SSOException, SMSException {
            // UMA PCT
            createDefaultEncMapping("am.services.uma.pct.encryption", "directenctest");
        }

        /**
         * The label is both the key in the mappings collection and the name inside the purpose
         * mapping, which holds a one-element alias list.
         */
        private void createDefaultSigningMapping(String label, String alias) throws SSOException, SMSException {
            defaultKeyStore.mappings().add(
                    label,
                    SecretsUtils.purposeMapping(label, Collections.singletonList(alias)));
        }

        /**
         * Same body as createDefaultSigningMapping; the separate name only groups the encryption
         * calls.
         */
        private void createDefaultEncMapping(String label, String alias) throws SSOException, SMSException {
            defaultKeyStore.mappings().add(
                    label,
                    SecretsUtils.purposeMapping(label, Collections.singletonList(alias)));
        }
    }

    /**
     * Settings for the "default-passwords-store" file store over the directory holding storepass
     * and entrypass.
     */
    private static final class DefaultFileSystemSecretStore implements FileSystemSecretStore {
        private final Path secretsPath;

        DefaultFileSystemSecretStore(Path secretsPath) {
            this.secretsPath = secretsPath;
        }

        @Override
        public String id() {
            return "default-passwords-store";
        }

        @Override
        public String directory() {
            // Returns the absolute form, so the stored setting does not depend on the working
            // directory.
            return secretsPath.toAbsolutePath().toString();
        }

        @Override
        public Optional<String> suffix() {
            // No suffix is configured, so the files are named storepass and entrypass exactly.
            return Optional.empty();
        }

        @Override
        public PropertyFormat format() {
            // Matches the files written by createDefaultKeyStore, whose contents are encrypted
            // with SecretsUtils.encryptSecret.
            return PropertyFormat.ENCRYPTED_PLAIN;
        }
    }

    /**
     * Fixed settings for the service account added under the id "default".
     */
    private static final class DefaultGoogleCloudServiceAccount
            implements GoogleCloudServiceAccountService.GoogleCloudServiceAccount {

        @Override
        public String id() {
            return "default";
        }

        @Override
        public Optional<String> credentialsSecretId() {
            // No credentials secret id is set for this account.
            return Optional.empty();
        }

        @Override
        public Set<String> allowedRealms() {
            // The allowed-realms set holds the single entry "*".
            return Set.of("*");
        }
    }
}
