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
 * Decrypts values (laid out as {@link GoogleKmsProvider} says) with the store's active key of a purpose.
 */
public class GoogleKmsEncryptedPropertyFormat implements SecretPropertyFormat {

    private static final GoogleKmsProvider PROVIDER = new GoogleKmsProvider();

    private final SecretStore<CryptoKey> store;
    private final Purpose<? extends CryptoKey> purpose;

    public GoogleKmsEncryptedPropertyFormat(SecretStore<CryptoKey> store, Purpose<? extends CryptoKey> purpose) {
        this.store = store;
        this.purpose = purpose;
    }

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
