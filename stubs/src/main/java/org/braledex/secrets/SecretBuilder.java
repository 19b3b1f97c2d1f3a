// Stand-in for the maker's secrets library: gathers what a secret is made of and builds it for a purpose.
package org.braledex.secrets;

import java.lang.reflect.InvocationTargetException;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.time.Instant;

import org.braledex.secrets.keys.CryptoKey;

/**
 * Collects the parts of a secret and builds a secret of the type that a purpose needs.
 */
public class SecretBuilder {

    private char[] password;
    private byte[] rawData;
    private Key key;
    private X509Certificate certificate;
    private String stableId;

    public SecretBuilder password(char[] password) {
        this.password = password.clone();
        return this;
    }

    public SecretBuilder rawData(byte[] data) {
        this.rawData = data.clone();
        return this;
    }

    public SecretBuilder secretKey(Key key) {
        this.key = key;
        return this;
    }

    public SecretBuilder certificate(X509Certificate certificate) {
        this.certificate = certificate;
        return this;
    }

    public SecretBuilder stableId(String stableId) {
        this.stableId = stableId;
        return this;
    }

    public String getStableId() {
        return stableId;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public byte[] getRawData() {
        if (password != null) {
            return GenericSecret.utf8(password);
        }
        if (rawData != null) {
            return rawData.clone();
        }
        if (key != null && key.getEncoded() != null) {
            return key.getEncoded();
        }
        throw new IllegalStateException("The secret has no raw data");
    }

    public <T extends Secret> T build(Purpose<T> purpose) throws NoSuchSecretException {
        Class<T> type = purpose.getSecretType();
        boolean hasKey = key != null || certificate != null;
        try {
            if (GenericSecret.class.isAssignableFrom(type)
                    || type.isAssignableFrom(GenericSecret.class) && (password != null || rawData != null || !hasKey)) {
                return type.cast(new GenericSecret(stableId, getRawData(), null));
            }
            if (hasKey && (type.isAssignableFrom(CryptoKey.class) || CryptoKey.class.isAssignableFrom(type))) {
                // A CryptoKey subtype is made with its (stableId, key, certificate, expiry) constructor.
                Class<?> keyType = type.isAssignableFrom(CryptoKey.class) ? CryptoKey.class : type;
                return type.cast(keyType.getConstructor(String.class, Key.class, X509Certificate.class, Instant.class)
                        .newInstance(stableId, key, certificate, null));
            }
        } catch (IllegalStateException | ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw new NoSuchSecretException("Unable to build a " + type.getSimpleName() + " for " + purpose, cause);
        }
        throw new NoSuchSecretException("Unable to build a " + type.getSimpleName() + " for " + purpose
                + " from " + (hasKey ? "a key" : "a password"));
    }
}
