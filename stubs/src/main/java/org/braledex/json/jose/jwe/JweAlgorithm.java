// Stand-in for the maker's JOSE library: JWE key management algorithms.
package org.braledex.json.jose.jwe;

/**
 * The JWE key management algorithms ("alg"), each of a {@link JweAlgorithmType}.
 */
public enum JweAlgorithm {
    /** "dir": direct use of a shared key. */
    DIRECT(JweAlgorithmType.DIRECT),
    /** "A128KW". */
    A128KW(JweAlgorithmType.AES_KEYWRAP),
    /** "A192KW". */
    A192KW(JweAlgorithmType.AES_KEYWRAP),
    /** "A256KW". */
    A256KW(JweAlgorithmType.AES_KEYWRAP),
    /** "RSA1_5". */
    RSA1_5(JweAlgorithmType.RSA),
    /** "RSA-OAEP". */
    RSA_OAEP(JweAlgorithmType.RSA),
    /** "RSA-OAEP-256". */
    RSA_OAEP_256(JweAlgorithmType.RSA);

    private final JweAlgorithmType algorithmType;

    JweAlgorithm(JweAlgorithmType algorithmType) {
        this.algorithmType = algorithmType;
    }

    /**
     * Returns the kind of algorithm.
     *
     * @return the type
     */
    public JweAlgorithmType getAlgorithmType() {
        return algorithmType;
    }
}
