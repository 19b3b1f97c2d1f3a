// Stand-in for the host server's list of key store types.
package org.braledex.openam.shared.security.crypto;

/**
 * Key store types, named as {@link java.security.KeyStore#getInstance(String)} knows them.
 */
public enum KeyStoreType {
    JCEKS
}
