/*
 * Checks that each PropertyFormat turns a value held in a file-system secret store into the
 * expected secret, read back through the global secrets. Each case writes its value to a file in a
 * new temporary directory and registers a new global store with the format under test, using a
 * counter so that every store and label is distinct. The setup first registers a plain store
 * holding the password used by the encrypted PEM case. The KMS formats are only checked to fail
 * while no decryption key is configured.
 */
package org.braledex.openam.secrets.config;

import static org.braledex.openam.secrets.TestHost.active;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.braledex.openam.secrets.SecretsUtils;
import org.braledex.openam.secrets.TestHost;
import org.braledex.openam.utils.AMKeyProvider;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PropertyFormatTest {

    private static final String PEM_PASSWORD = "pem-password";
    private static final byte[] KEY_BYTES = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private TestHost host;
    /**
     * Counts the stores created so far and numbers the next store ID and test label; it starts
     * from zero for each test because JUnit builds a new instance per test.
     */
    private int stores;

    @BeforeEach
    void start() throws Exception {
        host = TestHost.started();
        // Stores PEM_PASSWORD under this label so that the ENCRYPTED_PEM case has the password its
        // private key was encrypted with.
        store(PropertyFormat.PLAIN, "am.global.services.secrets.pem.decryption", PEM_PASSWORD);
    }

    /** Serves the value from a new file store of that format, and returns its label. */
    private String store(PropertyFormat format, String label, String value) throws Exception {
        Path dir = TestHost.tempDir();
        Files.writeString(dir.resolve(label), value);
        // Post-increment: the store registered in start() is store0, and the first call from a
        // test gets store1.
        String id = "store" + stores++;
        host.registry.createGlobalInstance(id, SecretsUtils.fileSystemSecretStore(id, dir, format));
        return label;
    }

    private String text(PropertyFormat format, String value) throws Exception {
        // The label is built before store() increments the counter, so the first call in a test
        // uses label format.test1 and store ID store1.
        String label = store(format, "format.test" + stores, value);
        return new String(active(host.secrets.getGlobalSecrets(), label, GenericSecret.class).revealAsUtf8());
    }

    private CryptoKey key(PropertyFormat format, String value) throws Exception {
        String label = store(format, "format.test" + stores, value);
        return active(host.secrets.getGlobalSecrets(), label, CryptoKey.class);
    }

    private static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    @Test
    void passwordFormatsDecodePlainBase64AndEncryptedValues() throws Exception {
        assertEquals("secret", text(PropertyFormat.PLAIN, "secret"));
        assertEquals("secret", text(PropertyFormat.BASE64, Base64.getEncoder().encodeToString("secret".getBytes())));
        assertEquals("secret", text(PropertyFormat.ENCRYPTED_PLAIN,
                utf8(SecretsUtils.encryptSecret("secret".toCharArray()))));
    }

    @Test
    void keyFormatsBuildRawAndHmacKeys() throws Exception {
        // ENCRYPTED_BASE64 has to yield a RAW key whose encoded bytes equal the original 16 bytes.
        Key raw = key(PropertyFormat.ENCRYPTED_BASE64, utf8(SecretsUtils.encodeAndEncryptSecret(KEY_BYTES)))
                .export(KeyFormatRaw.INSTANCE);
        assertEquals("RAW", raw.getAlgorithm());
        assertArrayEquals(KEY_BYTES, raw.getEncoded());

        // Both HMAC formats, one encrypted and one plain Base64, must give an HMAC key holding the
        // same 16 bytes.
        for (Key hmac : new Key[] {
            key(PropertyFormat.ENCRYPTED_HMAC_KEY, utf8(SecretsUtils.encodeAndEncryptSecret(KEY_BYTES)))
                    .export(KeyFormatRaw.INSTANCE),
            key(PropertyFormat.BASE64_HMAC_KEY, Base64.getEncoder().encodeToString(KEY_BYTES))
                    .export(KeyFormatRaw.INSTANCE)}) {
            assertEquals("HMAC", hmac.getAlgorithm());
            assertArrayEquals(KEY_BYTES, hmac.getEncoded());
        }
    }

    @Test
    void pemFormatsReadCertificatesAndPrivateKeysEncryptedOrNot() throws Exception {
        AMKeyProvider keys = new AMKeyProvider();
        KeyStore keyStore = keys.getKeyStore();
        Certificate certificate = keyStore.getCertificate("test");
        // The certificate and private key under the alias test in AMKeyProvider's keystore are the
        // values every PEM case is compared against.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey("test", keys.getPrivateKeyPass().toCharArray());

        assertEquals(certificate, key(PropertyFormat.PEM, pem("CERTIFICATE", certificate.getEncoded()))
                .getCertificate().orElseThrow());
        assertEquals(privateKey, key(PropertyFormat.PEM, pem("PRIVATE KEY", privateKey.getEncoded()))
                .export(KeyFormatRaw.INSTANCE));
        // Two layers: the key is first encrypted with PEM_PASSWORD and wrapped in an ENCRYPTED
        // PRIVATE KEY block, then the whole PEM text is encrypted with encryptSecret, which is
        // what ENCRYPTED_PEM expects.
        String encryptedPem = pem("ENCRYPTED PRIVATE KEY", encrypt(privateKey, PEM_PASSWORD));
        assertEquals(privateKey, key(PropertyFormat.ENCRYPTED_PEM,
                utf8(SecretsUtils.encryptSecret(encryptedPem.toCharArray()))).export(KeyFormatRaw.INSTANCE));
    }

    /** A PKCS#8 encrypted private key, PBES2 with AES-256. */
    private static byte[] encrypt(PrivateKey key, String password) throws Exception {
        String algorithm = "PBEWithHmacSHA256AndAES_256";
        Cipher cipher = Cipher.getInstance(algorithm);
        // Derives the AES key from the password, with a 16-byte salt, 10000 iterations and a
        // 16-byte IV.
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray())),
                new PBEParameterSpec(new byte[16], 10000, new IvParameterSpec(new byte[16])));
        byte[] pbes2 = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x05, 0x0D};
        // The outer structure wraps two parts: the fixed byte array together with the cipher's own
        // encoded parameters, then the ciphertext of the key's encoding.
        return der(0x30, der(0x30, pbes2, cipher.getParameters().getEncoded()),
                der(0x04, cipher.doFinal(key.getEncoded())));
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        Arrays.stream(parts).forEach(content::writeBytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.size();
        // Lengths under 128 take one byte. From 128 on, 0x82 announces two length bytes: a content
        // of 300 bytes gives 0x82, 0x01, 0x2C.
        if (length >= 128) {
            out.write(0x82);
            out.write(length >> 8);
        }
        out.write(length & 0xFF);
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    @Test
    void kmsFormatsFailWithoutADecryptionKeySetting() {
        // No KMS decryption key property is set in this test, so decoding with either KMS format
        // has to fail with NoSuchSecretException.
        assertThrows(NoSuchSecretException.class, () -> PropertyFormat.GOOGLE_KMS_ENCRYPTED.decode("c2VjcmV0"));
        assertThrows(NoSuchSecretException.class, () -> PropertyFormat.GOOGLE_KMS_ENCRYPTED_PEM.decode("c2VjcmV0"));
    }
}
