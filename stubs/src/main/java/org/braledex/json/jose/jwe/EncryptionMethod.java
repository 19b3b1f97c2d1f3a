// Stand-in for the maker's JOSE library: JWE content encryption methods.
package org.braledex.json.jose.jwe;

/**
 * The JWE content encryption methods ("enc"), with the JCA algorithm of their content encryption key.
 */
public enum EncryptionMethod {
    /** "A128GCM": AES-128 in GCM mode. */
    A128GCM("AES"),
    /** "A192GCM": AES-192 in GCM mode. */
    A192GCM("AES"),
    /** "A256GCM": AES-256 in GCM mode. */
    A256GCM("AES"),
    /** "A128CBC-HS256": AES-128 in CBC mode with HMAC-SHA-256. */
    A128CBC_HS256("AES"),
    /** "A192CBC-HS384": AES-192 in CBC mode with HMAC-SHA-384. */
    A192CBC_HS384("AES"),
    /** "A256CBC-HS512": AES-256 in CBC mode with HMAC-SHA-512. */
    A256CBC_HS512("AES");

    private final String encryptionAlgorithm;

    EncryptionMethod(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    /**
     * Returns the JCA algorithm name of the content encryption key.
     *
     * @return the algorithm name
     */
    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }
}
