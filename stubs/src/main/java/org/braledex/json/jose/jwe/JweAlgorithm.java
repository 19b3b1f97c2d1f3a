// Stand-in for the maker's JOSE library: JWE key management algorithms.
package org.braledex.json.jose.jwe;

/**
 * The JWE key management algorithms, each of a {@link JweAlgorithmType}.
 */
public enum JweAlgorithm {
    DIRECT(JweAlgorithmType.DIRECT),
    A128KW(JweAlgorithmType.AES_KEYWRAP),
    A192KW(JweAlgorithmType.AES_KEYWRAP),
    A256KW(JweAlgorithmType.AES_KEYWRAP),
    RSA1_5(JweAlgorithmType.RSA),
    RSA_OAEP(JweAlgorithmType.RSA),
    RSA_OAEP_256(JweAlgorithmType.RSA);

    private final JweAlgorithmType algorithmType;

    JweAlgorithm(JweAlgorithmType algorithmType) {
        this.algorithmType = algorithmType;
    }

    public JweAlgorithmType getAlgorithmType() {
        return algorithmType;
    }
}
