package org.braledex.openam.secrets;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Optional;

import org.braledex.openam.annotations.EvolvingAll;

/**
 * The default {@link KeyStoreKeyIdProvider}: keys with a public key get the static ID that
 * {@link SecretsUtils#getStaticId} derives from it; other keys keep the store's own ID.
 */
@EvolvingAll
public class DefaultKeyStoreKeyIdProvider implements KeyStoreKeyIdProvider {

    @Override
    public Optional<String> getKeyId(String secretId, String alias, KeyStore keyStore) {
        try {
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate == null) {
                return Optional.empty();
            }
            return Optional.of(SecretsUtils.getStaticId(secretId, alias, certificate.getPublicKey()));
        } catch (KeyStoreException e) {
            throw new SecretException("Unable to read the certificate of " + alias, e);
        }
    }
}
