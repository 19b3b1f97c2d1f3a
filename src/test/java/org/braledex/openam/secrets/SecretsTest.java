/*
 * Runs the secrets service end to end on a freshly started host. Each test builds stores through
 * the annotated service registry, then reads secrets through the facades that Secrets hands out
 * and checks stable key IDs, revealed values and failures. Helpers create file-system stores that
 * hold one file per secret, and they set up realm /alpha with a key store whose passwords live
 * only in a global store, which drives the fall-back and ordering checks. Expected IDs come from
 * TestHost.keyId, which hashes alias, label and public key, so a check fails if a secret resolves
 * from the wrong alias.
 */
package org.braledex.openam.secrets;

import static java.util.Collections.singletonList;
import static org.braledex.openam.secrets.TestHost.RSA_LABEL;
import static org.braledex.openam.secrets.TestHost.active;
import static org.braledex.openam.secrets.TestHost.keyId;
import static org.braledex.openam.secrets.TestHost.valid;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.secrets.config.FileSystemSecretStore;
import org.braledex.openam.secrets.config.KeyStoreSecretStore;
import org.braledex.openam.secrets.config.PropertyFormat;
import org.braledex.openam.utils.AMKeyProvider;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsTrustManager;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.util.Options;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SecretsTest {

    private static final Realm ALPHA = Realm.of("/alpha");
    private TestHost host;

    /**
     * Each test gets a new injector and a new temporary home directory, because TestHost sets the
     * home property to a fresh directory before it builds the injector, and then runs install and
     * first-time startup.
     */
    @BeforeEach
    void start() throws Exception {
        host = TestHost.started();
    }

    /**
     * getDefaultKeyStore throws IllegalStateException when no default key store exists; first-time
     * startup creates one, so it is present here.
     */
    private KeyStoreSecretStore defaultKeyStore() throws Exception {
        return SecretsUtils.getDefaultKeyStore(host.registry);
    }

    /**
     * The arguments come in name/value pairs: each name becomes a file name, which is the secret's
     * label, and each value becomes the file's content. A null realm registers the store globally
     * and any other realm registers it under that realm. The directory is returned so a caller can
     * add files later.
     */
    private Path fileStore(Realm realm, String id, String... namesAndValues) throws Exception {
        Path dir = TestHost.tempDir();
        // The loop steps by two, so ("a", "1", "b", "2") writes file a holding 1 and file b
        // holding 2.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Files.writeString(dir.resolve(namesAndValues[i]), namesAndValues[i + 1]);
        }
        // With PLAIN format the file content is the secret as it stands: a file holding "realm"
        // reveals as "realm" below.
        FileSystemSecretStore store = SecretsUtils.fileSystemSecretStore(id, dir, PropertyFormat.PLAIN);
        if (realm == null) {
            host.registry.createGlobalInstance(id, store);
        } else {
            host.registry.createRealmInstance(realm, id, store);
        }
        return dir;
    }

    /** Realm /alpha: a file store and a key store whose passwords only a global store holds. */
    private void alphaStores() throws Exception {
        // The host key store's passwords are written to a global file store under alpha.storepass
        // and alpha.entrypass, the IDs that the realm key store uses for its passwords. The realm
        // store therefore opens only if its password lookups fall through to global secrets.
        AMKeyProvider keys = new AMKeyProvider();
        fileStore(null, "alpha-passwords", "alpha.storepass", new String(keys.getKeystorePass()),
                "alpha.entrypass", keys.getPrivateKeyPass(), "shared.secret", "global", "global.only", "g");
        // shared.secret is "realm" here and "global" in the global store, while global.only exists
        // only globally; the precedence test reads both.
        fileStore(ALPHA, "alpha-files", "shared.secret", "realm");
        host.registry.createRealmInstance(ALPHA, "alpha-keys",
                TestHost.keyStore("alpha-keys", "alpha.storepass", "alpha.entrypass"));
        // The realm key store maps RSA_LABEL to alias "test", while the default global store maps
        // it to rsajwtsigningkey, so realm and global answers can be told apart.
        host.registry.getRealmInstance(KeyStoreSecretStore.class, ALPHA, "alpha-keys").orElseThrow()
                .mappings().add(RSA_LABEL, SecretsUtils.purposeMapping(RSA_LABEL, singletonList("test")));
    }

    @Test
    void globalSecretsResolveTheDefaultKeyStoreUnlockedByThePasswordFiles() throws Exception {
        SecretsProviderFacade global = host.secrets.getGlobalSecrets();
        Purpose<CryptoKey> purpose = Purpose.purpose(RSA_LABEL, CryptoKey.class);
        String id = keyId(RSA_LABEL, "rsajwtsigningkey");

        // Active, named and valid lookups all agree on the single key that first-time startup
        // maps. The named lookup takes the stable ID, not the alias.
        assertEquals(id, global.getActiveSecret(purpose).getOrThrow().getStableId());
        assertEquals(id, global.getNamedSecret(purpose, id).getOrThrow().getStableId());
        assertEquals(List.of(id), valid(global, RSA_LABEL).stream().map(CryptoKey::getStableId).toList());
        // A stable ID that no store holds makes getOrThrow throw NoSuchSecretException.
        assertThrows(NoSuchSecretException.class, () -> global.getNamedSecret(purpose, "other").getOrThrow());
    }

    @Test
    void realmSecretsComeFirstAndFallBackToGlobal() throws Exception {
        alphaStores();
        SecretsProviderFacade realm = host.secrets.getRealmSecrets(ALPHA);

        // The realm's own store wins over the global one for the same label.
        assertEquals("realm", new String(active(realm, "shared.secret", GenericSecret.class).revealAsUtf8()));
        // A label that the realm does not hold falls back to the global stores.
        assertEquals("g", new String(active(realm, "global.only", GenericSecret.class).revealAsUtf8()));
        assertEquals(keyId(RSA_LABEL, "test"), active(realm, RSA_LABEL, CryptoKey.class).getStableId());
        // Valid secrets are listed with the realm's key first and the global key after it, so this
        // list order is part of the contract.
        assertEquals(List.of(keyId(RSA_LABEL, "test"), keyId(RSA_LABEL, "rsajwtsigningkey")),
                valid(realm, RSA_LABEL).stream().map(CryptoKey::getStableId).toList());
    }

    @Test
    void aLockedStoreThatNothingUnlocksFailsTheLookup() throws Exception {
        // No store holds "no.such.password", so the store cannot be opened. Creating it succeeds;
        // the failure shows up only when getGlobalSecrets builds the facade.
        host.registry.createGlobalInstance("locked", TestHost.keyStore("locked", "no.such.password", "entrypass"));

        assertThrows(SecretInitialisationException.class, () -> host.secrets.getGlobalSecrets());
    }

    @Test
    void activeFacadesHoldOnlyTheActiveSecret() throws Exception {
        alphaStores();
        // Two aliases in order: the first one is the active key and both count as valid.
        defaultKeyStore().mappings().update(RSA_LABEL,
                SecretsUtils.purposeMapping(RSA_LABEL, List.of("rsajwtsigningkey", "test")));

        // The full global facade returns both valid keys.
        assertEquals(2, valid(host.secrets.getGlobalSecrets(), RSA_LABEL).size());
        // The active-only global facade keeps just the first alias.
        assertEquals(List.of(keyId(RSA_LABEL, "rsajwtsigningkey")), valid(host.secrets.getActiveGlobalSecrets(),
                RSA_LABEL).stream().map(CryptoKey::getStableId).toList());
        // The active realm facade yields only the realm's "test" key; the global key is left out,
        // unlike the two-key list that getRealmSecrets gives.
        assertEquals(List.of(keyId(RSA_LABEL, "test")), valid(host.secrets.getActiveRealmSecrets(ALPHA),
                RSA_LABEL).stream().map(CryptoKey::getStableId).toList());
    }

    @Test
    void configurationChangesAreSeenByTheNextLookup() throws Exception {
        assertEquals(keyId(RSA_LABEL, "rsajwtsigningkey"),
                active(host.secrets.getGlobalSecrets(), RSA_LABEL, CryptoKey.class).getStableId());
        // Changing a mapping in place is enough; the next getGlobalSecrets call sees the new
        // active key.
        defaultKeyStore().mappings().update(RSA_LABEL, SecretsUtils.purposeMapping(RSA_LABEL, List.of("test")));
        assertEquals(keyId(RSA_LABEL, "test"),
                active(host.secrets.getGlobalSecrets(), RSA_LABEL, CryptoKey.class).getStableId());

        // A store added after earlier lookups is also picked up by the next facade.
        fileStore(null, "added", "added.secret", "new");
        assertEquals("new", new String(active(host.secrets.getGlobalSecrets(), "added.secret",
                GenericSecret.class).revealAsUtf8()));

        alphaStores();
        assertEquals("realm", new String(active(host.secrets.getRealmSecrets(ALPHA), "shared.secret",
                GenericSecret.class).revealAsUtf8()));
        // Once the realm's configuration is deleted, the realm facade falls back to the global
        // value of shared.secret.
        host.registry.deleteRealm(ALPHA);
        assertEquals("global", new String(active(host.secrets.getRealmSecrets(ALPHA), "shared.secret",
                GenericSecret.class).revealAsUtf8()));
    }

    @Test
    void defaultingPurposeTriesTheInstancePurposeThenTheDefault() throws Exception {
        String custom = "am.services.oauth2.stateless.signing.ES256";
        // The instance name is formatted into the template. For "ES 256" the expected label is the
        // ES256 one, so the space is dropped; "ES_256" at the valid-secrets check maps the same
        // way.
        DefaultingPurpose<CryptoKey> purpose = new DefaultingPurpose<>(Purpose.purpose(RSA_LABEL, CryptoKey.class),
                "am.services.oauth2.stateless.signing.%s");
        SecretsProviderFacade global = host.secrets.getGlobalSecrets();

        assertEquals(keyId(custom, "es256test"), global.getActiveSecret(purpose, "ES 256").getOrThrow().getStableId());
        // "unknown" forms a label that no store maps, so the lookup falls back to the default RSA
        // purpose.
        assertEquals(keyId(RSA_LABEL, "rsajwtsigningkey"),
                global.getActiveSecret(purpose, "unknown").getOrThrow().getStableId());
        // An empty instance name also ends at the default purpose.
        assertEquals(keyId(RSA_LABEL, "rsajwtsigningkey"), global.getActiveSecret(purpose, "").getOrThrow()
                .getStableId());
        assertEquals(List.of(keyId(custom, "es256test")), global.getValidSecrets(purpose, "ES_256")
                .getOrThrowIfInterrupted().map(CryptoKey::getStableId).toList());
        // A named lookup with an unmapped instance finds the default key by its stable ID.
        assertEquals(keyId(RSA_LABEL, "rsajwtsigningkey"), global.getNamedSecret(purpose, "unknown",
                keyId(RSA_LABEL, "rsajwtsigningkey")).getOrThrow().getStableId());
    }

    @Test
    void referencesResolveWhenUsedAndNeedAProvider() throws Exception {
        SecretsReferenceProvider references = host.secrets.getGlobalSecrets().getSecretsReferenceProvider();
        // Asking for a reference to an unmapped label does not throw; the failure waits until get
        // is called.
        SecretReference<CryptoKey> unknown = references.get(Purpose.purpose("no.such.label", CryptoKey.class));

        assertEquals(keyId(RSA_LABEL, "rsajwtsigningkey"),
                references.get(Purpose.purpose(RSA_LABEL, CryptoKey.class)).get().getStableId());
        assertThrows(NoSuchSecretException.class, unknown::get);
        // A provider built without a facade throws UnavailableSecretReferenceException as soon as
        // a reference is requested, before any get.
        assertThrows(UnavailableSecretReferenceException.class,
                () -> new SecretsReferenceProvider(null).get(Purpose.purpose(RSA_LABEL, CryptoKey.class)));
    }

    @Test
    void theTrustManagerTrustsOnlyThePurposesCertificates() throws Exception {
        // Both certificates come from the same host key store file, so only the purpose mapping
        // decides which one is trusted.
        KeyStore keyStore = new AMKeyProvider().getKeyStore();
        SecretsTrustManager trustManager = host.secrets.getGlobalSecrets()
                .getTrustManager(Purpose.purpose(RSA_LABEL, CryptoKey.class), Options.defaultOptions());

        assertDoesNotThrow(() -> trustManager.checkServerTrusted(
                new X509Certificate[] {(X509Certificate) keyStore.getCertificate("rsajwtsigningkey")}, "RSA"));
        // "test" is in the key store but not mapped to the purpose globally, so checkServerTrusted
        // rejects it.
        assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(
                new X509Certificate[] {(X509Certificate) keyStore.getCertificate("test")}, "RSA"));
    }

    @Test
    void theWrapperStoreServesAProviderReadOnly() throws Exception {
        SecretsProviderWrapperStore<CryptoKey> store =
                new SecretsProviderWrapperStore<>(host.secrets.getGlobalSecrets(), CryptoKey.class);
        Purpose<CryptoKey> purpose = Purpose.purpose(RSA_LABEL, CryptoKey.class);

        assertEquals(keyId(RSA_LABEL, "rsajwtsigningkey"), store.getActive(purpose).getOrThrow().getStableId());
        // The raw cast gets past the generic type so that a GenericSecret purpose reaches a store
        // built for CryptoKey. The store checks the type at run time and throws
        // IllegalArgumentException.
        @SuppressWarnings({"unchecked", "rawtypes"})
        SecretsProviderWrapperStore<GenericSecret> raw = (SecretsProviderWrapperStore) store;
        assertThrows(IllegalArgumentException.class,
                () -> raw.getActive(Purpose.purpose("storepass", GenericSecret.class)));
        // The wrapper only reads: rotate, retire and revoke each throw
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> store.rotate(purpose, "x"));
        assertThrows(UnsupportedOperationException.class, () -> store.retire(purpose, "x"));
        assertThrows(UnsupportedOperationException.class, () -> store.revoke("x"));
    }

    @Test
    void theServiceServesOnlyOnceStartedAndNamesItsTypes() throws Exception {
        // A host that is installed but not started refuses both global and realm facades with
        // IllegalStateException.
        Secrets notStarted = TestHost.installed().secrets;
        assertThrows(IllegalStateException.class, notStarted::getGlobalSecrets);
        assertThrows(IllegalStateException.class, () -> notStarted.getRealmSecrets(ALPHA));
        // Starting an already started service also throws IllegalStateException.
        assertThrows(IllegalStateException.class, host.secrets::start);

        // Store configuration type names, including HsmSecretStore, count as secret services.
        // GlobalSecrets does not count as one; it is the only name here that
        // isGlobalSecretsService accepts.
        assertTrue(host.secrets.isSecretService("KeyStoreSecretStore"));
        assertTrue(host.secrets.isSecretService("HsmSecretStore"));
        assertFalse(host.secrets.isSecretService("GlobalSecrets"));
        assertTrue(host.secrets.isGlobalSecretsService("GlobalSecrets"));
        assertFalse(host.secrets.isGlobalSecretsService("KeyStoreSecretStore"));
    }
}
