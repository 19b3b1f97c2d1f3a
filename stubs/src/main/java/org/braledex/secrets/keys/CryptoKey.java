// Stand-in for the maker's secrets library: a secret over a cryptographic key, with an optional certificate.
package org.braledex.secrets.keys;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Optional;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Secret;

/**
 * A secret holding a key (secret, private or public) and, for a key pair, its certificate; at least one of the two.
 */
public class CryptoKey extends Secret {

    private final Key key;
    private final X509Certificate certificate;

    public CryptoKey(String stableId, Key key, X509Certificate certificate, Instant expiryTime) {
        super(stableId, expiryTime);
        if (key == null && certificate == null) {
            throw new IllegalArgumentException("A key or a certificate is needed");
        }
        this.key = key;
        this.certificate = certificate;
    }

    public Key export(KeyFormatRaw format) throws NoSuchSecretException {
        if (key == null) {
            throw new NoSuchSecretException("Secret " + getStableId() + " holds no key, only a certificate");
        }
        return key;
    }

    public Optional<X509Certificate> getCertificate() {
        return Optional.ofNullable(certificate);
    }

    public Optional<PublicKey> getPublicKey() {
        if (certificate != null) {
            return Optional.of(certificate.getPublicKey());
        }
        return key instanceof PublicKey publicKey ? Optional.of(publicKey) : Optional.empty();
    }
}
