// Stand-in for the maker's JOSE library: the kinds of JWE key management algorithm.
package org.braledex.json.jose.jwe;

/**
 * How a JWE key management algorithm gets the content encryption key.
 */
public enum JweAlgorithmType {
    DIRECT, AES_KEYWRAP, RSA
}
