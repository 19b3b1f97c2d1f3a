// Stand-in for the host server's list of key store types.
package org.braledex.openam.shared.security.crypto;

/**
 * Key store types, named as {@link java.security.KeyStore#getInstance(String)} knows them.
 */
public enum KeyStoreType {
    /** Java cryptography extension key store. */
    JCEKS,
    /** PKCS#12 file. */
    PKCS12,
    /** Java key store. */
    JKS,
    /** PKCS#11 device, such as an HSM; it has no file. */
    PKCS11
}
