/*
 * Tests the Google Cloud secret sources against local directories that system properties point to.
 * Key Management Service keys are base64 files under project/location/ring/key, and Secret Manager
 * secrets are plain files under the project directory. Before each test a random AES key is
 * written as the KMS key and a host is started after the properties and files exist, so the
 * service reads them at startup. The tests cover decoding of KMS-encrypted property formats, a KMS
 * store's mappings, and Secret Manager stores limited by service accounts, which control allowed
 * realms, denied secret name patterns and a credentials secret.
 */
package org.braledex.openam.secrets.config;

import static org.braledex.openam.secrets.TestHost.PEM_LABEL;
import static org.braledex.openam.secrets.TestHost.RSA_LABEL;
import static org.braledex.openam.secrets.TestHost.active;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.sun.identity.sm.SMSException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.secrets.SecretInitialisationException;
import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.secrets.TestHost;
import org.braledex.openam.secrets.config.GoogleCloudServiceAccountService.GoogleCloudServiceAccount;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.openam.utils.AMKeyProvider;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GoogleCloudTest {

    /**
     * The decryption key property is set in the static block to this resource name, before any
     * host reads it.
     */
    private static final String KEY_NAME = "projects/p/locations/global/keyRings/ring/cryptoKeys/key";
    /**
     * The array is refilled with random bytes before each test, so ciphertext from one test cannot
     * decrypt in another.
     */
    private static final byte[] KEY = new byte[32];
    private TestHost host;
    private Path secretManager;

    static {
        System.setProperty("org.braledex.openam.secrets.googlekms.decryptionkey", KEY_NAME);
    }

    @BeforeEach
    void start() throws Exception {
        Path kms = TestHost.tempDir();
        secretManager = TestHost.tempDir();
        // Each test gets fresh KMS and Secret Manager directories, pointed to by system
        // properties.
        System.setProperty("org.braledex.secrets.gcpkms.dir", kms.toString());
        System.setProperty("org.braledex.secrets.gcpsm.dir", secretManager.toString());
        new SecureRandom().nextBytes(KEY);
        // The key file path is built from the parts of KEY_NAME: project p, location global, ring
        // ring and key key.
        Path keyFile = kms.resolve("p/global/ring/key");
        Files.createDirectories(keyFile.getParent());
        Files.writeString(keyFile, Base64.getEncoder().encodeToString(KEY));
        // The host starts only after the key file and properties exist.
        host = TestHost.started();
    }

    /** Encrypts as the KMS stand-in's layout: base64(12-byte IV || AES/GCM output). */
    private static String encrypt(byte[] plaintext) throws Exception {
        // The output is base64 of the 12-byte random IV followed by the AES-GCM output with a
        // 128-bit tag. For the 5-byte "plain" that is 12 + 5 + 16 = 33 bytes.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
        byte[] ciphertext = cipher.doFinal(plaintext);
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + ciphertext.length).put(iv)
                .put(ciphertext).array());
    }

    @Test
    void kmsEncryptedFormatsDecryptWithTheConfiguredKey() throws Exception {
        byte[] hmacKey = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        X509Certificate certificate = (X509Certificate) new AMKeyProvider().getKeyStore().getCertificate("test");
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
                certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";

        // Plain KMS format yields the decrypted bytes unchanged.
        assertEquals("plain", new String(PropertyFormat.GOOGLE_KMS_ENCRYPTED.decode(encrypt("plain".getBytes()))
                .getRawData(), StandardCharsets.UTF_8));
        // The HMAC format turns the decrypted bytes into a key whose raw export equals the 16
        // original bytes.
        assertArrayEquals(hmacKey, PropertyFormat.GOOGLE_KMS_ENCRYPTED_HMAC_KEY.decode(encrypt(hmacKey))
                .build(Purpose.purpose("hmac", CryptoKey.class)).export(KeyFormatRaw.INSTANCE).getEncoded());
        // The PEM format parses the decrypted text into a certificate equal to the original.
        assertEquals(certificate, PropertyFormat.GOOGLE_KMS_ENCRYPTED_PEM.decode(encrypt(pem.getBytes()))
                .build(Purpose.purpose("cert", CryptoKey.class)).getCertificate().orElseThrow());
        // An input that does not decrypt under the key throws NoSuchSecretException, not a cipher
        // error.
        assertThrows(NoSuchSecretException.class, () -> PropertyFormat.GOOGLE_KMS_ENCRYPTED.decode("bm90IGl0"));
    }

    @Test
    void kmsStoreResolvesMappedCryptoKeysAndTakesOneAliasPerMapping() throws Exception {
        // Project, location and ring select the ring directory, so alias "key" resolves to the
        // KEY_NAME resource.
        host.registry.createGlobalInstance("kms", new GoogleKeyManagementServiceSecretStore() {
            public String id() {
                return "kms";
            }

            public String project() {
                return "p";
            }

            public String location() {
                return "global";
            }

            public String keyRing() {
                return "ring";
            }

            public Multiple<PurposeMapping> mappings() {
                return null;
            }
        });
        Multiple<PurposeMapping> mappings = host.registry
                .getGlobalInstance(GoogleKeyManagementServiceSecretStore.class, "kms").orElseThrow().mappings();
        mappings.add(PEM_LABEL, SecretsUtils.purposeMapping(PEM_LABEL, List.of("key")));

        // The stable ID of a KMS key is its full resource name.
        assertEquals(KEY_NAME, active(host.secrets.getGlobalSecrets(), PEM_LABEL, CryptoKey.class).getStableId());
        // A KMS mapping takes exactly one alias; two aliases are refused with SMSException on
        // save.
        assertThrows(SMSException.class,
                () -> mappings.add(RSA_LABEL, SecretsUtils.purposeMapping(RSA_LABEL, List.of("key", "other"))));
    }

    /**
     * A null credentials ID becomes an empty Optional. The account allows one realm pattern and
     * denies names that match "denied*".
     */
    private static GoogleCloudServiceAccount account(String id, String credentialsSecretId, String realm) {
        return new GoogleCloudServiceAccount() {
            public String id() {
                return id;
            }

            public Optional<String> credentialsSecretId() {
                return Optional.ofNullable(credentialsSecretId);
            }

            public Set<String> allowedRealms() {
                return Set.of(realm);
            }

            public Set<String> disallowedSecretNamePatterns() {
                return Set.of("denied*");
            }
        };
    }

    private static GoogleSecretManagerSecretStoreProvider secretManagerStore(String account) {
        return new GoogleSecretManagerSecretStoreProvider() {
            public String id() {
                return "sm";
            }

            public String project() {
                return "proj";
            }

            public String serviceAccount() {
                return account;
            }
        };
    }

    private String secretText(String label) throws Exception {
        return new String(active(host.secrets.getGlobalSecrets(), label, GenericSecret.class).revealAsUtf8());
    }

    @Test
    void secretManagerStoreReadsTheSecretsTheAccountAllows() throws Exception {
        // Secrets live as files under the project directory that the store names.
        Files.createDirectories(secretManager.resolve("proj"));
        Files.writeString(secretManager.resolve("proj/allowed.secret"), "value");
        Files.writeString(secretManager.resolve("proj/denied.secret"), "hidden");
        Multiple<GoogleCloudServiceAccount> accounts = host.registry
                .getGlobalSingleton(GoogleCloudServiceAccountService.class).serviceAccounts();
        // "restricted" allows only /beta and has no credentials; "keyed" allows every realm but
        // needs the gcp.credentials secret.
        accounts.add("restricted", account("restricted", null, "/beta"));
        accounts.add("keyed", account("keyed", "gcp.credentials", "*"));

        host.registry.createGlobalInstance("sm", secretManagerStore("restricted"));
        // A name that matches no denied pattern is read.
        assertEquals("value", secretText("allowed.secret"));
        // denied.secret matches "denied*" and is treated as missing, even though its file exists.
        assertThrows(NoSuchSecretException.class, () -> secretText("denied.secret"));

        host.registry.createRealmInstance(Realm.of("/alpha"), "sm", secretManagerStore("restricted"));
        // /alpha is outside the restricted account's realms, so building the realm facade fails;
        // the failure arrives wrapped in UncheckedExecutionException, while the global call below
        // throws SecretInitialisationException directly.
        UncheckedExecutionException e = assertThrows(UncheckedExecutionException.class,
                () -> host.secrets.getRealmSecrets(Realm.of("/alpha")));
        assertInstanceOf(SecretInitialisationException.class, e.getCause());

        host.registry.updateGlobalInstance("sm", secretManagerStore("keyed"));
        // The keyed account's credentials secret is not held yet, so the global facade fails.
        assertThrows(SecretInitialisationException.class, () -> host.secrets.getGlobalSecrets());
        Path credentials = TestHost.tempDir();
        Files.copy(Path.of("src/test/resources/gcp-credentials.json"), credentials.resolve("gcp.credentials"));
        // Once a global file store holds gcp.credentials, the next lookup builds the facade again
        // and reads the secret.
        host.registry.createGlobalInstance("credentials",
                SecretsUtils.fileSystemSecretStore("credentials", credentials, PropertyFormat.PLAIN));
        assertEquals("value", secretText("allowed.secret"));
    }

    @Test
    void storesMustNameAKnownServiceAccount() throws Exception {
        // A store that names an account no one configured is refused on save; "default" is
        // accepted without being added here.
        assertThrows(SMSException.class,
                () -> host.registry.createGlobalInstance("sm", secretManagerStore("unknown")));
        host.registry.createGlobalInstance("sm", secretManagerStore("default"));
    }
}
