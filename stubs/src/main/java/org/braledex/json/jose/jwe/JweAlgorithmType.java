// Stand-in for the maker's JOSE library: the kinds of JWE key management algorithm.
package org.braledex.json.jose.jwe;

/**
 * How a JWE key management algorithm gets the content encryption key.
 */
public enum JweAlgorithmType {
    /** The shared key is the content encryption key. */
    DIRECT,
    /** The content encryption key is wrapped with an AES key (RFC 3394). */
    AES_KEYWRAP,
    /** The content encryption key is encrypted with an RSA public key. */
    RSA
}
