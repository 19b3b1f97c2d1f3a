// Stand-in for the maker's Google KMS library: decodes property values encrypted with a Google KMS crypto key.
package org.braledex.secrets.gcpkms;

import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.propertyresolver.SecretPropertyFormat;

/**
 * A property format whose values are base64 ciphertexts of a Google KMS crypto key: the store's active key of the
 * purpose decrypts them with {@link GoogleKmsProvider}'s cipher (base64 of a 12-byte IV followed by the AES-GCM
 * ciphertext and tag, as {@link GoogleKmsProvider} describes).
 */
public class GoogleKmsEncryptedPropertyFormat implements SecretPropertyFormat {

    private static final GoogleKmsProvider PROVIDER = new GoogleKmsProvider();

    private final SecretStore<CryptoKey> store;
    private final Purpose<? extends CryptoKey> purpose;

    /**
     * Creates the format.
     *
     * @param store the store of the crypto keys
     * @param purpose the purpose whose key decrypts the values
     */
    public GoogleKmsEncryptedPropertyFormat(SecretStore<CryptoKey> store, Purpose<? extends CryptoKey> purpose) {
        this.store = store;
        this.purpose = purpose;
    }

    /**
     * Decrypts the value.
     *
     * @param value the base64 ciphertext
     * @return a builder holding the plaintext as raw data
     * @throws NoSuchSecretException when there is no key, or the value is not a ciphertext of the key
     */
    @Override
    public SecretBuilder decode(String value) throws NoSuchSecretException {
        CryptoKey key = store.getActive(purpose).getOrThrow();
        try {
            Cipher cipher = Cipher.getInstance(GoogleKmsProvider.CIPHER, PROVIDER);
            cipher.init(Cipher.DECRYPT_MODE, key.export(KeyFormatRaw.INSTANCE));
            return new SecretBuilder().rawData(cipher.doFinal(Base64.getDecoder().decode(value.trim())));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new NoSuchSecretException("Unable to decrypt value with " + key.getStableId(), e);
        }
    }
}
