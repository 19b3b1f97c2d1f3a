/*
 * Tests the SecretsUtils helpers and the rules for secret IDs around them. One group checks which
 * secret IDs a purpose mapping may take in each scope, as declared to SecretIdRegistry and
 * enforced both by createKeyStorePurposeMapping and by validation when a mapping or store is
 * saved. Another group pins down pure helpers: realm-qualified and sanitised labels, static key
 * IDs hashed from key use and public key, and conversion of raw keys for JWE. Tests that need
 * configuration start their own TestHost, so no state is shared between tests.
 */
package org.braledex.openam.secrets;

import static org.braledex.openam.secrets.TestHost.RSA_LABEL;
import static org.braledex.openam.secrets.TestHost.active;
import static org.braledex.openam.secrets.TestHost.keyId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.shared.encode.Hash;
import com.sun.identity.sm.SMSException;

import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.secrets.config.KeyStoreSecretStore;
import org.braledex.openam.secrets.config.PurposeMapping;
import org.braledex.openam.secrets.config.SecretIdRegistry;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.openam.sm.validation.SecretIdValidator;
import org.braledex.secrets.keys.CryptoKey;
import org.junit.jupiter.api.Test;

class SecretsUtilsTest {

    /**
     * The PEM secret ID is declared only globally and first-time startup leaves it unmapped, so
     * tests can add a mapping for it without a clash and can use it to test realm rejection.
     */
    private static final String GLOBAL_ONLY = TestHost.PEM_LABEL;

    @Test
    void keyStoreMappingsTakeOnlyTheScopesRegisteredSecretIds() throws Exception {
        TestHost host = TestHost.started();
        SecretIdRegistry ids = host.injector.getInstance(SecretIdRegistry.class);
        KeyStoreSecretStore global = SecretsUtils.getDefaultKeyStore(host.registry);
        Realm alpha = Realm.of("/alpha");
        host.registry.createRealmInstance(alpha, "keys", TestHost.keyStore("keys", "storepass", "entrypass"));
        KeyStoreSecretStore realm = host.registry.getRealmInstance(KeyStoreSecretStore.class, alpha, "keys")
                .orElseThrow();

        // Optional.empty() selects the global scope and Optional.of(realm) the realm scope; the ID
        // must be registered for the chosen scope.
        SecretsUtils.createKeyStorePurposeMapping(ids, global, GLOBAL_ONLY, List.of("test"), Optional.empty(), null);
        SecretsUtils.createKeyStorePurposeMapping(ids, realm, RSA_LABEL, List.of("test"), Optional.of(alpha), null);
        assertEquals(List.of("test"), global.mappings().get(GLOBAL_ONLY).aliases());
        assertEquals(List.of("test"), realm.mappings().get(RSA_LABEL).aliases());
        // An ID that is registered only globally is refused in a realm store with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SecretsUtils.createKeyStorePurposeMapping(ids, realm,
                GLOBAL_ONLY, List.of("test"), Optional.of(alpha), null));
        // An ID that no provider declares is refused in any scope.
        assertThrows(IllegalArgumentException.class, () -> SecretsUtils.createKeyStorePurposeMapping(ids, global,
                "no.such.id", List.of("test"), Optional.empty(), null));
    }

    @Test
    void theRegistryHoldsTheIdsThatProvidersDeclare() throws Exception {
        TestHost host = TestHost.started();
        SecretIdRegistry ids = host.injector.getInstance(SecretIdRegistry.class);
        Realm alpha = Realm.of("/alpha");

        // getGlobalSecretIds ignores its token, so null works; getRealmSecretIds passes the token
        // to each provider's multi-instance lookup.
        assertTrue(ids.getGlobalSecretIds(null).containsAll(Set.of(GLOBAL_ONLY, RSA_LABEL)));
        assertTrue(ids.getRealmSecretIds(null, alpha).contains(RSA_LABEL));
        assertFalse(ids.getRealmSecretIds(null, alpha).contains(GLOBAL_ONLY));
        // The choice values offered for a mapping's secret ID are exactly the global ID set.
        assertEquals(ids.getGlobalSecretIds(null),
                host.injector.getInstance(SecretIdChoiceValues.class).getChoiceValues(null, null));

        // The registry's IDs are the choices for a mapping's secret ID, globally and by realm.
        Multiple<PurposeMapping> global = SecretsUtils.getDefaultKeyStore(host.registry).mappings();
        global.add(GLOBAL_ONLY, SecretsUtils.purposeMapping(GLOBAL_ONLY, List.of("test")));
        assertEquals(keyId(GLOBAL_ONLY, "test"),
                active(host.secrets.getGlobalSecrets(), GLOBAL_ONLY, CryptoKey.class).getStableId());
        host.registry.createRealmInstance(alpha, "keys", TestHost.keyStore("keys", "storepass", "entrypass"));
        Multiple<PurposeMapping> inRealm = host.registry.getRealmInstance(KeyStoreSecretStore.class, alpha, "keys")
                .orElseThrow().mappings();
        inRealm.add(RSA_LABEL, SecretsUtils.purposeMapping(RSA_LABEL, List.of("test")));
        for (Multiple<PurposeMapping> mappings : List.of(global, inRealm)) {
            // Saving a mapping under an undeclared ID fails with SMSException in both the global
            // and the realm store, so the registry is enforced on save, not only by SecretsUtils.
            assertThrows(SMSException.class, () -> mappings.add("no.such.secret.id",
                    SecretsUtils.purposeMapping("no.such.secret.id", List.of("test"))));
        }
        assertThrows(SMSException.class,
                () -> inRealm.add(GLOBAL_ONLY, SecretsUtils.purposeMapping(GLOBAL_ONLY, List.of("test"))));

        // registerSingletonSecretIds is never called on this registry, so its singleton sets stay
        // empty and the result holds only the provider's multi-instance IDs. For /alpha that is
        // "alpha.client": the leading slash is dropped and the realm name is joined to the label
        // with a dot.
        SecretIdRegistry withInstances = new SecretIdRegistry(List.of(new SecretIdProvider() {
            @Override
            public Set<String> getRealmMultiInstanceSecretIds(com.iplanet.sso.SSOToken token, Realm realm) {
                return Set.of(SecretsUtils.realmQualifiedPurposeLabel(realm.asPath(), "client"));
            }
        }));
        assertEquals(Set.of("alpha.client"), withInstances.getRealmSecretIds(null, alpha));
    }

    @Test
    void labelsAreQualifiedByRealmAndSanitised() {
        // A null realm path and "/" both give the Root prefix.
        assertEquals("Root.key", SecretsUtils.realmQualifiedPurposeLabel(null, "key"));
        assertEquals("Root.key", SecretsUtils.realmQualifiedPurposeLabel("/", "key"));
        // Slashes become dots and the trailing slash is dropped: "a/b/" with "key" gives
        // "a.b.key".
        assertEquals("a.b.key", SecretsUtils.realmQualifiedPurposeLabel("a/b/", "key"));
        // The hyphen is removed from the realm part, so "/my-realm" becomes "myrealm".
        assertEquals("myrealm.x", SecretsUtils.realmQualifiedEncryptionPurpose("/my-realm", "x").getLabel());
        // The name is formatted into the template with its space removed: "my node" gives
        // "x.mynode.y".
        assertEquals("x.mynode.y", SecretsUtils.secretId("x.%s.y", "my node"));
        // Underscores and hyphens are removed and dots are kept.
        assertEquals("abc.d", SecretsUtils.sanitisePurposeLabel("a_b-c.d"));
    }

    @Test
    void staticIdsHashTheKeyUseAndPublicKey() throws Exception {
        ECPublicKey ec = (ECPublicKey) TestHost.publicKey("es256test");
        RSAPublicKey rsa = (RSAPublicKey) TestHost.publicKey("test");

        // The second argument comes first in the hashed text: getStaticId("sig", "k", key) starts
        // with "k:sig". EC keys add the curve name and the affine X and Y, each preceded by a
        // colon.
        assertEquals(Hash.hash("k:sig:P-256:" + ec.getW().getAffineX() + ":" + ec.getW().getAffineY()),
                SecretsUtils.getStaticId("sig", "k", ec));
        // RSA keys append the modulus and public exponent with no separators. So keyId(RSA_LABEL,
        // "test") hashes "test:" + RSA_LABEL + modulus + exponent.
        assertEquals(Hash.hash("k:sig" + rsa.getModulus() + rsa.getPublicExponent()),
                SecretsUtils.getStaticId("sig", "k", rsa));
        // A DSA key is neither EC nor RSA and is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SecretsUtils.getStaticId("sig", "k",
                KeyPairGenerator.getInstance("DSA").generateKeyPair().getPublic()));
    }

    @Test
    void rawEncryptionKeysAreConvertedForJwe() throws Exception {
        CryptoKey raw = new CryptoKey("raw", new SecretKeySpec(new byte[16], "RAW"), null, null);
        // With DIRECT the key takes the content encryption algorithm of the method; with a
        // key-wrap algorithm it becomes an AES key.
        Key direct = SecretsUtils.convertRawEncryptionKey(raw, JweAlgorithm.DIRECT, EncryptionMethod.A128GCM);
        Key keyWrap = SecretsUtils.convertRawEncryptionKey(raw, JweAlgorithm.A128KW, EncryptionMethod.A128GCM);

        assertEquals(EncryptionMethod.A128GCM.getEncryptionAlgorithm(), direct.getAlgorithm());
        assertEquals("AES", keyWrap.getAlgorithm());
        // For RSA_OAEP the raw export is returned unchanged, the very same object.
        assertSame(raw.export(org.braledex.secrets.keys.KeyFormatRaw.INSTANCE),
                SecretsUtils.convertRawEncryptionKey(raw, JweAlgorithm.RSA_OAEP, EncryptionMethod.A128GCM));

        CryptoKey hmac = new CryptoKey("hmac", new SecretKeySpec(new byte[32], "HmacSHA256"), null, null);
        // A key created as HmacSHA256 is also turned into an AES key for key wrapping.
        assertEquals("AES", SecretsUtils.convertRawEncryptionKey(hmac, JweAlgorithm.A256KW, EncryptionMethod.A128GCM)
                .getAlgorithm());
    }

    @Test
    void theDefaultKeyStoreIsRequired() throws Exception {
        // Only first-time startup creates the default key store; on a host that is merely
        // installed the lookup throws.
        assertThrows(IllegalStateException.class, () -> SecretsUtils.getDefaultKeyStore(TestHost.installed().registry));
    }

    @Test
    void mappingsAndKeyStoresAreValidatedOnSave() throws Exception {
        TestHost host = TestHost.started();
        Multiple<PurposeMapping> mappings = SecretsUtils.getDefaultKeyStore(host.registry).mappings();
        String label = GLOBAL_ONLY;

        // The four mappings are refused for these reasons: no aliases, an empty alias, a null
        // secret ID, and a secret ID that differs from the key it is saved under.
        for (PurposeMapping invalid : List.of(SecretsUtils.purposeMapping(label, List.of()),
                SecretsUtils.purposeMapping(label, List.of("")),
                SecretsUtils.purposeMapping(null, List.of("test")),
                SecretsUtils.purposeMapping(RSA_LABEL, List.of("test")))) {
            assertThrows(SMSException.class, () -> mappings.add(label, invalid));
        }
        // A well-formed mapping saves, and updating it to another alias also passes validation.
        mappings.add(label, SecretsUtils.purposeMapping(label, List.of("test")));
        mappings.update(label, SecretsUtils.purposeMapping(label, List.of("rsajwtsigningkey")));

        // A store password ID with a space is rejected when the store is saved.
        assertThrows(SMSException.class, () -> host.registry.createGlobalInstance("bad",
                TestHost.keyStore("bad", "bad id!", "entrypass")));
        // So is an entry password ID with an empty segment between two dots.
        assertThrows(SMSException.class, () -> host.registry.createGlobalInstance("bad",
                TestHost.keyStore("bad", "storepass", "bad..id")));

        // The validator accepts an empty set and "a.b". One bad member, such as "c", fails the
        // whole set, and "a b" is refused.
        SecretIdValidator validator = new SecretIdValidator();
        assertTrue(validator.validate(Set.of()));
        assertTrue(validator.validate(new HashSet<>(Set.of("a.b"))));
        assertFalse(validator.validate(new HashSet<>(Set.of("a.b", "c"))));
        assertFalse(validator.validate(new HashSet<>(Set.of("a b"))));
    }
}
