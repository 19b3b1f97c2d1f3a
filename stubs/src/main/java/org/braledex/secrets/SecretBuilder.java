// Stand-in for the maker's secrets library: gathers what a secret is made of and builds it for a purpose.
package org.braledex.secrets;

import java.lang.reflect.InvocationTargetException;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;

import org.braledex.secrets.keys.CryptoKey;

/**
 * Collects the parts of a secret (password, key, certificate, stable ID, expiry) and builds a secret of the type that
 * a purpose needs.
 */
public class SecretBuilder {

    private char[] password;
    private byte[] rawData;
    private Key key;
    private X509Certificate certificate;
    private String stableId;
    private Instant expiryTime;

    /**
     * Sets the password characters.
     *
     * @param password the password
     * @return this builder
     */
    public SecretBuilder password(char[] password) {
        this.password = password.clone();
        return this;
    }

    /**
     * Sets raw bytes, such as decoded base64 or decrypted data.
     *
     * @param data the bytes
     * @return this builder
     */
    public SecretBuilder rawData(byte[] data) {
        this.rawData = data.clone();
        return this;
    }

    /**
     * Sets the key: a secret, private or public key.
     *
     * @param key the key
     * @return this builder
     */
    public SecretBuilder secretKey(Key key) {
        this.key = key;
        return this;
    }

    /**
     * Sets the certificate.
     *
     * @param certificate the certificate
     * @return this builder
     */
    public SecretBuilder certificate(X509Certificate certificate) {
        this.certificate = certificate;
        return this;
    }

    /**
     * Sets the stable ID.
     *
     * @param stableId the stable ID
     * @return this builder
     */
    public SecretBuilder stableId(String stableId) {
        this.stableId = stableId;
        return this;
    }

    /**
     * Sets the expiry time.
     *
     * @param expiryTime the expiry time
     * @return this builder
     */
    public SecretBuilder expiresAt(Instant expiryTime) {
        this.expiryTime = expiryTime;
        return this;
    }

    /**
     * Returns the stable ID set so far.
     *
     * @return the stable ID, or null
     */
    public String getStableId() {
        return stableId;
    }

    /**
     * Returns the key set so far.
     *
     * @return the key, or null
     */
    public Key getKey() {
        return key;
    }

    /**
     * Returns the certificate set so far.
     *
     * @return the certificate, or null
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Returns the raw bytes of the secret: a password's UTF-8 bytes, else the raw data, else the key's encoded form.
     *
     * @return the bytes
     * @throws IllegalStateException when there is neither a password nor an encodable key
     */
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

    /**
     * Builds a secret of the purpose's type: a generic secret from the raw data, or a key secret from the key and
     * certificate.
     *
     * @param purpose the purpose
     * @param <T> the secret type
     * @return the secret
     * @throws NoSuchSecretException when the parts cannot make a secret of that type
     */
    public <T extends Secret> T build(Purpose<T> purpose) throws NoSuchSecretException {
        Class<T> type = purpose.getSecretType();
        boolean hasKey = key != null || certificate != null;
        try {
            if (type.isAssignableFrom(GenericSecret.class) && (password != null || rawData != null || !hasKey)) {
                return type.cast(new GenericSecret(stableId, getRawData(), expiryTime));
            }
            if (GenericSecret.class.isAssignableFrom(type)) {
                return type.cast(new GenericSecret(stableId, getRawData(), expiryTime));
            }
            if (type.isAssignableFrom(CryptoKey.class) && hasKey) {
                return type.cast(new CryptoKey(stableId, key, certificate, expiryTime));
            }
            if (CryptoKey.class.isAssignableFrom(type) && hasKey) {
                return type.getConstructor(String.class, Key.class, X509Certificate.class, Instant.class)
                        .newInstance(stableId, key, certificate, expiryTime);
            }
        } catch (IllegalStateException | ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw new NoSuchSecretException("Unable to build a " + type.getSimpleName() + " for " + purpose, cause);
        }
        throw new NoSuchSecretException("Unable to build a " + type.getSimpleName() + " for " + purpose
                + " from " + (hasKey ? "a key" : "a password"));
    }

    /**
     * Clears the password characters held by this builder.
     */
    public void clear() {
        if (password != null) {
            Arrays.fill(password, '\0');
        }
    }
}
