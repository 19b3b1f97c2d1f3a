// Stand-in for the maker's secrets library: a key that encrypts other keys.
package org.braledex.secrets.keys;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.time.Instant;

/**
 * A {@link CryptoKey} used to encrypt or wrap other keys.
 */
public class KeyEncryptionKey extends CryptoKey {

    public KeyEncryptionKey(String stableId, Key key, X509Certificate certificate, Instant expiryTime) {
        super(stableId, key, certificate, expiryTime);
    }
}
