// Stand-in for the maker's JOSE library: JWE content encryption methods.
package org.braledex.json.jose.jwe;

/**
 * The JWE content encryption methods, with the JCA algorithm of their content encryption key.
 */
public enum EncryptionMethod {
    A128GCM("AES"), A192GCM("AES"), A256GCM("AES"),
    A128CBC_HS256("AES"), A192CBC_HS384("AES"), A256CBC_HS512("AES");

    private final String encryptionAlgorithm;

    EncryptionMethod(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }
}
